/*
 * Emulates the pump without hardware, for testing: open and close show and hide a small
 * always-on-top Swing window, and fill starts a background thread that drives that window. While
 * that thread runs, each 250 ms in which the toggle button is selected adds 5 ml, updates the
 * label and reports progress to the listener in 10% steps. A run ends with fillStopped(false) when
 * the target is reached or fillStopped(true) once the timeout passes. A new fill interrupts the
 * running one. getState always reports READY, and the settings object is used only by the
 * configuration panel for its timeout field.
 */
package net.garvetra.tso.hw.pump.drivers;

import java.awt.FlowLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlSoftDrinks;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.pump.PumpFiller;

public class Dummy implements PumpFiller, ConfigurableDevice {
    private XmlSoftDrinks settings;
    private PumpFrame frame;
    private PumpThread pumpThread;

    /**
     * The window is built once here; open and close only toggle its visibility, so the same frame
     * and button are reused by every fill.
     */
    public Dummy(XmlSoftDrinks settings) {
        this.settings = settings;
        frame = new PumpFrame();
    }

    @Override
    public boolean isSystemCompatible(String os, String arch) {
        return true;
    }

    @Override
    public String getModelName() {
        return "Эмуляция";
    }

    @Override
    public State getState() {
        return State.READY;
    }

    @Override
    public void open() {
        frame.setVisible(true);
    }

    @Override
    public void close() {
        frame.setVisible(false);
    }

    /**
     * interrupt only signals the previous thread and does not wait for it; an interrupted run ends
     * silently, so its listener never gets fillStopped.
     */
    @Override
    public void fill(int ml, int timeout, PumpFillerProcessListener listener) {
        if(pumpThread != null && pumpThread.isAlive()) {
            pumpThread.interrupt();
        }
        pumpThread = new PumpThread(ml, timeout, listener);
        pumpThread.start();
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new PumpConfigPanel();
    }

    private class PumpConfigPanel extends DeviceConfigPanel {
        private JTextField textTimeout;

        public PumpConfigPanel() {
            super(new MigLayout());
            add(new JLabel(Configurator.getString("captions.timeout.softdrinks")));
            textTimeout = new JTextField(2);
            add(textTimeout);
            if(settings != null) {
                textTimeout.setText(Integer.toString(settings.getTimeout()));
            }
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            int t;
            try {
                t = Integer.parseInt(textTimeout.getText());
                // Only 1 to 300 seconds are accepted; out-of-range values reuse the
                // NumberFormatException path, so "0", "301" and "abc" all give the same message.
                if(t <= 0 || t > 300) {
                    throw new NumberFormatException();
                }
                ((XmlSoftDrinks)config).setTimeout(t);
            } catch(NumberFormatException e) {
                throw new ConfigurationException(Configurator.getString("msg.incorrect.timeout"));
            }
        }

        @Override
        public void applyDetectedSettings(Object config) {

        }
    }

    private class PumpFrame extends JFrame {
        private JToggleButton btnFill;
        private JLabel labelProcess;

        public PumpFrame() {
            super("Насос");
            setLayout(new FlowLayout());
            btnFill = new JToggleButton("Fill!");
            // The button stays disabled while no fill is running; run enables it, and the finally
            // block disables it again.
            btnFill.setEnabled(false);
            add(btnFill);
            add(new JLabel("Filled: "));
            labelProcess = new JLabel("0/0");
            add(labelProcess);
            setLocation(10, 250);
            setAlwaysOnTop(true);
            pack();
        }
    }

    private class PumpThread extends Thread {
        private int ml;
        private int timeout;
        private PumpFillerProcessListener listener;

        public PumpThread(int ml, int timeout, PumpFillerProcessListener listener) {
            this.ml = ml;
            this.timeout = timeout;
            this.listener = listener;
        }
        @Override
        public void run() {
            // Absolute deadline in milliseconds, e.g. a timeout of 30 gives now + 30000.
            long end = System.currentTimeMillis() + timeout * 1000;
            if(listener != null) {
                listener.fillStarted();
            }
            // Swing components are changed only on the event thread, so the reset to "0/ml" and
            // the enabling of the button are posted there.
            SwingUtilities.invokeLater(()->{
                frame.labelProcess.setText("0/" + ml);
                frame.btnFill.setSelected(false);
                frame.btnFill.setEnabled(true);
            });
            try {
                int c = 0;
                int prctg = 0;
                // Carries the button state read on the event thread back to this thread;
                // invokeAndWait blocks until that read is done, so st holds a current value.
                AtomicBoolean st = new AtomicBoolean();
                while(true) {
                    // The deadline is checked before each sleep, so a timeout ends the run even
                    // when the target is partly filled.
                    if(System.currentTimeMillis() >= end) {
                        if(listener != null) {
                            listener.fillStopped(true);
                        }
                        break;
                    }
                    Thread.sleep(250);
                    SwingUtilities.invokeAndWait(()->st.set(
                            frame.btnFill.isSelected()));
                    if(st.get()) {
                        // Clamped so the counter never passes the target, e.g. ml = 12 gives 5,
                        // 10, 12.
                        c = Math.min(ml, c + 5);
                        final int current = c;
                        SwingUtilities.invokeLater(()->frame.labelProcess.setText(String.format("%d/%d", current, ml)));
                    }
                    // Integer percentage, rounded down.
                    int p = c * 100 / ml;
                    // Progress is reported only when the tens digit changes, rounded down to tens:
                    // for ml = 12, c = 5, 10, 12 gives p = 41, 83, 100 and reports 40, 80, 100.
                    // Iterations with the button unselected leave p unchanged and report nothing.
                    if(p / 10 != prctg / 10) {
                        if(listener != null) {
                            listener.fillProcess(p / 10 * 10);
                        }
                        prctg = p;
                    }
                    // Checked after the progress report, so 100 reaches the listener before
                    // fillStopped(false).
                    if(c >= ml) {
                        if(listener != null) {
                            listener.fillStopped(false);
                        }
                        break;
                    }
                }
            } catch (InterruptedException | InvocationTargetException e) {
                // заполнение прервано новым вызовом fill
            } finally {
                // On every exit path (done, timeout or interruption) the button is reset and
                // disabled again, unless a newer fill has started meanwhile.
                SwingUtilities.invokeLater(()->{
                    if(pumpThread != PumpThread.this) {
                        return;
                    }
                    frame.btnFill.setSelected(false);
                    frame.btnFill.setEnabled(false);
                });
            }
        }
    }
}
