/*
 * Shows a centred popup with a spinning logo and a top text while a task runs on a single
 * background thread, and blocks the caller until the task's result is ready. init must run first:
 * it creates the single-thread executor, finds the popup's top label and inner panel, loads two
 * image resources and adds the spinner to that panel. showProgress shows the popup, starts a Swing
 * timer whose Rotator turns the spinner, submits the task and waits on its Future. The task's
 * thread stops the timer and queues the hiding of the popup on the event thread.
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
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;

public abstract class LoadingWindow<T> {
	private static final String POPUP_BACKGROUND_PROCESS_AND_TEXT = "popup.background_process_and_text";
	private static final double RPS = 1.0;
	private static ExecutorService executor;

	private static ProgressWindow.Progress progress;
	private static double rotationAngle = 0;
	private static ActionListener rotator = new Rotator();
	/**
	 * Set by init. showProgress dereferences it, so calling showProgress before init fails with a
	 * NullPointerException.
	 */
	public static UiLabel textTop;

	public static void init() {
		executor = Executors.newSingleThreadExecutor();
		
		UiCompositePanel popupPanel = MainFrame.getInstance().getPopup(POPUP_BACKGROUND_PROCESS_AND_TEXT );
		popupPanel.setBackground(Color.decode("#fafbfa"));
		textTop = (UiLabel) popupPanel.getById("label.top");
		UiCompositePanel innerPanel = popupPanel.getPanel("inner");
		innerPanel.setLayout(new BorderLayout());
		
		BufferedImage circle;
		BufferedImage logoImage;
		// Both streams are closed when the block ends. A read failure becomes a
		// UiSchemeErrorException, which ends init.
		try (InputStream circleStream = MainFrame.class.getResourceAsStream("/circle_bgop_green.png");
				InputStream logoStream = MainFrame.class.getResourceAsStream("/logo_black.png")) {
			circle = ImageIO.read(circleStream);
			logoImage = ImageIO.read(logoStream);
		} catch (IOException e) {
			throw new UiSchemeErrorException("No circle image");
		}
		progress = new ProgressWindow.Progress(logoImage, circle, Color.decode("#fafbfa"), false);
		progress.setPercentage(RPS);
		innerPanel.add(progress);
		popupPanel.revalidate();
	}

	/**
	 * Returns the operation's result. If the operation threw, its exception is reported as an
	 * ExecutionException.
	 */
	public static <T, R> Object showProgress(Callable<T> operation,
			String txtTop, String txtBottom) throws InterruptedException, ExecutionException {

		UiCompositePanel popupPanel = MainFrame.getInstance().getPopup(POPUP_BACKGROUND_PROCESS_AND_TEXT);
		Dimension size = popupPanel.getPreferredSize();
		Dimension frameSize = MainFrame.getInstance().getSize();

		// A null txtTop leaves the label showing the text from the previous call.
		if (txtTop != null) {
			textTop.setText(txtTop);
		}
		textTop.invalidate();
		textTop.repaint();

		// Centres the popup in the frame. For example, a 1024×768 frame and a 400×300 popup give x
		// 312 and y 234.
		Rectangle rect = new Rectangle(
				(frameSize.width - size.width) / 2,
				(frameSize.height - size.height) / 2,
				size.width, size.height);

		MainFrame.getInstance().showPopup(POPUP_BACKGROUND_PROCESS_AND_TEXT, rect, MainFrame.getInstance());

		// Each call starts the spin again from angle zero.
		rotationAngle = 0;
		// The tick period in milliseconds uses integer division. For example, a refreshRate of 50
		// gives 20 ms.
		final Timer timer = new Timer(1000 / Main.refreshRate, rotator);
		timer.start();

		// With one worker thread, tasks from overlapping calls run one after another in submission
		// order.
		Future<Object> fResult = executor.submit(() -> {
			Object result = null;
			try {
				result = operation.call();
				SwingUtilities.invokeLater(() -> {
					MainFrame.getInstance().hidePopup(POPUP_BACKGROUND_PROCESS_AND_TEXT);
				});
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> {
					MainFrame.getInstance().hidePopup(POPUP_BACKGROUND_PROCESS_AND_TEXT);
				});
				// The exception is rethrown here, so get() reports it as an
				// ExecutionException.
				throw e;
			} finally {
				// Runs whether call returned or threw, so the spinner never keeps ticking after
				// the task ends.
				timer.stop();
			}
			return result;
		});
		// Blocks until the task finishes and returns its value.
		return fResult.get();
	}



	private static class Rotator implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Each tick turns by 2π·RPS/refreshRate, so the spinner makes RPS turns per second.
			// For example, a refreshRate of 50 gives about 0.126 rad per tick. The loop wraps the
			// angle back into the range 0 to 2π.
			rotationAngle -= (2 * Math.PI) * RPS / (double) Main.refreshRate;
			while (rotationAngle < 0) {
				rotationAngle += (2 * Math.PI);
			}

			progress.rotate(rotationAngle);
		}
	}

}
