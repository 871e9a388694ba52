/*
 * Emulates a tea station with a Swing window of ten channel labels that animate the millilitres
 * pumped into each channel. open() must run before flush, startCalibration or makeTea, because
 * those methods drive the frame it creates. Each animation runs on the calling thread, paced with
 * Thread.sleep, while label changes are posted to the Swing event thread. Heater temperature is
 * kept in a field and read back with a small random jitter; the state is always READY and the last
 * error always empty.
 */
package net.garvetra.tso.hw.tea.drivers;

import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlTeaStation;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.tea.TeaStation;

/**
 * <p>
 * Emulated tea hardware. Shows a window on
 * the screen in order to show what is going
 * on in the mug. Should not be used in a real
 * life, replace this emulator with real hardware.
 * </p>
 */
public class Dummy implements TeaStation, ConfigurableDevice {
    private XmlTeaStation config;
    /**
     * Reported as the heater setting until setHeaterTemperature replaces it.
     */
    private int temperature = 88;
    private DummyFrame frame;

    public Dummy(XmlTeaStation config) {
        this.config = config;
    }

    public String getModel() {
        return "Emulation";
    }

    public State getState() {
        return State.READY;
    }

    public boolean isSystemCompatible(String os, String arch) {
        return true;
    }

    public String getLastError() {
        return "";
    }

    public void open() throws DeviceNotFoundException {
        frame = new DummyFrame();
        frame.setVisible(true);
        // give frame some time to start
        try {
            // Waits two seconds after showing the window so it is on screen before any animation
            // starts; an interrupt restores the thread's interrupt flag and ends the wait early.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        // Calling close before open leaves frame null, so this check skips the disposal.
        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
        }
    }

    public int getHeaterTemperature() {
        // nextInt(3) gives 0, 1 or 2, so after subtracting one the stored 88 reads as 87, 88 or
        // 89.
        return temperature + new Random(System.currentTimeMillis()).nextInt(3) - 1;
    }

    public void setHeaterTemperature(int temp) {
        temperature = temp;
    }

    public void setCalibration(int channel, double rate) {
        // nothing to do in emulation
    }

    public void flush(int channel, int blows) {
        try {
            frame.reset();
            // Each blow shows 0, 10, up to 90 ml in ten steps of 250 ms, so two blows take five
            // seconds.
            for (int t = 0; t < blows; t++) {
                for (int i = 0; i < 10; ++i) {
                    // quick flash
                    frame.set(channel, i * 10);
                    Thread.sleep(250L);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void enterService(boolean enable) {
        // nothing to do in service mode, everything disabled
    }

    public void startCalibration(int channel, int ml) {
        try {
            frame.reset();
            // Shows one millilitre every 50 ms, from 0 to ml minus one, so ml of 100 takes five
            // seconds; zero or negative ml leaves every label at 0 ml.
            for (int a = 0; a < ml; ++a) {
                Thread.sleep(50L);
                frame.set(channel, a);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void makeTea(List<TeaIngridient> ingridients) throws TeaException {
        try {
            frame.reset();
            for (TeaIngridient i : ingridients) {
                // Integer division counts in tens: a volume of 35 shows 0, 10 and 20, then the
                // exact 35 below; volumes under 10 go straight to the final value.
                for (int a = 0; a < i.getVolume() / 10; ++a) {
                    Thread.sleep(250L);
                    frame.set(i.getChannel(), a * 10);
                }
                // and a little bit more
                Thread.sleep(250L);
                frame.set(i.getChannel(), i.getVolume());
                Thread.sleep(250L);
            }
        } catch (InterruptedException e) {
            // An interrupt stops the remaining ingredients without throwing TeaException.
            Thread.currentThread().interrupt();
        }
    }

    public DeviceConfigPanel getConfigPanel() {
        return new DummyConfigPanel(config);
    }

    public class DummyConfigPanel extends DeviceConfigPanel {
        public DummyConfigPanel(XmlTeaStation config) {
            super(new MigLayout());
        }

        public void saveChanges(Object config) throws ConfigurationException {

        }

        public void applyDetectedSettings(Object config) {

        }
    }

    private class DummyFrame extends JFrame {
        private JLabel[] labelChannel;

        DummyFrame() {
            super("Tea station emulator");

            // Label index is channel minus one, so set() only accepts channels 1 to 10; other
            // values fail inside the event-thread task.
            labelChannel = new JLabel[10];

            setLayout(new MigLayout("fillx"));
            for (int i = 0; i < 10; i++) {
                add(new JLabel("Channel #" + (i + 1) + ":"));
                labelChannel[i] = new JLabel("0 ml");
                add(labelChannel[i], "w 20pt, wrap");
            }
            pack();
        }

        private void reset() {
            // invokeLater keeps label changes on the event thread, and updates posted from the
            // pump loops run in the order they were queued.
            SwingUtilities.invokeLater(() -> {
                for (JLabel l : labelChannel)
                    l.setText("0 ml");
            });
        }

        private void set(int ch, int v) {
            SwingUtilities.invokeLater(() ->
                    labelChannel[ch - 1].setText(String.format("%d ml", v)));
        }
    }
}
