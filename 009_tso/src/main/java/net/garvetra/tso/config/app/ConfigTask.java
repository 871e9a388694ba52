/*
 * Runs one configuration job at a time on a background thread while a modal, undecorated dialog
 * with a spinning image blocks the configurator window. init must run first, since it creates the
 * executor, loads both images and builds the shared dialog. runBackground centres that dialog over
 * Configurator.frame, queues the job and then shows the dialog. Back on the event thread, the
 * dialog is hidden before success or exception receives the outcome.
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
import java.io.InputStream;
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
	public static final int RPS = 1; //rotations per second
	
	private static ExecutorService executor;
	private static ProgressDialog dlg;
	public static BufferedImage circle;
	public static BufferedImage logoImage;
	
	public static void init() {
		// A single worker thread means queued jobs run one after another, in submission order.
		executor = Executors.newSingleThreadExecutor();
		try (InputStream circleStream = MainFrame.class.getResourceAsStream("/circle_bgop.png");
				InputStream logoStream = MainFrame.class.getResourceAsStream("/logo_bgop.png")) {
            circle = ImageIO.read(circleStream);
            logoImage = ImageIO.read(logoStream);
        } catch (IOException e) {
            // Any failure to read either image surfaces here as an IllegalArgumentException.
            throw new IllegalArgumentException("No circle image");
        }
		dlg = new ProgressDialog(logoImage, circle);
	}
	
	public static <T,R> void runBackground(ConfigTask<T> operation) {
		Dimension size = dlg.getPreferredSize();
        Dimension frameSize = Configurator.frame.getSize();
        Rectangle rect = new Rectangle(
        		Configurator.frame.getX() + (frameSize.width - size.width)/2,
        		Configurator.frame.getY() + (frameSize.height - size.height)/2,
        		size.width, size.height);
        dlg.setBounds(rect);
		executor.execute(()-> {
			try {
				T result = operation.run();
				SwingUtilities.invokeLater(() -> {
					dlg.setVisible(false);
					operation.success(result);
				});
			} catch(Exception e) {
				SwingUtilities.invokeLater(() -> {
					dlg.setVisible(false);
					operation.exception(e);	
				});
			}
		});
		// Because the dialog is modal, this call blocks while still pumping events, so when it
		// runs on the event thread the queued hide still runs inside it even if the job finished
		// first.
		dlg.setVisible(true);
	}
	
	public abstract T run() throws Exception;
	public abstract void success(T value);
	public abstract void exception(Exception e);
	
	public static class ProgressDialog extends JDialog implements ActionListener {
		private ProgressWindow.Progress progress;
		private Timer timer;
		private double rotationAngle;

		public ProgressDialog(BufferedImage logoImage, BufferedImage circle) {
			setModal(true);
			setUndecorated(true);
			progress = new ProgressWindow.Progress(logoImage, circle,
			        new Color(246, 246, 246), false);
			progress.setPercentage(1.0);
			add(progress, BorderLayout.CENTER);
			progress.setBorder(new MatteBorder(1, 1, 1, 1, Color.black));
			pack();
		}
		
		public void show() {
			// Stopping any earlier timer keeps repeated show calls from stacking timers.
			if(timer != null) {
				timer.stop();
			}
			// The tick period is 1000 / refreshRate milliseconds: a refreshRate of 50 gives 20 ms
			// ticks.
			timer = new Timer(1000 / Main.refreshRate, this);
			timer.start();
			super.show();
		}
		
		public void hide() {
			super.hide();
			if(timer != null) {
				timer.stop();
				timer = null;
			}
		}
		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Each tick turns by 2π / refreshRate, so refreshRate ticks make one full turn per
			// second; the loop keeps the angle within [0, 2π).
			rotationAngle -= 2.0 * Math.PI / Main.refreshRate;
			while (rotationAngle < 0.0) {
				rotationAngle += 2.0 * Math.PI;
			}
			progress.rotate(rotationAngle);
		}

	}
}
