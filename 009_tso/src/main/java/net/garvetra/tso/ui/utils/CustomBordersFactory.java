/*
 * Builds Swing Border objects that paint decoration over a component instead of reserving space
 * around it: fills, lines, corner shapes, a progress track and drop shadows. Each border class or
 * anonymous border written here returns empty insets and reports itself non-opaque. The static
 * initializer creates shared instances and registers them under string ids in the borders map,
 * which createBorder reads, falling back to roundBorder for an unknown id. Mutable state is
 * shared: currentPanelColor drives a colour rotation, and a ColoredBorder's colour can be changed
 * after it is installed, as setTabbedBorder does on focus changes.
 */
package net.garvetra.tso.ui.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;

import org.jdesktop.swingx.border.DropShadowBorder;

public abstract class CustomBordersFactory {
	/**
	 * Palette shared by the borders below and by outside callers; Color.decode parses each hex
	 * string once, when the class is loaded.
	 */
	public final static Color GRAY =  Color.decode("#f6f6f6");
	public final static Color DARK_GRAY = Color.decode("#6B7783");
	public final static Color SMOG_GRAY =  Color.decode("#EEF0F1");
	public final static Color SMOG_BLUE_GRAY =  Color.decode("#CEDBE5");
	final static Color RED =  Color.decode("#EC5568");
	final static Color BLUE =  Color.decode("#5EA1E5");
	final static Color SALAD_GREEN =  Color.decode("#46B958");
	public final static Color GREEN_RETURN_BACK = Color.decode("#48CCA5");
	final static Color WHITE = Color.white;
	final static Color CORALL_GREEN = Color.decode("#2BCCC4");
	public final static Color MAIN_BACKGROUND_GRAY = Color.decode("#ECF1F5");
	public final static Color PANEL_FREE_COST = Color.decode("#487DCC");
	public final static Color PANEL_PROMO = Color.decode("#6A48CC");
	/**
	 * Returned by getBorderInsets of nearly every border here, so components keep their full area
	 * for content. Insets has public mutable fields, so a caller that edits this object changes
	 * the insets of every border that returns it.
	 */
	public static final Insets zeroInsets = new Insets(0, 0, 0, 0);
	public static final Color PANEL_DARK_BLUE = Color.decode("#485DCC");
	public static final Color PANEL_BLUE = Color.decode("#48A4CC");
	public static final Color PANEL_PURPLE = Color.decode("#A454AB");
	/**
	 * Index of the next colour handed out by createNextColorPanelBackground; it is static, so the
	 * rotation is shared by all callers and only that method resets it.
	 */
	static int currentPanelColor = 0;
	/**
	 * Border instances keyed by the ids accepted by createBorder, filled once in the static
	 * initializer; a component that receives a border from here shares the very object with every
	 * other user of the same id.
	 */
	static Map<String, Border> borders;


	/**
	 * Fills the whole component with white as a rounded rectangle whose corner arcs are half the
	 * height, so height 40 gives arcs of 20; the x and y arguments are not used, so painting
	 * starts at the component origin.
	 */
	static Border whiteRoundBorder = new Border() {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.white);
			g2d.fillRoundRect(0, 0, width, height, height / 2, height / 2);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	};
	static Border grayTopBorder, greenTopBorder, grayBottomBorder, fillBlueRoundBorder, fillRedRoundBorder, fillWhiteRoundBorder;
	static Border lightGrayBottomBorder;
	static Border abandonedCartItemBorder;
	/**
	 * Paints a one-pixel SMOG_GRAY line down the left edge over the full height.
	 */
	static Border leftSideFrame = new Border() {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(CustomBordersFactory.SMOG_GRAY);
			g2d.fillRect(0, 0, 1, height);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	};


	static {
		// This block runs after the field initializers declared above it, so whiteRoundBorder and
		// leftSideFrame already exist here, while redRoundBorder and roundBorder, declared further
		// down, are still null while it runs. The block refers only to members that are ready, and
		// each create method it calls returns a field assigned earlier in this same block.
		grayTopBorder = new TopLineColorBorder(DARK_GRAY, 2);
		greenTopBorder = new TopLineColorBorder(CORALL_GREEN, 3);
		grayBottomBorder = new BottomLineColorBorder(DARK_GRAY, 2);
		lightGrayBottomBorder = new BottomLineColorBorder(SMOG_GRAY, 2);
		fillBlueRoundBorder = createFillBackground(BLUE, true);
		fillRedRoundBorder = createFillBackground(RED, true);
		fillWhiteRoundBorder = createFillBackground(WHITE, true, 20);

		abandonedCartItemBorder = new CartItemBorder();

		// Several ids map to objects also held in the fields above, for example whiteRound is
		// fillWhiteRoundBorder and topGrayLine is grayTopBorder, so setting the colour of a
		// ColoredBorder reached by either path changes it for both.
		borders = new HashMap<>();
		borders.put("lineCoralBorder", new LineColorBorder(CORALL_GREEN));
		borders.put("lineGrayBorder", new LineColorBorder(SMOG_GRAY));
		borders.put("lineGreenBorder", new LineColorBorder(GREEN_RETURN_BACK));
		borders.put("topGrayLine", createGrayTopBorder());
		borders.put("topLightGrayLine", new TopLineColorBorder(GRAY, 2));
		borders.put("bottomLightGrayLine", createLightGrayBottomBorder());
		borders.put("bottomDarkGrayLine", new BottomLineColorBorder(SMOG_BLUE_GRAY, 1));
		borders.put("bottomGreenLine1", new BottomLineColorBorder(GREEN_RETURN_BACK, 1));
		borders.put("bottomGreenLine", new BottomLineColorBorder(GREEN_RETURN_BACK, 2));
		// A 70-pixel band filled from height - 70, so on a component shorter than 70 pixels the
		// fill covers the whole height.
		borders.put("bottomWhiteLine", new BottomLineColorBorder(Color.white, 70));
		borders.put("leftSideFrame", leftSideFrame);
		borders.put("greenBreadCrumbButtonBorder", new GreenBreadCrumbButtonBorder());
		borders.put("whiteBreadCrumbButtonBorder", new WhiteBreadCrumbButtonBorder());
		borders.put("greenBackButton", new GreenBackButtonBorder());
		borders.put("redRound", createFillRedRoundBorder());
		borders.put("blueRound", createFillBlueRoundBorder());
		borders.put("greenRound", createFillBackground(Color.decode("#5CBC4D"), true, 15));
		borders.put("whiteRound", fillWhiteRoundBorder);
		borders.put("roundBlackBorder", createFillBlackRoundBorder());
		borders.put("redCircleBorder", createFillCircleBorder(Color.red));
		// Outline-only rounded rectangles: a null line keeps the Graphics' current stroke, while 5
		// and 3 set explicit stroke widths drawn with a 3-pixel inset.
		borders.put("roundGreenBorder", getRoundBorderEmpty(Color.decode("#5CBC4D"), 55, null));
		borders.put("roundGreenBorderBold", getRoundBorderEmpty(Color.decode("#5CBC4D"), 45, 5));
		borders.put("roundGreenBorderBold3", getRoundBorderEmpty(Color.decode("#5CBC4D"), 45, 3));

		borders.put("roundedBorder", getRoundBorderEmpty());
		borders.put("grayGradientBottom", createGradientBottom());
		borders.put("greenStripedRectangle", createGreenStripedRectangle());
		// Both ids use the four-sided shadow overload, which takes only the radius from its
		// arguments, so these two entries paint the same way.
		borders.put("toggleWhiteWithShadow", createRoundBorder(Color.decode("#F2F2F2"), 15, 1));
		borders.put("btnWhiteWithShadow", createRoundBorder(Color.decode("#F2F2F2"), 15, 1));
		borders.put("topShadowBorder", createTopShadowBorder(Color.decode("#F2F2F2"), 15, 1));
		borders.put("panelRoundWhite", new ColoredBorder(WHITE, true, 20));
		borders.put("whiteSides", createWhiteWideSideBorder());
		borders.put("receiptPanel", createReceiptPanelBoder());
	}

	/**
	 * Paints a band across the top: two 20-pixel circles centred at (15, 15) and (width - 15, 15),
	 * joined by a rectangle whose ends pass through those centres and which runs from y 5 to 30.
	 * The band therefore has rounded ends at the top and reaches 5 pixels below the circles.
	 */
	private static Border createReceiptPanelBoder() {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(Color.decode("#b9c5ce"));
				g2d.fillOval(5, 5, 20, 20);
				g2d.fillOval(width - 25, 5, 20, 20);
				g2d.fillRect(15, 5, width - 30, 25);
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}
		};
	}

	/**
	 * The side width is taken once, from the display width in UiResources when the class is
	 * initialised, not from the component; a display width of 1000 gives white strips 90 pixels
	 * wide. Inside paintBorder the width parameter shadows this local, so there width is the
	 * component width.
	 */
	private static Border createWhiteWideSideBorder() {
		UiResources uiResources = UiResources.getInstance();
		int width = uiResources.displayWidth;
		double sideWith = width * 0.09;
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(WHITE);
				g2d.fillRect(0, 0, (int) sideWith, height);
				g2d.fillRect(width - (int) sideWith, 0, width, height);
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}
		};
	}

	/**
	 * Creates separating gray line on the top
	 * @return
	 */
	public static Border createGrayTopBorder() {
		// Returns the shared instance built in the static initializer rather than a new border, as
		// do the other create methods here that simply return a field.
		return grayTopBorder;
	}

	private static Border createFillBlueRoundBorder() {
		return fillBlueRoundBorder;
	}

	private static Border createFillRedRoundBorder() {
		return fillRedRoundBorder;
	}

	/**
	 * Builds a new black ColoredBorder with the default radius of 10 on each call.
	 */
	private static Border createFillBlackRoundBorder() {
		return createFillBackground(Color.BLACK, true);
	}

	/**
	 * Creates separating corall green line on the top
	 * @return
	 */
	public static Border createGreenTopBorder() {
		return greenTopBorder;
	}

	/**
	 * Creates separating gray line on the bottom
	 * @return
	 */
	public static Border createGrayBottomBorder() {
		return grayBottomBorder;
	}

	public static Border createWhiteRoundBorder() {
		return whiteRoundBorder;
	}

	/**
	 * Creates gray gradient border on top and bottom
	 * @return
	 */
	public static Border createGrayTopBottomBorder() {
		return abandonedCartItemBorder;
	}

	public static Border createLightGrayBottomBorder() {
		return lightGrayBottomBorder;
	}

	/**
	 * Looks up a shared border by id. An unknown or null id yields roundBorder, an oval outline in
	 * the Graphics' current colour, rather than null.
	 */
	public static Border createBorder(String borderId) {
		return borders.getOrDefault(borderId, roundBorder);
	}


	/**
	 * Delegates to Swing's BorderFactory; unlike the borders defined here, the resulting line
	 * border has insets equal to size on every side.
	 */
	public static Border createLineBorder(Color color, int size) {
		return BorderFactory.createLineBorder(color, size);
	}

	/**
	 * Fills an oval covering the whole component in the given colour, so a square component shows
	 * a circle.
	 */
	private static Border createFillCircleBorder(final Color color) {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(color);
				g2d.fillOval(0, 0, width, height);
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}
		};
	}

	/**
	 * Fills the bottom 40 pixels with a vertical gradient from white at height - 10 to GRAY at
	 * height. GradientPaint is acyclic, so the upper 30 pixels of the band are plain white. For
	 * height 100 the fill covers y 60 to 100: white down to 90, then blending to gray by 100.
	 */
	public static Border createGradientBottom() {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setPaint(new GradientPaint(0, height - 10, WHITE, 0, height, GRAY));
				g2d.fill(new RoundRectangle2D.Double(x, height - 40, width, 40, 0, 0));
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}
		};
	}

	/**
	 * Outline with radius 10 that uses the Graphics' current colour and current stroke.
	 */
	public static Border getRoundBorderEmpty() {
		return getRoundBorderEmpty(null, 10, null);
	}

	public static Border getRoundBorderEmpty(Color color, int _radius, Integer line) {
		return new Border() {
			private int radius = _radius;

			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if (color != null) {
					g2d.setColor(color);
				}
				if (line != null) {
					g2d.setStroke(new BasicStroke(line, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
					g2d.drawRoundRect(3, 3, width - 6, height - 6, radius, radius);
				} else {
					g2d.drawRoundRect(0, 0, width - 1, height - 1, radius, radius);
				}
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}
		};
	}

	/**
	 * Paints four L-shaped corner brackets, each arm 25 pixels long, with a 10-pixel round-capped
	 * stroke in the same green as greenRound; the rest of each side stays empty.
	 */
	public static Border createGreenStripedRectangle() {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(Color.decode("#5CBC4D"));
				g2d.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
				g2d.drawLine(0, 0, 25, 0);
				g2d.drawLine(0, 25, 0, 0);
				g2d.drawLine(width - 25, 0, width, 0);
				g2d.drawLine(width, 0, width, 25);
				// other side
				g2d.drawLine(0, height, 0, height - 25);
				g2d.drawLine(0, height, 25, height);
				g2d.drawLine(width - 25, height, width, height);
				g2d.drawLine(width, height - 25, width, height);
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}
		};
	}

	/**
	 * Rotates through dark blue, purple and blue, returning a new ColoredBorder on each call. The
	 * post-increment advances the counter even when no case matches: reading 3 leaves it at 4, so
	 * it is reset to 0 and the method calls itself once. That call returns dark blue and leaves
	 * the counter at 1, so the fourth call repeats the first colour.
	 */
	public static Border createNextColorPanelBackground() {
		switch (currentPanelColor++) {
		case 0:
			return createFillBackground(PANEL_DARK_BLUE, true);
		case 1:
			return createFillBackground(PANEL_PURPLE, true);
		case 2:
			return createFillBackground(PANEL_BLUE, true);
		}
		currentPanelColor = 0;
		return createNextColorPanelBackground();
	}

	/**
	 * Color.decode throws NumberFormatException for a string that is not an integer in a form
	 * Integer.decode accepts.
	 */
	public static ColoredBorder createColorPanelBackground(String colorCode) {
		return createFillBackground(Color.decode(colorCode), true);
	}

	public static ColoredBorder createFillBackground(Color color, boolean isRounded) {
		return new ColoredBorder(color, isRounded);
	}

	public static ColoredBorder createFillBackground(Color color, boolean isRounded, int radius) {
		return new ColoredBorder(color, isRounded, radius);
	}

	/**
	 * Fills a solid band of size pixels along the top edge across the full width.
	 */
	static class TopLineColorBorder implements Border {
		Color color;
		int size;

		public TopLineColorBorder(Color color, int size) {
			this.color = color;
			this.size = size;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(color);
			g2d.fillRect(0, 0, width, size);
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}
	}

	/**
	 * Draws a one-pixel outline; drawRect covers one pixel more than its width and height, so
	 * width - 1 by height - 1 keeps the right and bottom sides on the component's last pixels.
	 */
	static class LineColorBorder implements Border {
		Color color;

		public LineColorBorder(Color color) {
			this.color = color;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(color);
			g2d.drawRect(0, 0, width - 1, height - 1);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	}

	/**
	 * Fills a band of size pixels along the bottom edge; it starts at height - size so the band
	 * ends on the last row.
	 */
	static class BottomLineColorBorder implements Border {
		Color color;
		int size;

		public BottomLineColorBorder(Color color, int size) {
			this.color = color;
			this.size = size;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(color);
			g2d.fillRect(0, height - size, width, size);
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}
	}

	/**
	 * Draws a progress track with a start point and three marks, filled in green up to a position
	 * derived from either an amount or a percent.
	 */
	public static class RoadTapeBorder implements Border {
		/**
		 * Defaults only; the sole constructor replaces both. An amount above zero is used first,
		 * and percent is consulted only when amount is zero or less.
		 */
		long amount = 100;
		int percent = 5;
		static final int roundBigSize = 16;
		static final int roundSmallSize = 8;

		/**
		 * Both values are kept as given, so a border built with an amount and percent 0 draws
		 * from the amount.
		 */
		public RoadTapeBorder(int amount, int percent) {
			this.amount = amount;
			this.percent = percent;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The track runs from one eighth to seven eighths of the width at mid height, and the
			// marks sit at three, five and seven times start.x. Integer division comes first, so
			// width 404 gives start.x 50, end.x 350 and marks at 150, 250 and 350.
			Point start = new Point(width / 8, height / 2);
			Point end = new Point(width / 8 * 7, height / 2);

			// standard line
			g2d.setColor(SMOG_GRAY);
			g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
			g2d.drawLine(start.x, start.y, end.x, end.y);

			int scaleX = 0;
			// green line
			g2d.setColor(CORALL_GREEN);
			// Amounts 150, 300 and 500 map exactly onto the three marks; 500 and above fills to
			// end.x.
			if (amount > 0) {
				if (amount < 500) {
					switch ((int) amount) {
					case 150:
						scaleX = start.x * 3;
						break;
					case 300:
						scaleX = start.x * 5;
						break;
					case 500:
						scaleX = start.x * 7;
						break;
					default:
						// Interpolates between the mark positions. For example, with width 400 and
						// amount 200, 150 + 100 * 50 / 150 = 183, between the marks at 150 and 250.
						if (amount < 150) {
							scaleX = start.x + (int) (start.x * 2 * amount / 150.0);
						} else if (amount < 300) {
							scaleX = start.x * 3 + (int) (start.x * 2 * (amount - 150) / 150.0);
						} else {
							scaleX = start.x * 5 + (int) (start.x * 2 * (amount - 300) / 200.0);
						}
						break;
					}
				} else {
					scaleX = end.x;
				}
			} else if (percent > 0) {
				if(percent < 20) {
					switch (percent) {
					case 10:
						scaleX = start.x * 3;
						break;
					case 15:
						scaleX = start.x * 5;
						break;
					case 20:
						scaleX = start.x * 7;
						break;
					default:
						// A percent between the thresholds scales linearly from 0 to end.x rather
						// than between marks. With width 400, end.x is 350, so percent 5 gives
						// (int) (350 * 5 / 20.0) = 87 and percent 12 gives 210.
						scaleX = (int) (end.x * percent / 20.0);
						break;
					}
				}else {
					scaleX = end.x;
				}
			}
			// The green line never ends before start.x, so with a zero amount and percent it has
			// no length past the start point.
			g2d.drawLine(start.x, start.y, (scaleX > start.x) ? scaleX : start.x, end.y);

			// standard round points
			g2d.setColor(SMOG_GRAY);
			// All three marks are first drawn as small gray dots; the ones reached are painted
			// over below.
			g2d.fillOval(start.x * 3 - roundSmallSize / 2, start.y - roundSmallSize / 2, roundSmallSize, roundSmallSize);
			g2d.fillOval(start.x * 5 - roundSmallSize / 2, start.y - roundSmallSize / 2, roundSmallSize, roundSmallSize);
			g2d.fillOval(start.x * 7 - roundSmallSize / 2, start.y - roundSmallSize / 2, roundSmallSize, roundSmallSize);
			// green round points
			if ((amount >= 150 && amount < 300) || (percent >= 10 && percent < 15)) {
				fillPoint(start.x * 3 - roundBigSize / 2, start.y - roundBigSize / 2, start.x * 3 - roundSmallSize / 2,
						start.y - roundSmallSize / 2, g2d);

			}
			if ((amount >= 300 && amount < 500) || (percent >= 15 && percent < 20)) {
				fillPoint(start.x * 3 - roundBigSize / 2, start.y - roundBigSize / 2, start.x * 3 - roundSmallSize / 2,
						start.y - roundSmallSize / 2, g2d);
				fillPoint(start.x * 5 - roundBigSize / 2, start.y - roundBigSize / 2, start.x * 5 - roundSmallSize / 2,
						start.y - roundSmallSize / 2, g2d);
			}
			if ((amount >= 500) || (percent >= 20)) {
				fillPoint(start.x * 3 - roundBigSize / 2, start.y - roundBigSize / 2, start.x * 3 - roundSmallSize / 2,
						start.y - roundSmallSize / 2, g2d);
				fillPoint(start.x * 5 - roundBigSize / 2, start.y - roundBigSize / 2, start.x * 5 - roundSmallSize / 2,
						start.y - roundSmallSize / 2, g2d);
				fillPoint(start.x * 7 - roundBigSize / 2, start.y - roundBigSize / 2, start.x * 7 - roundSmallSize / 2,
						start.y - roundSmallSize / 2, g2d);
			}
			// The start point is always drawn as reached, whatever the amount or percent.
			fillPoint(start.x - roundBigSize / 2, start.y - roundBigSize / 2, start.x - roundSmallSize / 2, start.y - roundSmallSize / 2, g2d);

		}

		/**
		 * Draws a reached point as a big green dot with a small white dot on top. Callers pass
		 * each corner as the mark minus half of roundBigSize or roundSmallSize, so the dots are
		 * concentric; mark 150 gives 142 for the big dot and 146 for the small one.
		 */
		private void fillPoint(int xb, int yb, int xs, int ys, Graphics2D g2d) {
			g2d.setColor(CORALL_GREEN);
			g2d.fillOval(xb, yb, roundBigSize, roundBigSize);
			g2d.setColor(Color.WHITE);
			g2d.fillOval(xs, ys, roundSmallSize, roundSmallSize);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		/**
		 * After a setter only one of amount and percent is non-zero, because each setter clears
		 * the other. Whichever setter ran last decides what is drawn.
		 */
		public void setAmount(long amount) {
			this.amount = amount;
			percent = 0;
		}

		public void setPercent(int percent) {
			this.percent = percent;
			amount = 0;
		}
	}

	/**
	 * Returns the shared redRoundBorder, a filled red oval over the whole component.
	 */
	public static Border createRedRoundBorder() {
		return redRoundBorder;
	}

	static Border redRoundBorder = new Border() {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.RED);
			g2d.fillOval(0, 0, width, height);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	};
	/**
	 * Fallback of createBorder: an oval outline in whatever colour and stroke the Graphics already
	 * holds.
	 */
	static Border roundBorder = new Border() {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.drawOval(0, 0, width, height);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	};

	/**
	 * Acts as a background fill: it paints the whole component area, rounded with radius or
	 * square, and its colour can be changed after the border is installed.
	 */
	public static class ColoredBorder implements Border {
		private Color color;
		private boolean isRounded;
		/**
		 * Kept unless the three-argument constructor replaces it.
		 */
		private int radius = 10;

		public ColoredBorder(Color color, boolean isRounded) {
			setColor(color);
			this.isRounded = isRounded;
		}

		public ColoredBorder(Color color, boolean isRounded, int radius) {
			this(color, isRounded);
			this.radius = radius;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color oldColor = g2d.getColor();

			// A disabled component gets the same colour with alpha 82 out of 255, so it shows
			// faded.
			if (c.isEnabled()) {
				g2d.setColor(color);
			} else {
				g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 82));
			}
			if (isRounded) {
				g2d.fillRoundRect(0, 0, width, height, radius, radius);
			} else {
				g2d.fillRect(0, 0, width, height);
			}
			// The previous Graphics colour is restored so that painting after the border is not
			// tinted by this fill.
			g2d.setColor(oldColor);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

	}


	/**
	 * Draws an ellipse outline whose colour follows the selection state of inner, read on every
	 * paint. inner must be a UiLabel set before painting, because paintBorder casts it and calls
	 * isSelected; GreenRoundBorderButton goes through the no-argument constructor and sets inner
	 * itself.
	 */
	public static class GreenRoundBorder implements Border {
		protected Color colorActive = Color.green;
		protected Color colorDisabled = Color.green.darker();
		protected JComponent inner;

		public GreenRoundBorder() {
		}

		public GreenRoundBorder(UiLabel inner) {
			this.inner = inner;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2d.setColor(((UiLabel) inner).isSelected() ? colorActive : colorDisabled);
			g2d.setStroke(new BasicStroke(3f));
			g2d.draw(new Ellipse2D.Double(x + 1, y + 1, width - 4, height - 4));
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

	}

	/**
	 * Fills the whole component as a rounded rectangle with radius 10 instead of drawing an
	 * outline; the active colour is decoded from the given string and the inactive one is its
	 * darker shade.
	 */
	public static class GreenRoundBorderButton extends GreenRoundBorder {
		public GreenRoundBorderButton(UiLabel uiLabel, String color) {
			this.inner = uiLabel;
			colorActive = Color.decode(color);
			colorDisabled = colorActive.darker();
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(((UiLabel) inner).isSelected() ? colorActive : colorDisabled);
			g2d.fillRoundRect(0, 0, width, height, 10, 10);
		}
	}

	/**
	 * Cuts the component into an arrow shape by painting white over three areas. A triangle 17
	 * pixels deep notches the left side to its middle, and two triangles trim the right corners,
	 * so the right edge comes to a point at half height.
	 */
	public static class GreenBreadCrumbButtonBorder implements Border {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.white);
			g2d.fillPolygon(new int[] { 0, 17, 0 }, new int[] { 0, height / 2, height }, 3);
			g2d.fillPolygon(new int[] { width - 17, width, width }, new int[] { 0, 0, height / 2 }, 3);
			g2d.fillPolygon(new int[] { width - 17, width, width }, new int[] { height, height / 2, height }, 3);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	}

	/**
	 * Draws only a two-pixel SMOG_GRAY chevron at the left, from the top-left corner to (17,
	 * height / 2) and back to the bottom-left, the same 17-pixel depth as the notch of
	 * GreenBreadCrumbButtonBorder.
	 */
	public static class WhiteBreadCrumbButtonBorder implements Border {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(SMOG_GRAY);
			g2d.setStroke(new BasicStroke(2));
			g2d.drawLine(0, 0, 17, height / 2);
			g2d.drawLine(17, height / 2, 0, height);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	}

	/**
	 * Fades 10 pixels from GRAY to white at the top and from white to GRAY at the bottom, then
	 * paints a 3-pixel CORALL_GREEN bar down the left edge; the bar is drawn last, so it covers
	 * the gradients.
	 */
	public static class CartItemBorder implements Border {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setPaint(new GradientPaint(0, 0, GRAY, 0, 10, WHITE));
			g2d.fill(new RoundRectangle2D.Double(x, y, width, 10, 0, 0));
			g2d.setPaint(new GradientPaint(0, height - 10, WHITE, 0, height, GRAY));
			g2d.fill(new RoundRectangle2D.Double(x, height - 10, width, 10, 0, 0));
			g2d.setColor(CORALL_GREEN);
			g2d.fillRect(0, 0, 3, height);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	}

	/**
	 * Paints a green arrow tip at the left with a white arrow inside it, then gray triangles in
	 * the upper and lower left corners that cover exactly the area outside the tip. The tip runs
	 * from a 1-pixel strip at x 17 to 18 out to (0, height / 2). The white arrow uses fixed
	 * coordinates, pointing at x 15 with its centre line at y 20, so it sits at mid height only
	 * when height is 40.
	 */
	public static class GreenBackButtonBorder implements Border {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(GREEN_RETURN_BACK);
			g2d.fillPolygon(new int[] { 17, 18, 18, 17, 0 }, new int[] { 0, 0, height, height, height / 2 }, 5);
			g2d.setColor(WHITE);
			g2d.setStroke(new BasicStroke(3));
			g2d.drawLine(15, 20, 25, 10);
			g2d.drawLine(15, 20, 25, 30);
			g2d.drawLine(15, 20, 35, 20);
			g2d.setColor(SMOG_GRAY);
			g2d.fillPolygon(new int[] { 0, 17, 0 }, new int[] { 0, 0, height / 2 }, 3);
			g2d.fillPolygon(new int[] { 0, 17, 0 }, new int[] { height, height, height / 2 }, 3);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}
	}

	/**
	 * Decodes the hex string and returns a new filled, rounded ColoredBorder with the given
	 * radius; Color.decode throws NumberFormatException on a string it cannot parse.
	 */
	public static Border createRoundBorder(String buttonColor, int radius) {
		return createFillBackground(Color.decode(buttonColor), true, radius);
	}

	/**
	 * Draws a white rounded outline with corner radius 10, using the public stroke width on each
	 * paint.
	 */
	public static class WhiteBorder implements Border {
		public float stroke = 1.0f;

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.white);
			g2d.setBackground(Color.WHITE);
			g2d.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
			g2d.drawRoundRect(0, 0, width, height, 10, 10);
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return zeroInsets;
		}

		/**
		 * Stores the width used on the next paint; exactly 20 is stored as 0, which BasicStroke
		 * treats as the thinnest line the device can draw.
		 */
		public void setStroke(float stroke) {
			this.stroke = stroke;
			if (this.stroke == 20f)
				this.stroke = 0;
		}
	}

	/**
	 * Top-only SwingX shadow in the given colour, with shadow size 7, opacity 0.5 and radius as
	 * the corner size; the stroke argument is not read.
	 */
	public static Border createTopShadowBorder(Color color, int radius, int stroke) {
		return new DropShadowBorder(color, 7, 0.5f, radius, true, false, false, false);
	}

	/**
	 * Four-sided shadow with a fixed colour decoded from #D8D8D8, size 7 and opacity 0.5; only
	 * radius is taken from the arguments.
	 */
	public static Border createRoundBorder(Color color, int radius, int stroke) {
		return new DropShadowBorder(Color.decode("#D8D8D8"), 7, 0.5f, radius, true, true, true, true);
	}

	/**
	 * Four-sided shadow with caller-chosen colour and shadow size; stroke is not read.
	 */
	public static Border createRoundBorder(Color color, int radius, int stroke, int size) {
		return new DropShadowBorder(color, size, 0.5f, radius, true, true, true, true);
	}

	/**
	 * Lets the caller choose which sides get a shadow, passed in DropShadowBorder's order of top,
	 * left, bottom, right.
	 */
	public static Border createRoundBorder(Color color, int radius, int stroke, int size, boolean top, boolean left, boolean bottom, boolean right) {
		return new DropShadowBorder(color, size, 0.5f, radius, top, left, bottom, right);
	}

	/**
	 * Installs a new per-panel ColoredBorder with radius 25 and darkens it while the panel reports
	 * focus. The base colour is captured once, so each focus change starts from the original and
	 * repeated focus never darkens further. The border reads its colour on each paint, so the
	 * change appears the next time the panel is painted.
	 */
	public static void setTabbedBorder(Color borderColor, final TsoPanel panelFor) {
		final ColoredBorder currentBorder = CustomBordersFactory.createFillBackground(borderColor, true, 25);
		final Color defaultFreePriceColor = currentBorder.getColor();
		panelFor.setBorder(currentBorder);
		// Only changes to the property named focused reach this listener; the state itself is read
		// back from the panel with isFocused.
		panelFor.addPropertyChangeListener("focused", e -> {
			if (panelFor.isFocused()) {
				currentBorder.setColor(defaultFreePriceColor.darker());
			} else {
				currentBorder.setColor(defaultFreePriceColor);
			}
		});
	}

	/**
	 * Paints 7-pixel light gray triangles into the top-left and bottom-left corners.
	 */
	public static Border getPanelInnerNotSelectedBorder() {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(Color.decode("#EDEDED"));
				g2d.fillPolygon(new int[] { 0, 7, 0 }, new int[] { 0, 0, 7 }, 3);
				g2d.fillPolygon(new int[] { 0, 7, 0 }, new int[] { height, height, height - 7 }, 3);
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}
		};
	}

	/**
	 * Adds a 12-pixel green check mark at the top right, from (width - 30, 10) down to (width -
	 * 20, 20) and up to the corner, along with the same corner triangles as the not-selected
	 * border.
	 */
	public static Border getPanelInnerSelectedBorder() {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(Color.decode("#5CBC4D"));
				g2d.setStroke(new BasicStroke(12, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
				g2d.drawLine(width - 30, 10, width - 20, 20);
				g2d.drawLine(width - 20, 20, width, 0);
				g2d.setColor(Color.decode("#EDEDED"));
				g2d.fillPolygon(new int[] { 0, 7, 0 }, new int[] { 0, 0, 7 }, 3);
				g2d.fillPolygon(new int[] { 0, 7, 0 }, new int[] { height, height, height - 7 }, 3);
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}
		};
	}

	/**
	 * Draws only the long stroke of that check mark, from (width - 20, 20) to the top-right
	 * corner, with no corner triangles.
	 */
	public static Border getPanelSelectedBorder() {
		return new Border() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(Color.decode("#5CBC4D"));
				g2d.setStroke(new BasicStroke(12, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
				g2d.drawLine(width - 20, 20, width, 0);
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return zeroInsets;
			}
		};
	}
}
