package net.garvetra.tso.ui;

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
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.ui.components.UiCompositePanel;

/**
 * Runs one operation at a time off the Swing thread. After the popup is hidden (once no other
 * shown operation is pending), success or exception is called on the event thread. init must run before runBackground.
 */
public abstract class BackgroundOperation<T> {
	/**
	 * Spinner turns per second. The same value is also passed to setPercentage.
	 */
	private static final double RPS = 1.0;
	private static ExecutorService executor;

	private static ProgressWindow.Progress progress;
	private static double rotationAngle = 0;
	private static Timer timer;
	// Shown operations started and not yet called back; guarded by the class lock.
	private static int pending = 0;
	private static ActionListener rotator = new Rotator();

	public static void init() {
		// A single worker thread, so queued operations run one after another. The spinner state is
		// static and shared by all calls.
		executor = Executors.newSingleThreadExecutor();
		
		UiCompositePanel popupPanel = MainFrame.getInstance().getPopup("popup.background_process");
		UiCompositePanel innerPanel = popupPanel.getPanel("inner");
		innerPanel.setLayout(new BorderLayout());

		BufferedImage circle;
		BufferedImage logoImage;
		try {
			circle = ImageIO.read(MainFrame.class.getResource("/circle_bgop.png"));
			logoImage = ImageIO.read(MainFrame.class.getResource("/logo_bgop.png"));
		} catch (IOException e) {
			throw new UiSchemeErrorException("No circle image");
		}
		progress = new ProgressWindow.Progress(logoImage, circle, new Color(246, 246, 246), false);
		progress.setPercentage(RPS);
		innerPanel.add(progress);
		popupPanel.revalidate();
	}

	public static <T, R> void runBackground(BackgroundOperation<T> operation) {
		runBackground(operation, true);
	}

	public static <T, R> void runBackground(BackgroundOperation<T> operation, 
			boolean isShowStatus) {

		UiCompositePanel popupPanel = MainFrame.getInstance().getPopup("popup.background_process");
		Dimension size = popupPanel.getPreferredSize();
		Dimension frameSize = MainFrame.getInstance().getSize();
		// Centres the popup in the main frame. For example, a frame 1000 wide and a popup 400 wide
		// give x = 300.
		Rectangle rect = new Rectangle(
				(frameSize.width - size.width) / 2, 
				(frameSize.height - size.height) / 2, 
				size.width, size.height);

		// With isShowStatus false the popup and the spinner are left alone. The spinner restarts
		// from angle zero when no other shown operation is pending.
		if(isShowStatus) {
			MainFrame.getInstance().showPopup("popup.background_process", rect, MainFrame.getInstance());
			synchronized(BackgroundOperation.class) {
				if(++pending == 1) {
					rotationAngle = 0;
					// Ticks refreshRate times per second. For example, 50 gives a 20 ms delay. A
					// refreshRate of 0 throws ArithmeticException here.
					timer = new Timer(1000 / Main.refreshRate, rotator);
					timer.start();
				}
			}
		}

		executor.execute(() -> {
			try {
				T result = operation.run();
				SwingUtilities.invokeLater(() -> {
					if(isShowStatus) finishOne();
					operation.success(result);
				});
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> {
					if(isShowStatus) finishOne();
					operation.exception(e);
				});
			}
		});
	}

	/**
	 * The last pending shown operation stops the spinner and hides the popup.
	 */
	private static synchronized void finishOne() {
		if(--pending == 0) {
			timer.stop();
			MainFrame.getInstance().hidePopup("popup.background_process");
		}
	}

	public abstract T run() throws Exception;

	public abstract void success(T result);

	public abstract void exception(Exception e);

	private static class Rotator implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Turns the spinner backwards by 2π·RPS/refreshRate each tick. At 50 Hz that is about
			// 0.126 rad, one turn per second. The loop keeps the angle in [0, 2π).
			rotationAngle -= (2 * Math.PI) * RPS / (double) Main.refreshRate;
			while (rotationAngle < 0) {
				rotationAngle += (2 * Math.PI);
			}

			progress.rotate(rotationAngle);
		}
	}
}
