/*
 * Simulates a coffee machine with a small always-on-top Swing dialog that an operator drives by
 * hand. makeCoffee shows the drink id and blocks on the dialog's monitor until the OK or FAILED
 * button stores a result in coffeeResult and notifies; after OK it reports progress over ten
 * seconds. The "Open the door" button also notifies and switches the screen navigator to the
 * service screen. The controller part fakes an LCD and lit buttons with random values on each
 * button press, and open() feeds a scripted start-up sequence to the display listener.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.SplashScreenActivator;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.screens.CoffeeNectaServiceScreen;
import net.garvetra.tso.ui.screens.TsoScreen;

public class Dummy extends JDialog implements CoffeeMachine, ConfigurableDevice, CoffeeMachine.CoffeeContoller {
    private XmlCoffeMachine config;
    private State state = State.READY;
    private JPanel panelMake;
    private JLabel labelCoffeeName;
    private JButton btnMakingOk;
    private JButton btnMakingFail;
    private JButton btnOpenDoor;
    /**
     * Null while waiting, the string "OK", or a CoffeeException. It is written on the event thread
     * under the dialog's lock.
     */
    private volatile Object coffeeResult;

    public Dummy(XmlCoffeMachine config) {
        this(config, null);
    }

    public Dummy(XmlCoffeMachine config, CoffeeEventListener eventListener) {
        this.config = config;
        setAlwaysOnTop(true);
        setTitle("Кофе-машина");
        setLayout(new MigLayout("fillx"));
        panelMake = new JPanel(new MigLayout());
        labelCoffeeName = new JLabel();
        panelMake.add(labelCoffeeName, "wrap");
        btnMakingOk = new JButton("OK!");
        panelMake.add(btnMakingOk);
        btnMakingFail = new JButton("FAILED!");
        panelMake.add(btnMakingFail);
        btnOpenDoor = new JButton("Open the door");
        panelMake.add(btnOpenDoor);
        panelMake.setVisible(false);
        add(panelMake, "hidemode 3, wrap");
        setLocation(10, 850);
        pack();
        // The notifyAll only wakes a waiting makeCoffee: in the result loop coffeeResult is still
        // null so it waits again, and in the progress loop it just cuts one 1 s wait short.
        // Navigation is posted for later and happens only when the service screen is not already
        // current.
        btnOpenDoor.addActionListener(e->{
            synchronized (Dummy.this) {
                notifyAll();
                Main.logger.debug("onDoorClosed from necta");
                SplashScreenActivator.closeBannerAndSlider();
                ScreenNavigator navi = Main.findService(ScreenNavigator.class);
                if (navi.getCurrentScreenType() != TsoScreen.coffeeNectaService) {
                    SwingUtilities.invokeLater(() -> {
                        navi.navigateTo(TsoScreen.coffeeNectaService, new CoffeeNectaServiceScreen.NectaServiceContext());
                    });
                }
            }
        });
        btnMakingOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                synchronized (Dummy.this) {
                    coffeeResult = "OK";
                    Dummy.this.notifyAll();
                }
            }
        });
        btnMakingFail.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                synchronized (Dummy.this) {
                    coffeeResult = new CoffeeException("Test fail");
                    Dummy.this.notifyAll();
                }
            }
        });
    }

    @Override
    public boolean isSystemCompatible(String os, String arch) {
        return true;
    }

    @Override
    public String getInfoPrefix() {
        return "NECTACoffee";
    }

    @Override
    public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
        setVisible(true);
        //todo display data randomly
        try {
            if (displayListener != null) {
                Thread.sleep(1000);
                displayListener.onDisplayText(2, "ВКЛЮЧЕНИЕ");
                Thread.sleep(2000);
                displayListener.onDisplayText(2, "БОЙЛЕР");
                Thread.sleep(100);
                displayListener.onDisplayText(3, "НАГРЕВ");
                for (int i = 30; i < 96; i += 3) {
                    displayListener.onDisplayText(2, "БОЙЛЕР");
                    displayListener.onDisplayText(3, "НАГРЕВ " + i + " C");
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        setVisible(false);
    }

    @Override
    public synchronized void makeCoffee(final String id, String params, CoffeeProcessListener processListener) throws CoffeeException {
        coffeeResult = null;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    labelCoffeeName.setText(id);
                    panelMake.setVisible(true);
                    pack();
                }
                
            });
            // Loops because door presses and spurious wakeups also end wait() while the result is
            // still null.
            while (coffeeResult == null) {
                wait();
            }
            // Progress 0 is reported even when FAILED was pressed. A null processListener causes a
            // NullPointerException, which the catch below wraps as CoffeeException.
            processListener.onCoffeeProgress(0);
            if (coffeeResult instanceof CoffeeException) {
                throw (CoffeeException) coffeeResult;
            }
            coffeeResult = null;
            int time = 10000;
            if (params != null) {
                // Parses "name:digits" pairs, for example "Time:15" gives 15000 ms.
                Matcher m = Pattern.compile("(\\w+):(\\d+)").matcher(params);
                while (m.find()) {
                    if (m.group(1).equals("Time")) {
                        time = Integer.parseInt(m.group(2)) * 1000;
                    }
                }
            }
            // Overwrites the parsed value, so the progress phase always lasts 10000 ms.
            time = 10000; //всегда 10 секунд пока что
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < time) {
                // This is the percentage of elapsed time, e.g. 4000 ms of 10000 gives 40. With 1 s
                // waits the values are about 0, 10, …, 90; the finished drink reports 100 below. The
                // waits release the dialog, whose lock the event thread also takes.
                int prctg = (int) ((System.currentTimeMillis() - start) * 100 / time);
                processListener.onCoffeeProgress(prctg);
                wait(1000);
            }
            processListener.onCoffeeProgress(100);
        } catch (CoffeeException e) {
            throw e;
        } catch (Exception e) {
            throw new CoffeeException(e.getMessage(), e);
        } finally {
            // Hides the drink panel whatever the outcome.
            SwingUtilities.invokeLater(()->{
                panelMake.setVisible(false);
                pack();
            });
        }
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public int getButtonsCount(ButtonPosition position) {
        switch (position) {
            case LEFT:return 4;
            case RIGHT:return 4;
            case SERVICE: return 3;
            default:return 0;
        }
    }

    @Override
    public int getDisplayLines() {
        return 10;
    }

    private Map<Integer, String> LCD = new HashMap<>();
    private Set<String> litButtons = new HashSet<>();

    @Override
    public synchronized String getDisplayLine(int line) {
        return LCD.get(line);
    }

    /**
     * Each press clears the LCD and writes a single line at a random index from 0 to 9, for
     * example "LEFT #2 pressed". It then lights each of LEFT-0..3 and RIGHT-0..3 with even odds.
     * isButtonLit builds keys in the same "POSITION-n" form and always treats SERVICE as lit.
     */
    @Override
    public synchronized void pushButton(ButtonPosition position, int n) {
        LCD.clear();
        LCD.put(new Random().nextInt(10), position.name() + " #" + n + " pressed");
        litButtons.clear();
        Random rnd = new Random();
        for (int i = 0; i < 4; i++) {
            if (rnd.nextBoolean()) {
                litButtons.add(ButtonPosition.LEFT + "-" + i);
            }
            if (rnd.nextBoolean()) {
                litButtons.add(ButtonPosition.RIGHT + "-" + i);
            }
        }
    }

    @Override
    public boolean isButtonLit(ButtonPosition position, int n) {
        if (position == ButtonPosition.SERVICE) {
            return true;
        }
        return litButtons.contains(position + "-" +n);
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new DummyCoffeeConfigPanel();
    }

    /**
     * Holds only the telemetry settings, which are written into the config object passed to
     * saveChanges.
     */
    public class DummyCoffeeConfigPanel extends DeviceConfigPanel {

        private CoffeeMaker.TelemetryConfigPanel panelTelemetry;

        public DummyCoffeeConfigPanel() {
            super(new MigLayout(""));
            panelTelemetry = new CoffeeMaker.TelemetryConfigPanel(config == null
                    ? null : config.getTelemetry());
            add(panelTelemetry, "wrap 0, grow, w 700");
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            panelTelemetry.saveChanges((XmlCoffeMachine) config);
        }

        @Override
        public void applyDetectedSettings(Object config) {
        }
    }

    @Override
    public ControllerStatus getControllerStatus() {
        return ControllerStatus.works;
    }

    @Override
    public RouterStatus getRouterStatus() {
        return RouterStatus.works;
    }
}
