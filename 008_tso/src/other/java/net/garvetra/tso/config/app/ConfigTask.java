/*
 * Runs slow configuration work on a background thread while a modal spinner dialog covers the main
 * frame. init must run first, because it creates the shared executor, images and dialog.
 * runBackground centres the dialog, queues the task's run, then shows the dialog. After run
 * returns or throws, the dialog is hidden on the Swing thread and success or exception is called
 * there.
 */
package net.garvetra.tso.config.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.MatteBorder;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ProgressWindow;

public abstract class ConfigTask<T> {
    public static final int RPS = 1;     // rotation speed in revolutions per second
    private static ExecutorService executor;
    private static ProgressDialog dlg;

    public static BufferedImage circle;
    public static BufferedImage logoImage;

    /**
     * Call once before runBackground; a second call replaces the executor and the dialog.
     */
    public static void init() {
        executor = Executors.newSingleThreadExecutor();
        try {
            circle = ImageIO.read(MainFrame.class.getResourceAsStream("/circle_bgop.png"));
            logoImage = ImageIO.read(MainFrame.class.getResourceAsStream("/logo_bgop.png"));
        } catch (IOException e) {
            throw new IllegalArgumentException("No circle image");
        }
        dlg = new ProgressDialog(logoImage, circle);
    }

    public static <T, R> void runBackground(final ConfigTask<T> operation) {
        // Get frame position and size
        final java.awt.Dimension size = dlg.getPreferredSize();
        final java.awt.Dimension frameSize = Configurator.frame.getSize();
        // Centres the dialog over the frame: with the frame at x=100, 800 wide, and a 300-wide
        // dialog, x = 100 + (800-300)/2 = 350.
        final Rectangle rect = new Rectangle(
            Configurator.frame.getX() + (frameSize.width - size.width) / 2,
            Configurator.frame.getY() + (frameSize.height - size.height) / 2,
            size.width,
            size.height);
        dlg.setBounds(rect);

        // The single-thread executor runs queued tasks one at a time, in the order they were
        // submitted.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    T result = operation.run();
                    // The result is handed to the Swing thread, so success and exception may touch
                    // components.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dlg.setVisible(false);
                            operation.success(result);
                        }
                    });
                } catch (final Exception e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dlg.setVisible(false);
                            operation.exception(e);
                        }
                    });
                }
            }
        });
        // The dialog is modal, so this call blocks the caller until a callback hides it. Events
        // still run while it waits, which lets the queued callbacks execute.
        dlg.setVisible(true);
    }

    public abstract T run() throws Exception;
    public abstract void success(T value);
    public abstract void exception(Exception exception);

    public static class ProgressDialog extends JDialog implements ActionListener {
        private ProgressWindow.Progress progress;
        private Timer timer;
        private double rotationAngle;

        public ProgressDialog(BufferedImage logoImage, BufferedImage circle) {
            // Modal and without a frame, so the user can't interact with the window underneath
            // while a task runs.
            setModal(true);
            setUndecorated(true);
            progress = new ProgressWindow.Progress(logoImage, circle, new Color(246, 246, 246), false);
            progress.setPercentage(1.0);
            add(progress, BorderLayout.CENTER);
            progress.setBorder(new MatteBorder(1, 1, 1, 1, Color.black));
            pack();
        }

        @Override
        public void show() {
            if (timer != null) {
                timer.stop();
            }
            // Ticks refreshRate times a second, for example every 20 ms when refreshRate is 50.
            // Any old timer is stopped first so two never drive the spinner at once.
            timer = new Timer(1000 / Main.refreshRate, this);
            timer.start();
            super.show();
        }

        @Override
        public void hide() {
            super.hide();
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each tick turns the spinner by 2π·RPS/refreshRate, so it makes RPS turns per second.
            // The angle decreases, so it spins in the negative direction.
            rotationAngle -= 2 * Math.PI * RPS / Main.refreshRate;
            // Keeps the angle in [0, 2π): with refreshRate 50, 0 − 0.126 becomes 6.157.
            while (rotationAngle < 0) {
                rotationAngle += 2 * Math.PI;
            }
            progress.rotate(rotationAngle);
        }
    }
}
