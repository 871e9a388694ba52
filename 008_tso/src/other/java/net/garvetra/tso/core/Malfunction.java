/*
 * Shows a borderless, full-screen background image and runs a background thread that tries to
 * recover the installation. The thread reads main.xml and checks the configured update URL. If
 * updates are found, it exits for a restart or upgrade. Otherwise, unless the configured mode is
 * cashier, it waits 30 minutes and restarts the operating system. The frame listens for a hidden
 * gesture, ten quick taps in the bottom-right corner, and reports it to a SecretPointsListener.
 * main picks the screen device and the frame bounds from system properties.
 */
package net.garvetra.tso.core;

import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.service.SecretPointsListener;

public class Malfunction {
    public static class MalfunctionFrame extends JFrame {
        private BufferedImage bgImage;
        private EmergencyThread emergencyThread;
        private int tapCounter=0;
        private long lastServiceTap;
        private SecretPointsListener listener;

        public MalfunctionFrame(SecretPointsListener listener) {
            this.listener=listener;
            try {
                // A read error is ignored. With no image, no BGComponent is added, so no mouse
                // listener is attached and the tap gesture can't fire.
                bgImage=ImageIO.read(getClass().getResource("/malfunction.jpg"));
            } catch (IOException ex) {
            }
            if (bgImage != null) {
                add(new BGComponent());
            }
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window shuts the whole application down, not only this frame.
                    Main.exitApplication(Main.ShutdownReason.exit);
                }
            });
            // Update checking starts as soon as the frame is built, before it is shown.
            emergencyThread = new EmergencyThread();
            emergencyThread.start();
        }
        protected void handleMousePressed( MouseEvent e) {
            if ((e.getID()== MouseEvent.MOUSE_PRESSED| e.getID()== MouseEvent.MOUSE_RELEASED| e.getID()== MouseEvent.MOUSE_CLICKED)) {
                if (e.getButton()!=1) {
                    return;
                }
            }
                // Taps count only inside the 250×250 bottom-right corner, and each must come
                // within 500 ms of the last. The tenth tap resets the count and notifies the
                // listener. With a null listener, as main passes, the count is not reset and
                // nothing happens.
                if (e.getX()>getWidth()-250 && e.getY()> getHeight()-250) {
                    if (lastServiceTap>0) {
                        long tapLength=System.currentTimeMillis()-lastServiceTap;
                        if (tapLength<500) {
                            tapCounter++;
                            lastServiceTap = System.currentTimeMillis();
                            if (tapCounter >= 10) {
                                if (listener!=null) {
                                    tapCounter=0;
                                    lastServiceTap=0;
                                    listener.secretPointsPressed();
                                }
                            }
                        } else {
                            tapCounter=0;
                            lastServiceTap=0;
                        }
                    } else {
                        tapCounter=1;
                        lastServiceTap=System.currentTimeMillis();
                    }
                } else {
                    tapCounter = 0;
                    lastServiceTap = 0;
                }
            }


        private class BGComponent extends JComponent {
            public BGComponent() {
                addMouseListener(new MouseAdapter() {
                    public void mousePressed( MouseEvent e) {
                        handleMousePressed(e);
                    }
                });

            }
            protected void paintComponent(Graphics g) {
                // Scales the whole image to fill the component. The call is skipped while the
                // component has zero width or height.
                if (getWidth() > 0 && getHeight() > 0) {
                    g.drawImage(bgImage, 0, 0, getWidth(), getHeight(), 0, 0, bgImage.getWidth(), bgImage.getHeight(),
                            null);
                }
            }
        }

    }
    private static class EmergencyThread extends Thread {
        public void run() {
            // A missing or invalid main.xml leaves config null. The thread then only logs, skips
            // the update check and goes on to the timed restart.
            XmlConfiguration config=null;
            try {
                File mainConfigFile = new File(Main.configPath, "main.xml");
                JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
                Unmarshaller u = jc.createUnmarshaller();
                config = (XmlConfiguration) u.unmarshal(mainConfigFile);
            } catch (Exception e) {
                Main.logger.warn("Error reading configuration. No emergency updates.", e);
            }
            String updatesUrl=null;
            if (config!=null && config.getUpdates()!=null) {
                updatesUrl=config.getUpdates().getUrl();
            }
            if (updatesUrl!=null) {
                SoftwareUpdater updater = new SoftwareUpdater();
                boolean hasUpdates = updater.checkSoftwareUpdates(updatesUrl);
                if (hasUpdates) {
                    // The thread returns here, so a successful update never reaches the OS
                    // restart.
                    Main.exitApplication(Main.ShutdownReason.restartOrUpgrade);
                    return;
                } else {
                    Main.logger.warn("No updates on the server");
                }
            } else {
                Main.logger.warn("No updates URL.");
            }
            // if not runs in cashier mode, then wait for 30 min and then restart a system
            if (config==null ||
                    config.getAccount()==null||
                    config.getAccount().getMode()!=XmlRunMode.cashier) {
                Main.logger.warn("Wait for 30 minutes and restart os");
                try {
                    // 30 × 60 × 1000 = 1,800,000 ms. If the sleep is interrupted, the restart
                    // happens at once.
                    sleep(30*60*1000);
                } catch (InterruptedException e) {

                }
                Main.restartOperatingSystem();

            }
        }
    }
    public static void main(String[] args) {
        Main.defaultScreenDevice=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        if (System.getProperty("screen.device")!=null) {
            // screen.device is a zero-based index into the screen devices. An index equal to or
            // above the count keeps the default device.
            int deviceIndex=Integer.parseInt(System.getProperty("screen.device"));
            GraphicsDevice[] devices=GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            if (deviceIndex<devices.length) {
                Main.defaultScreenDevice=devices[deviceIndex];
            }
        }
        // screen.full defaults to true. Windowed mode with both width and height is placed at the
        // chosen device's origin; without them it takes the device's bounds.
        if (!Boolean.parseBoolean(System.getProperty("screen.full","true"))) {
            if (System.getProperty("screen.width")!=null && System.getProperty("screen.height")!=null) {
                int width=Integer.parseInt(System.getProperty("screen.width"));
                int height=Integer.parseInt(System.getProperty("screen.height"));
                Main.displayRect =new Rectangle(0, 0, width, height);
                Main.displayRect.setLocation(
                        Main.defaultScreenDevice.getDefaultConfiguration().getBounds().getLocation());
            } else
                Main.displayRect=Main.defaultScreenDevice.getDefaultConfiguration().getBounds();
        } else {
            Main.displayRect=Main.defaultScreenDevice.getDefaultConfiguration().getBounds();
        }

        // The frame gets no listener, so the tap gesture has no effect in this standalone run.
        MalfunctionFrame frame= new MalfunctionFrame(null);
        frame.setUndecorated(true);
        frame.setBounds(Main.displayRect);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
