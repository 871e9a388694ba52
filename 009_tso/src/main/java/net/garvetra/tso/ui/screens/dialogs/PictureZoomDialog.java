/*
 * Shows a full-screen carousel of shop item media. Each entry is either a BufferedImage drawn into
 * the popup's picture label or a VideoUrl played through the shared VideoPlayer in a separately
 * built panel. handleMedia swaps the dialog's content pane between those two panels as the index
 * moves. Playback only starts once the dialog is showing, which is why the first item is loaded
 * from componentShown. Left, right and Tab step through the list with wrap-around, and close or
 * Escape resets and stops the player and notifies the shop item pictures model.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlButton;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.VideoPlayer;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.utils.UiUtils;

public class PictureZoomDialog extends UiPopupBox<Void> implements EscapeKeyListener, TabKeyListener {

	private static final long serialVersionUID = 1L;

	/**
	 * These ids are looked up both in the XML scheme, to build the video panel's own controls, and
	 * in the popup panel, so each control exists twice with the same listener.
	 */
	private static final String LABEL_CLOSE = "label.close";

	private static final String BTN_SCROLL_RIGHT = "btn.scrollRight";

	private static final String BTN_SCROLL_LEFT = "btn.scrollLeft";

	/**
	 * Index into images; the modulo arithmetic of the scroll listeners keeps it within 0..size-1.
	 */
	private int current;

	private UiLabel labelImage;
	private Container picturePanel;
	private JPanel videoPanel;
	private VideoPlayer videoPlayer;
	private ActionListener closeAction;

	/**
	 * images must be non-empty and initialImage a valid index, since the constructor reads
	 * images.get(current) directly; handleMedia skips entries that are neither BufferedImage nor
	 * VideoUrl without changing the display.
	 */
	public PictureZoomDialog(List<Object> images, int initialImage) {
		super(UiResources.getPanel("popup.pictureZoom"), 0);

		current = initialImage;

		XmlPanel scheme = UiResources.getPanel("popup.pictureZoom");

		BufferedImage backgroundImage = UiResources.getInstance().loadImage("window_background");

		videoPlayer = Main.findService(VideoPlayer.class);
		// Full screen stays on for the whole dialog lifetime and is switched back off in
		// closeAction.
		videoPlayer.setFullScreen(true);
		// The content pane built from the popup scheme is kept so that handleMedia can restore it
		// after showing a video.
		picturePanel = this.getContentPane();
		videoPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Drawn after the default paint so the nine-patch background covers the whole
				// panel at its current size.
				UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), backgroundImage);
			}
		};
		videoPanel.setLayout(new MigLayout(scheme.getLayout(), scheme.getColumns(), scheme.getRows()));
		videoPanel.setBackground(Color.decode("#ECF1F5"));

		videoPanel.setVisible(true);

		// Undoes the player state set up here and in handleMedia, then refreshes the shop item
		// pictures model before closing; it ignores its event, so onEscapePressed can pass null.
		closeAction = e -> {
			videoPlayer.setReadyForPlaying(false);
			videoPlayer.removeCustomOption("RandomBannerVideo");
			videoPlayer.setFullScreen(false);
			videoPlayer.stopPlaying();
			MainFrame.findModel("shop.item.pictures").fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			endModal(null);
		};

		ActionListener leftButton = e -> {
			// Adding size before subtracting one keeps the result non-negative: with three items,
			// index 0 moves to 2.
			current = (current + images.size() - 1) % images.size();
			Main.logger.debug("PictureZoomDialog click left {}", current);
			handleMedia(images.get(current));
		};

		ActionListener rightButton = e -> {
			// With three items, index 2 wraps to 0.
			current = (current + 1) % images.size();
			Main.logger.debug("PictureZoomDialog click right {}", current);
			handleMedia(images.get(current));
		};
		// The video panel gets its own controls built from the same scheme elements, because
		// swapping the content pane hides the popup panel's originals.
		UiLabel closeButton = new UiLabel((XmlLabel) scheme.findElement(LABEL_CLOSE));
		closeButton.addActionListener(closeAction);

		JButton backButton = new UiButton((XmlButton) scheme.findElement(BTN_SCROLL_LEFT));
		backButton.addActionListener(leftButton);

		JButton nextButton = new UiButton((XmlButton) scheme.findElement(BTN_SCROLL_RIGHT));
		nextButton.addActionListener(rightButton);

		if (!(images.get(current) instanceof VideoUrl)) {
			// the initial item is not a video, so nothing should keep playing
			videoPlayer.stopPlaying();
		}

		// MigLayout constraints: the close label spans three columns on its own row, then the back
		// button, the growing player component and the next button share the following row.
		videoPanel.add(closeButton, "alignx right, gapafter 15, wrap 10, spanx 3");
		videoPanel.add(backButton, "alignx left, aligny center, gapafter 24");
		videoPanel.add(videoPlayer.getPlayerComponent(), "grow, push, wmin 0, hmin 0, alignx center");
		videoPanel.add(nextButton, "gapx 24, aligny center");

		labelImage = (UiLabel) panel.getById("picture");
		labelImage.setVisible(true);

		((UiLabel) panel.getById(LABEL_CLOSE)).addActionListener(closeAction);

		((UiButton) panel.getById(BTN_SCROLL_LEFT)).addActionListener(leftButton);

		((UiButton) panel.getById(BTN_SCROLL_RIGHT)).addActionListener(rightButton);

		// Arrows are hidden on the picture panel when there is only one item to show.
		panel.getById(BTN_SCROLL_LEFT).setVisible(images.size() > 1);
		panel.getById(BTN_SCROLL_RIGHT).setVisible(images.size() > 1);

		// The constructor runs before the dialog is visible, when handleMedia would not start a
		// video, so the current item is loaded again once the component is shown.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				handleMedia(images.get(current));
			}
		});
	}

	private void handleMedia(Object media) {
		Main.logger.debug("PictureZoomDialog handleMedia media {}", media);
		if (media instanceof VideoUrl) {
			Main.logger.debug("PictureZoomDialog try to start playing");
			this.setContentPane(videoPanel);
			VideoUrl url = (VideoUrl) media;
			// A seek of zero or less stops any current playback before starting; a positive seek
			// leaves the player running, and the seek value itself is not passed to the player.
			if (url.seek <= 0) {
				videoPlayer.stopPlaying();
			}
			videoPanel.setVisible(true);
			// Calls made before the dialog is visible only swap in the panel; playback then begins
			// on the componentShown call.
			if (this.isShowing()) {
				Main.logger.debug("PictureZoomDialog isShowing {}", this.isShowing());
				videoPlayer.setReadyForPlaying(true);
				videoPlayer.setCustomOption("RandomBannerVideo", true);
				videoPlayer.startPlaying(url.url);
			}
			videoPanel.revalidate();
			videoPanel.repaint();

		}
		if (media instanceof BufferedImage) {
			// Stopping first keeps a video from playing behind a still image.
			videoPlayer.stopPlaying();
			this.setContentPane(picturePanel);
			labelImage.setImageIcon((BufferedImage) media);
			this.revalidate();
			this.repaint();
		}

	}

	@Override
	public void onEscapePressed() {
		closeAction.actionPerformed(null);
	}

	public static class VideoUrl {

		public String url;

		/**
		 * Stays 0 with the one-argument constructor, which makes handleMedia stop playback before
		 * starting.
		 */
		public long seek;

		public VideoUrl(String url) {
			this.url = url;
		}

		public VideoUrl(String url, long seek) {
			this(url);
			this.seek = seek;
		}

		@Override
		public String toString() {
			// Used in the debug log of handleMedia; seek is not included.
			return "VideoUrl [url=" + url + "]";
		}

	}

	/**
	 * Tab triggers the picture panel's right arrow, stepping forward with wrap-around; the shift
	 * flag is ignored.
	 */
	@Override
	public void onTabPressed(boolean shift) {
		((UiButton) panel.getById(BTN_SCROLL_RIGHT)).doClick();
	}

}
