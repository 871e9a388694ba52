/*
 * Runs work off the Swing thread while a spinner popup is shown, and hands the outcome back on the
 * Swing thread. init builds the popup's progress indicator and the single worker thread, so it
 * must run before runBackground. Each runBackground call shows the popup, counts itself in
 * pending, starts the rotation timer if it is the first pending run, and queues run() on the
 * worker. The result or exception is posted through invokeLater, where finishOne decrements the
 * count and, at zero, stops the timer and hides the popup before success or exception runs.
 */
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

public abstract class BackgroundOperation<T> {

	private static final double RPS = 1d; //rotatii pe secunda

	/**
	 * A single thread, so queued operations run one at a time in submission order.
	 */
	private static ExecutorService executor;
	private static ProgressWindow.Progress progress;
	private static double rotationAngle = 0;
	private static Timer timer;
	// Operations started and not yet called back; touched only on the Swing thread.
	private static int pending = 0;

	public static void init() {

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
			// Any read failure becomes an unchecked error, so init fails rather than leaving
			// progress null.
			throw new UiSchemeErrorException("No circle image");
		}
		progress = new ProgressWindow.Progress(logoImage, circle, new Color(246, 246, 246), false);
		progress.setPercentage(1d);

		innerPanel.add(progress);

		popupPanel.revalidate();
	}

	public static <T,R> void runBackground(final BackgroundOperation<T> operation) {
		UiCompositePanel popupPanel = MainFrame.getInstance().getPopup("popup.background_process");
		Dimension size = popupPanel.getPreferredSize();
		Dimension frameSize = MainFrame.getInstance().getSize();
		// Centres the popup in the frame, e.g. frame 800x600 and popup 200x100 give origin (300,
		// 250).
		Rectangle rect =  new Rectangle((frameSize.width - size.width) / 2, (frameSize.height - size.height) / 2, size.width, size.height);
		MainFrame.getInstance().showPopup("popup.background_process", rect, MainFrame.getInstance());

		// The spinner restarts from angle zero when no other run is pending.
		pending++;
		if (pending == 1) {
			rotationAngle = 0;
			// Ticks every 1000 / refreshRate ms, e.g. refreshRate 50 gives 20 ms.
			timer = new Timer(1000 / Main.refreshRate, rotator);
			timer.start();
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Runs on the worker thread, so run() must not touch Swing components; result
					// is final so the posted Runnable can capture it.
					final T result = operation.run();
					// The popup is hidden before the last pending callback, so callbacks may open other popups.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							finishOne();
							operation.success(result);
						}
					});
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							finishOne();
							operation.exception(e);
						}
					});
				}
			}
		});
	}

	/**
	 * Only valid on the Swing thread, paired one-to-one with a pending++ in runBackground.
	 */
	private static void finishOne() {
		pending--;
		if (pending == 0) {
			timer.stop();
			MainFrame.getInstance().hidePopup("popup.background_process");
		}
	}

	public abstract T run() throws Exception;
	/**
	 * Called on the Swing thread after the popup is hidden, unless another run is still pending.
	 */
	public abstract void success(T result);
	/**
	 * Receives any exception thrown by run(), on the Swing thread after finishOne.
	 */
	public abstract void exception(Exception e);

	private static ActionListener rotator = new Rotator();

	private static class Rotator implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each tick turns 2π·RPS/refreshRate backwards, so one full turn per second; the loop
			// wraps negative angles into [0, 2π).
			rotationAngle -= Math.PI * 2 * RPS / Main.refreshRate;
			while (rotationAngle < 0) {
				rotationAngle += Math.PI * 2;
			}
			progress.rotate(rotationAngle);
		}
	}
}
