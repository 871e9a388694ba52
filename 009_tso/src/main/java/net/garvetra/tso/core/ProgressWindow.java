/*
 * Shows an undecorated full-screen splash while other modules start: a logo that turns from gray
 * to colour from the bottom up as steps complete, a ring of fading circles that orbits it on a
 * Swing timer, and a stack of status lines near the bottom edge. Modules report work through
 * addSteps and stepIt, which pass step/totalSteps to Progress, and through setProgressText, which
 * gives each module its own label. ProgressLayout places the outer progress component and labels.
 * preStartModule must run before startModule, finish or hideProgress, since it creates the timer
 * they use.
 */
package net.garvetra.tso.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiSchemeErrorException;

public class ProgressWindow extends JFrame implements AppModule, ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * One status line slot; module is the owner that currently writes to the label, or null when
	 * the slot is free.
	 */
	private static class ProgressText {
		private JLabel label;
		private AppModule module;
	}

	public static class Progress extends JComponent {

		private static final long serialVersionUID = 1L;

		/**
		 * circleImages holds TOTAL_CIRCLES tinted copies of one circle; finish sets it to null so
		 * only the logo is drawn.
		 */
		private BufferedImage logo;
		private BufferedImage[] circleImages;

		/**
		 * The partly gray logo, rebuilt lazily by getLogoImage and cleared whenever percentage
		 * changes.
		 */
		private BufferedImage cached;
		private double percentage;
		private double angle;
		private Color bgColor;

		public Progress(BufferedImage logoImage, BufferedImage circleImage, Color bgColor, boolean colorAdd) {
			this.bgColor = bgColor;
			setOpaque(true);

			// Circle n is scaled by ratio 1.0, 0.75, 0.5 and 0.25 for n = 0..3, so each later
			// circle sits closer to bgColor and the ring has a fading tail.
			circleImages = new BufferedImage[TOTAL_CIRCLES];
			logo = logoImage;
			for (int n = 0; n < TOTAL_CIRCLES; n++) {
				double ratio = 0.25 * (TOTAL_CIRCLES - n);

				BufferedImage tmp = new BufferedImage(circleImage.getWidth(), circleImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

				Graphics gTmp = tmp.getGraphics();
				try {
					gTmp.drawImage(circleImage, 0, 0, tmp.getWidth(), tmp.getHeight(), 0, 0, circleImage.getWidth(), circleImage.getHeight(), null);
				} finally {
					gTmp.dispose();
				}

				int[] rgbArray = new int[tmp.getWidth() * tmp.getHeight()];
				tmp.getRGB(0, 0, tmp.getWidth(), tmp.getHeight(), rgbArray, 0, tmp.getWidth());

				for (int i = 0; i < rgbArray.length; i++) {
					int a = (rgbArray[i] >> 24) & 0xFF;
					int r = (rgbArray[i] >> 16) & 0xFF;
					int g = (rgbArray[i] >> 8) & 0xFF;
					int b = rgbArray[i] & 0xFF;

					// With black bgColor and colorAdd, this reduces to channel * ratio; for
					// example red 200 at n = 2 becomes 100. Alpha is kept as is.
					if (colorAdd) {
						r = (int) (bgColor.getRed() + Math.abs(bgColor.getRed() - r) * ratio);
						g = (int) (bgColor.getGreen() + Math.abs(bgColor.getGreen() - g) * ratio);
						b = (int) (bgColor.getBlue() + Math.abs(bgColor.getBlue() - b) * ratio);
					} else {
						r = (int) (bgColor.getRed() - Math.abs(bgColor.getRed() - r) * ratio);
						g = (int) (bgColor.getGreen() - Math.abs(bgColor.getGreen() - g) * ratio);
						b = (int) (bgColor.getBlue() - Math.abs(bgColor.getBlue() - b) * ratio);
					}
					rgbArray[i] = (a << 24) | (r << 16) | (g << 8) | b;
				}
				tmp.setRGB(0, 0, tmp.getWidth(), tmp.getHeight(), rgbArray, 0, tmp.getWidth());

				circleImages[n] = tmp;
			}
		}

		public void setPercentage(double percentage) {
			this.percentage = percentage;
			cached = null;
		}

		private double getRadius() {
			// Half the logo diagonal plus 40, so the orbit clears the logo corners; a 200x150 logo
			// gives sqrt(100² + 75²) + 40 = 165.
			return Math.sqrt(Math.pow(logo.getWidth() / 2, 2) + Math.pow(logo.getHeight() / 2, 2)) + 40;
		}

		@Override
		public Dimension getPreferredSize() {
			double radius = getRadius();

			// Adds one circle size so circles on the orbit are not clipped; after finish there are
			// no circles and this is 0.
			int r = circleImages == null ? 0 : Math.max(circleImages[0].getWidth(), circleImages[0].getHeight());
			return new Dimension((int) (radius * 2) + r, (int) (radius * 2) + r);
		}

		public void rotate(double angle) {
			this.angle = angle;
			// Wraps only once, which is enough because actionPerformed already keeps the angle
			// within 0 to 2π.
			if (this.angle > Math.PI * 2) {
				this.angle = this.angle - Math.PI * 2;
			}
			repaint();
		}

		private BufferedImage getLogoImage() {
			if (cached != null) {
				return cached;
			}

			BufferedImage tmp = new BufferedImage(logo.getWidth(), logo.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics gTmp = tmp.getGraphics();
			try {
				gTmp.drawImage(logo, 0, 0, tmp.getWidth(), tmp.getHeight(), 0, 0, logo.getWidth(), logo.getHeight(), null);
			} finally {
				gTmp.dispose();
			}

			// the part of the logo above the progress line is drawn in grayscale
			int line = tmp.getHeight() - (int)(tmp.getHeight() * percentage);
			int[] rgbArray = new int[tmp.getWidth() * line];
			tmp.getRGB(0, 0, tmp.getWidth(), line, rgbArray, 0, tmp.getWidth());

			for (int i = 0; i < rgbArray.length; i++) {
				int a = (rgbArray[i] >> 24) & 0xFF;
				int r = (rgbArray[i] >> 16) & 0xFF;
				int g = (rgbArray[i] >> 8) & 0xFF;
				int b = rgbArray[i] & 0xFF;

				// Sets all three channels to the same value, which makes the pixel gray; white
				// gives (int)441.67 / 3 = 147.
				int bw = (int)Math.sqrt(r * r + g * g + b * b) / 3;

				rgbArray[i] = (a << 24) | (bw << 16) | (bw << 8) | bw;
			}
			tmp.setRGB(0, 0, tmp.getWidth(), line, rgbArray, 0, tmp.getWidth());

			cached = tmp;
			return tmp;
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(bgColor);
			g.fillRect(0, 0, getWidth(), getHeight());

			int cx = getWidth() / 2;
			int cy = getHeight() / 2;

			BufferedImage img = getLogoImage();
			g.drawImage(img, cx - img.getWidth() / 2, cy - img.getHeight() / 2, cx + img.getWidth() / 2, cy + img.getHeight() / 2, 0, 0, img.getWidth(), img.getHeight(), null);

			if (circleImages != null) {
				double radius = getRadius();

				for (int i = 0; i < circleImages.length; i++) {
					// Circles are spaced (π/3)/4 = 15° apart. Angle 0 is straight up and angles
					// grow clockwise, because y is subtracted on screen.
					double a = CIRCLES_SECTOR / circleImages.length * i + this.angle;

					int x = (int)(cx + Math.sin(a) * radius);
					int y = (int)(cy - Math.cos(a) * radius);
					g.drawImage(circleImages[i], x - circleImages[i].getWidth() / 2,
							y - circleImages[i].getHeight() / 2,
							x + circleImages[i].getWidth() / 2,
							y + circleImages[i].getHeight() / 2,
							0, 0, circleImages[i].getWidth(), circleImages[i].getHeight(), null);
				}
			}
		}

	}

	public class ProgressLayout implements LayoutManager {

		private double angle = 0;

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// The layout does not size the frame; it only fills whatever bounds startModule gave
			// it.
			return parent.getSize();
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return parent.getSize();
		}

		@Override
		public void layoutContainer(Container parent) {
			Point center = new Point(parent.getWidth() / 2, parent.getHeight() / 2);

			Dimension logoSize = progress.getPreferredSize();
			Rectangle logoRect = new Rectangle(center.x - logoSize.width / 2,
					center.y - logoSize.height / 2,
					logoSize.width, logoSize.height);

			progress.setBounds(logoRect);

			// Labels are stacked upward from 50 px above the bottom, last list entry lowest. With
			// height 1080 and 30 px labels, the last spans 1020 to 1050 and the next 975 to 1005.
			int y = parent.getHeight() - 50;
			for (int i = progressTexts.size() - 1; i >= 0; i--) {
				JLabel label = progressTexts.get(i).label;
				Dimension size = label.getPreferredSize();
				label.setBounds(0, y - size.height, parent.getWidth(), size.height);

				y -= size.height * 3 / 2;
			}
		}

	}

	private Progress progress;
	/**
	 * Starts at 1 so the ratio step/totalSteps never divides by zero; addSteps(3) then two stepIt
	 * calls gives 2/4 = 0.5.
	 */
	private int totalSteps = 1;
	private int step = 0;

	private List<ProgressText> progressTexts = new ArrayList<>();

	private static final int TOTAL_CIRCLES = 4;
	private static final double CIRCLES_SECTOR = Math.PI / 3;
	private static final double RPS = 0.5;

	private Timer rotateTimer;
	double rotationAngle = 0;

	public ProgressWindow() {
		setUndecorated(true);
		((JPanel)getContentPane()).setBackground(Color.black);
		setLayout(new ProgressLayout());

		// One status line per processor but one, with at least one line; 8 processors give 7
		// lines. Only the first starts with text, and its module stays null, so the first module
		// to report takes it over.
		for (int i = 0; i < Math.max(1, Runtime.getRuntime().availableProcessors() - 1); i++) {
			ProgressText txt = new ProgressText();
			JLabel labelText = new JLabel(i == 0 ? "Загрузка" : "");
			txt.label = labelText;
			progressTexts.add(txt);

			labelText.setForeground(Color.WHITE);
			labelText.setBackground(Color.black);
			labelText.setOpaque(true);
			labelText.setHorizontalAlignment(SwingConstants.CENTER);
			labelText.setFont(new Font("Dialog", Font.BOLD, 22));
			add(labelText);
		}

		BufferedImage circle;
		BufferedImage logoImage;
		try (InputStream circleStream = getClass().getResourceAsStream("/circle.png");
				InputStream logoStream = getClass().getResourceAsStream("/logo.png")) {
			circle = ImageIO.read(circleStream);
			logoImage = ImageIO.read(logoStream);
		} catch (IOException e) {
			// Both images are needed to build Progress, so a failed read stops construction.
			throw new UiSchemeErrorException("No circle image");
		}

		progress = new Progress(logoImage, circle, Color.black, true);

		add(progress);
	}

	public void hideProgress() {
		setVisible(false);
		rotateTimer.stop();
		removeAll();
	}

	@Override
	public void preStartModule() {
		// The delay is 1000 / refreshRate ms in integer division, so 60 gives 16 ms, about 62
		// ticks a second.
		rotateTimer = new Timer(1000 / Main.refreshRate, this);
	}

	public void finish() {
		step = totalSteps;
		rotateTimer.stop();
		// With the circles gone and percentage 1, the logo is drawn in full colour and alone.
		progress.circleImages = null;
		progress.setPercentage(1);
		progress.repaint();
	}

	@Override
	public void startModule() throws ConfigurationException {
		// Setting debug.nosplash to true leaves the window hidden and the timer stopped.
		if (Boolean.parseBoolean(System.getProperty("debug.nosplash", "false"))) {
			return;
		}

		rotationAngle = 0;
		setBounds(Main.displayRect);
		setVisible(true);
		rotateTimer.start();
	}

	@Override
	public void stopModule() {
		hideProgress();
	}

	public void addSteps(int n) {
		totalSteps += n;
	}

	public void setProgressText(AppModule module, String text) {
		ProgressText txt = null;
		// First looks for the slot this module already owns, compared by identity.
		for (ProgressText t : progressTexts) {
			if (t.module == module) {
				txt = t;
				break;
			}
		}

		// If the module owns no slot, it takes the first free one; the labelled break leaves the
		// if-block once a slot is claimed. When all slots are taken, the text is dropped.
		find_text:
		if (txt == null) {
			for (ProgressText t : progressTexts) {
				if (t.module == null) {
					t.module = module;
					txt = t;
					break find_text;
				}
			}
		}

		if (txt == null) {
			return;
		}

		// Null text clears the line and frees the slot for another module.
		if (text == null) {
			txt.label.setText("");
			txt.module = null;
		} else {
			txt.label.setText(text);
		}
		txt.label.repaint();
	}

	public void stepIt() {
		step++;
		progress.setPercentage((double) step / totalSteps);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each tick turns the ring by π/refreshRate, about half a turn per second, in the
		// counter-clockwise direction, so circle 0, the brightest, leads and the dimmer ones
		// trail. The loop keeps the angle between 0 and 2π.
		rotationAngle -= Math.PI / Main.refreshRate;
		while (rotationAngle < 0) {
			rotationAngle += Math.PI * 2;
		}
		progress.rotate(rotationAngle);
	}
}
