/*
 * Static helpers for the Swing UI: barcode text conversion, text wrapping and aligned drawing with
 * optional shadow and underline, nine-patch image detection and drawing, image scaling, recoloring
 * and stacking, short date conversion, wiring one listener through nested panels, and a tap
 * counter that opens a service menu. wrapText returns newline-separated text of the form that
 * calcTextRect and drawText split on. getImageMargins reads black marker runs in an image's left
 * column and top row for drawNinePatchImage, while getContentInsets reads the right column and
 * bottom row. The service-menu tap state is held in static fields shared by every entry point.
 */
package net.garvetra.tso.ui.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;

public class UiUtils {
  private final static float IMGRESIZE_SHARP_RATIO = -0.01F;
  private final static float IMGRESIZE_SHARP_CENTER_RATIO = 1.1f;
  /**
   * Largest factor by which resizeImage changes the size in a single pass; bigger changes are
   * split into several passes.
   */
  public final static double IMGRESIZE_MAX_STEP_SCALE = 1.4;

  public static void main(String... args) {
    // Runs the conversion on a fixed sample string that contains '@' characters.
    checkRussianQRText(new StringBuilder("{@type@:@client@,@token@:@TOKEN_PLACEHOLDER@}"));
  }

  /**
   * Paired with the next table by position: a character found in the second string is replaced by
   * the character at the same index in this one.
   */
  private final static String LATIN_SYMBOLS = "`~!@#$%^&qwertyuiop[]asdfghjkl;'zxcvbnm,./QWERTYUIOP{}ASDFGHJKL:\"|ZXCVBNM<>?1234567890_-*+= ";
  private final static String CYTILIC_SYMBOLS = "ёЁ!\"№;%:?йцукенгшщзхъфывапролджэячсмитьбю.ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭ/ЯЧСМИТЬБЮ,1234567890_-*+= ";

  /**
   * Works in place: the builder's content is read, cleared and rewritten. Every '@' is removed
   * first. Only if the text holds at least one Cyrillic character is each character looked up in
   * the table; since indexOf returns the first match, a character that appears twice maps by its
   * first position.
   */
  public static void checkRussianQRText(StringBuilder barcode) {
    String bar = barcode.toString().replace("@","");
    barcode.delete(0, barcode.length());

    if (Pattern.matches(".*\\p{InCyrillic}.*", bar)) {
      try {
        bar.chars().forEach(ch->{
          // заменяем на латинские
          if (CYTILIC_SYMBOLS.indexOf(ch)>=0)
            barcode.append(LATIN_SYMBOLS.charAt(CYTILIC_SYMBOLS.indexOf(ch)));
          else
            barcode.append((char)ch);
        });
      } catch (Exception e) {
        // On any failure during mapping, the partly written builder is dropped and the text with
        // '@' removed is written back instead.
        Main.logger.error("Error while parsing "+barcode);
        barcode.delete(0, barcode.length());
        barcode.append(bar.replace("@", ""));
      }
    } else barcode.append(bar.replace("@", ""));

    Main.logger.debug("Result for russian barcode "+barcode);
  }

  // проверка QR кода на формат datamatrix
  public static boolean isDataMatrixMarker(String barcode) {
    // Requires more than 10 characters, "01" as the first two, and the literal five-character text
    // "<GS>" somewhere in the string.
    return barcode.length() > 10 && barcode.charAt(0) == '0' && barcode.charAt(1) == '1' && barcode.toString().contains("<GS>");
  }

  /**
   * Splits text on '\n' and breaks each line that is at least as wide as textRect at the
   * delimiters below, carrying the rest over as the next line. With maxLines > 0, once that many
   * lines are produced, any pending remnant is joined onto the last line, so that line may still
   * be too wide. Null text gives null.
   */
  public static String wrapText(Graphics g, FontMetrics fm, String text, Rectangle textRect, int maxLines) {
    if (text == null) return null;
    StringBuilder result = new StringBuilder();
    StringTokenizer tokenizer = new StringTokenizer(text, "\n");
    int nLine = 0;
    String lineRemnant = null;
    while (lineRemnant != null || tokenizer.hasMoreTokens()) {
      if (maxLines > 0 && nLine >= maxLines) { // достигли предела вывода
        if (lineRemnant == null) break;
        // Removes the '\n' ending the last kept line so the remnant continues on that same line.
        result.setLength(result.length()-1);
        result.append(lineRemnant);
        result.append("\n");
        break;
      }
      String line = lineRemnant == null ? tokenizer.nextToken() : lineRemnant;
      Rectangle r = fm.getStringBounds(line, g).getBounds();
      if (r.width >= textRect.width) { // надо уместить текст
        // вычисляем примерно какую часть строки можно втулить
        String delims = " ,.?!:;-";
        // Delimiters are returned as tokens, so a pending word is a delimiter plus the text that
        // follows it, e.g. " world", and its width is measured as a whole.
        StringTokenizer wrapsTokenizer = new StringTokenizer(line, delims, true);
        int w = 0;
        StringBuilder fitLine = new StringBuilder();
        StringBuilder word = new StringBuilder();
        while (wrapsTokenizer.hasMoreTokens()) {
          String token = wrapsTokenizer.nextToken();
          if (token.length() > 1 || delims.indexOf(token.charAt(0)) == -1) {
            // The pending word is only measured and committed when the next non-delimiter token
            // starts; the first check measures an empty word, so it always passes with width 0.
            r = fm.getStringBounds(word.toString(), g).getBounds();
            if (r.width + w > textRect.width) break;
            w += r.width;
            fitLine.append(word);
            word.setLength(0);
          }
          word.append(token);
        }
        // If not even the first word fits, it is taken anyway so the line still loses some text
        // and the loop moves on.
        if (w == 0) fitLine.append(word);
        result.append(fitLine);
        // The remnant starts exactly after the committed characters, so its leading delimiter
        // stays on the next line.
        lineRemnant = line.substring(fitLine.length());
        result.append('\n');
      } else {
        result.append(line);
        result.append('\n');
        lineRemnant = null;
      }
      nLine++;
    }
    if (result.length() > 0)
      result.setLength(result.length() - 1);
    return result.toString();
  }

  /**
   * Draws newline-separated text inside textRect using the face's font. With a shadow, two passes
   * run: the first in the shadow color with textRect shifted by the shadow offset, the second in
   * the face color at the original position. Lines that would cross the bottom edge are dropped;
   * lines wider than the rect lose characters from the end and get "...". textRect is changed
   * during the shadow pass and restored afterwards, and the caller's color is restored at the end.
   */
  public static void drawText(Graphics2D g2, XmlFontFace face, String text, UiVerticalAlign verticalAlignment, UiHorizontalAlign horizontalAligment, Rectangle textRect) {
    if (text == null || text.length() == 0) return;

    g2.setFont(face.getFont());

    FontMetrics fm = g2.getFontMetrics();

    boolean drawShadow = face.getShadow() !=null;
    int nSteps = drawShadow ? 2 : 1;
    Color oldColor = g2.getColor();
    for (int i = 0; i < nSteps; i++) {
      Color color;
      if (drawShadow) {
        color = face.getShadow().getColor();
        textRect.x += face.getShadow().getOfsX();
        textRect.y += face.getShadow().getOfsY();
      } else color = face.getColor();

      StringTokenizer tokenizer = new StringTokenizer(text, "\n");

      // The block height is used for vertical alignment; offsets are clamped at 0, so text taller
      // than the rect starts at the top.
      Rectangle r = calcTextRect(g2, fm, text);
      int y = textRect.y;
      if (verticalAlignment == UiVerticalAlign.center) {
        y += Math.max(0, (textRect.height - r.height) / 2);
      } else if (verticalAlignment == UiVerticalAlign.bottom) {
        y += Math.max(0, textRect.height - r.height);
      }

      String suffix = "";
      while (tokenizer.hasMoreTokens()) {
        String line = tokenizer.nextToken();
        suffix = "";
        Rectangle bounds = fm.getStringBounds(line, g2).getBounds();
        if (y + bounds.height > (textRect.y + textRect.height)) break;

        // уместим данные
        while (bounds.width > textRect.width && line.length() > 1) {
          line = line.substring(0, line.length() - 1);
          suffix = "...";
          bounds = fm.getStringBounds(line + suffix, g2).getBounds();
        }

        // bounds.width here already includes the "..." suffix when one was added.
        bounds.setLocation(textRect.x + alignObjectHoriz(textRect.width, bounds.width, horizontalAligment), y);

        g2.setColor(color);
        g2.drawString(suffix.isEmpty() ? line : line + suffix, bounds.x, y+fm.getAscent());
        if (face.getUnderline() != null) {
          g2.setColor(face.getUnderline().getColor());
          int lw = face.getUnderline().getWidth();
          g2.setStroke(new BasicStroke(lw));
          // The underline sits at the bottom of the line's ascent plus descent, moved up by the
          // stroke width and down by the face's own descent value.
          int ly = bounds.y + fm.getAscent() + fm.getDescent() - lw + face.getUnderline().getDescent();
          g2.drawLine(bounds.x, ly, bounds.x + bounds.width - 1, ly);
        }

        y += fm.getHeight();
      }

      if (drawShadow) {
        textRect.x -= face.getShadow().getOfsX();
        textRect.y -= face.getShadow().getOfsY();
        drawShadow = false;
      }
    }
    g2.setColor(oldColor);
  }

  /**
   * Returns the x offset of an object inside an area, e.g. area 100 and object 40 give 0 for left,
   * 60 for right and 30 for center; the result is negative when the object is wider than the area.
   */
  public static int alignObjectHoriz(int areaWidth, int objWidth, UiHorizontalAlign align) {
    switch (align) {
      case left:
        return 0;
      case right:
        return areaWidth - objWidth;
      case center:
        return (areaWidth - objWidth) / 2;
    }
    return 0;
  }
  /**
   * Vertical counterpart of alignObjectHoriz, e.g. area 50 and object 20 give 0, 30 or 15 for top,
   * bottom and center.
   */
  public static int alignObjectVert(int areaHeight, int objHeight, UiVerticalAlign align) {
    switch (align) {
      case top:
        return 0;
      case bottom:
        return areaHeight - objHeight;
      case center:
        return (areaHeight - objHeight) / 2;
    }
    return 0;
  }

  /**
   * Scales the icon only when it is too big in one direction and has room in the other; otherwise
   * it is drawn at its own size, even if it overflows both ways. Example: icon 40x40 in a 100x20
   * rect gives ratiox 2.5 and ratioy 0.5, so it is drawn at 20x20 and then aligned.
   */
  public static void drawIcon(Graphics2D g2, BufferedImage icon, UiVerticalAlign vAlign, UiHorizontalAlign hAlign, Rectangle rect) {
    int w = icon.getWidth(), h = icon.getHeight();
    double ratiox = (double) rect.width / icon.getWidth();
    double ratioy = (double) rect.height / icon.getHeight();
    double ratio = 1;
    if (ratiox > 1 && ratioy < 1) ratio = ratioy;
    else if (ratiox < 1 && ratioy > 1) ratio = ratiox;
    else ratio = 1;
    w = (int) Math.round(w * ratio);
    h = (int) Math.round(h * ratio);
    int x = alignObjectHoriz(rect.width, w, hAlign)+rect.x;
    int y = alignObjectVert(rect.height, h, vAlign)+rect.y;

    g2.drawImage(icon, x, y, x+w, y+h, 0, 0, icon.getWidth(), icon.getHeight(), null);
  }

  /**
   * Width is the widest line; height adds the full font line height for every line but the last,
   * which adds only its own string bounds height.
   */
  public static Rectangle calcTextRect(Graphics g, FontMetrics fm, String text) {
    if (text.isEmpty()) return new Rectangle();
    Rectangle result = new Rectangle();
    StringTokenizer tokenizer = new StringTokenizer(text, "\n");
    while (tokenizer.hasMoreTokens()) {
      String line = tokenizer.nextToken();
      Rectangle r = fm.getStringBounds(line, g).getBounds();
      if (r.width > result.width) result.width = r.width;
      result.height += (tokenizer.hasMoreTokens() ? fm.getHeight() : r.getHeight());
    }
    return result;
  }

  /**
   * Takes the largest inset on each side across all non-null images, so content laid out with it
   * fits inside every background; null input gives zero insets.
   */
  public static Insets getMaxContentInsets(BufferedImage[] bgImages) {
    Insets res = new Insets(0,0,0,0);
    if (bgImages == null) return res;
    for (BufferedImage img: bgImages) {
      if (img != null) {
        Insets ins = getContentInsets(img);
        res.left = Math.max(res.left, ins.left);
        res.top = Math.max(res.top, ins.top);
        res.right = Math.max(res.right, ins.right);
        res.bottom = Math.max(res.bottom, ins.bottom);
      }
    }
    return res;
  }

  /**
   * Null input gives null; otherwise one result per image, in the same order.
   */
  public static Insets[] getContentInsets(BufferedImage[] images) {
    if (images == null) return null;
    Insets[] res = new Insets[images.length];
    for (int i=0; i<images.length; i++) {
      res[i] = getContentInsets(images[i]);
    }
    return res;
  }

  /**
   * Finds the first and last pixel whose RGB is black, ignoring alpha, in the right column for top
   * and bottom and in the bottom row for left and right. Pixel 1 of that border maps to image
   * pixel 0, hence the -1 and -2. Example: height 20 with black from row 4 to row 15 gives top 3
   * and bottom 20-15-2 = 3. A side with no black pixel gets 0.
   */
  public static Insets getContentInsets(BufferedImage image) {
    final int w = image.getWidth();
    final int h = image.getHeight();
    int top = 0, bottom =0, left = 0, right = 0;
    for (int i=1; i<h-1; i++) {
      if ( (image.getRGB(w-1, i) & 0x00FFFFFF) == 0 ) {
        top = i - 1;
        break;
      }
    }
    for (int i=h-2; i>0; i--) {
      if ( (image.getRGB(w-1, i) & 0x00FFFFFF) == 0 ) {
        bottom = h - i - 2;
        break;
      }
    }
    for (int i=1; i<w-1; i++) {
      if ( (image.getRGB(i, h-1) & 0x00FFFFFF) == 0 ) {
        left = i - 1;
        break;
      }
    }
    for (int i=w-2; i>0; i--) {
      if ( (image.getRGB(i, h-1) & 0x00FFFFFF) == 0 ) {
        right = w - i - 2;
        break;
      }
    }
    return new Insets(top, left, bottom, right);
  }

  /**
   * Area of the component left inside the insets, clamped to zero size; null insets give the whole
   * component.
   */
  public static Rectangle getContentRect(JComponent c, Insets insets) {
    if (insets == null)
      return new Rectangle(0, 0, c.getWidth(), c.getHeight());
    return new Rectangle(insets.left, insets.top, Math.max(0, c.getWidth()-insets.left-insets.right), Math.max(0, c.getHeight()-insets.top-insets.bottom));
  }

  /**
   * Draws a nine-patch image stretched over rect. Source rectangles start at 1 to skip the
   * one-pixel marker border. Corners keep the margin sizes, the top and bottom edges stretch
   * horizontally, the left and right edges stretch vertically, and the middle fills the space
   * between the corners.
   */
  public static void drawNinePatchImage(Graphics g, Rectangle rect, BufferedImage image) {
    final int w = image.getWidth();
    final int h = image.getHeight();
    Insets margins = getImageMargins(image);
    final int left = margins.left;
    final int top = margins.top;
    final int bottom = margins.bottom;
    final int right = margins.right;

    Rectangle[][] corners = new Rectangle[][] {
        {new Rectangle(rect.x, rect.y, left, top), new Rectangle(1, 1, left, top)}, // left top
        {new Rectangle(rect.x+rect.width-right, rect.y, right, top), new Rectangle(w-right-1, 1, right, top)}, // right top
        {new Rectangle(rect.x, rect.y+rect.height-bottom, left, bottom), new Rectangle(1, h-1-bottom, left, bottom)}, // left bottom
        {new Rectangle(rect.x+rect.width-right, rect.y+rect.height-bottom, right, bottom), new Rectangle(w-1-right, h-1-bottom, right, bottom)} // right bottom
    };
    // When rect is narrower than the left and right corners together, the left corners are
    // shortened by half the overlap and the right corners start where they end. Example: x 0,
    // width 10, left 8, right 8 gives overlap 6, so the left corner is 5 wide and the right one
    // covers 5 to 10; the source is unchanged, so both are squeezed.
    int overlap = corners[0][0].x + corners[0][0].width - corners[1][0].x;
    if (overlap > 0) {
      corners[0][0].width -= overlap / 2;
      corners[1][0].x = corners[0][0].x + corners[0][0].width;
      corners[1][0].width = rect.x + rect.width - corners[1][0].x;
      corners[2][0].width -= overlap / 2;
      corners[3][0].x = corners[2][0].x + corners[2][0].width;
      corners[3][0].width = rect.x + rect.width - corners[3][0].x;
    }
    // Same adjustment vertically: the top corners lose half the overlap and the bottom corners run
    // from there to the bottom of rect.
    overlap = corners[0][0].y + corners[0][0].height - corners[2][0].y;
    if (overlap > 0) {
      corners[0][0].height -= overlap/2;
      corners[2][0].y = corners[0][0].y + corners[0][0].height;
      corners[2][0].height = rect.y + rect.height - corners[2][0].y;
      corners[1][0].height -= overlap/2;
      corners[3][0].y = corners[1][0].y + corners[1][0].height;
      corners[3][0].height = rect.y + rect.height - corners[3][0].y;
    }

    for (int i=0; i<corners.length; i++) {
      Rectangle rd = corners[i][0];
      Rectangle rs = corners[i][1];
      if (rs.isEmpty() || rs.isEmpty()) continue;

      g.drawImage(image, rd.x, rd.y, rd.x + rd.width, rd.y + rd.height, rs.x, rs.y, rs.x+rs.width, rs.y + rs.height, null);
    }

    // Верхняя, нижняя
    Rectangle[][] sides = new Rectangle[][] {
        {new Rectangle(rect.x+left, rect.y, rect.width-right-left, top), new Rectangle(left+1, 1, w-right-left-2, top)}, // top
        {new Rectangle(rect.x+rect.width-right, rect.y+top, right, rect.height-bottom-top), new Rectangle(w-1-right, top+1, right, h-2-bottom-top)}, // right
        {new Rectangle(rect.x, rect.y+top, left, rect.height-bottom-top), new Rectangle(1, top+1, left, h-2-bottom-top)}, // left
        {new Rectangle(rect.x+left, rect.y+rect.height-bottom, rect.width-left-right, bottom), new Rectangle(left+1, h-1-bottom, w-2-left-right, bottom)} // bottom
    };
    // Edge pieces are sized from the unadjusted margins, so they get their own overlap correction
    // between top and bottom and between left and right.
    overlap = sides[0][0].y + sides[0][0].height - sides[3][0].y;
    if (overlap > 0) {
      sides[0][0].height -= overlap/2;
      sides[3][0].y = sides[0][0].y + sides[0][0].height;
      sides[3][0].height = rect.y + rect.height - sides[3][0].y;
    }
    overlap = sides[2][0].x + sides[2][0].width - sides[1][0].x;
    if (overlap > 0) {
      sides[2][0].width -= overlap/2;
      sides[1][0].x = sides[2][0].x + sides[2][0].width;
      sides[1][0].width = rect.x + rect.width - sides[1][0].x;
    }

    for (int i=0; i<sides.length; i++) {
      Rectangle rd = sides[i][0];
      Rectangle rs = sides[i][1];
      if (rs.isEmpty() || rd.isEmpty()) continue;

      g.drawImage(image, rd.x, rd.y, rd.x+rd.width, rd.y+rd.height, rs.x, rs.y, rs.x+rs.width, rs.y+rs.height, null);
    }
    // Шаблон
    Rectangle cRd = new Rectangle(corners[0][0].x + corners[0][0].width, corners[0][0].y + corners[0][0].height,
        corners[1][0].x - (corners[0][0].x + corners[0][0].width), corners[2][0].y - (corners[0][0].y + corners[0][0].height));
    Rectangle cRs = new Rectangle(corners[0][1].x + corners[0][1].width, corners[0][1].y + corners[0][1].height,
        corners[1][1].x - (corners[0][1].x + corners[0][1].width), corners[2][1].y - (corners[0][1].y + corners[0][1].height));
    if (!(cRs.isEmpty() || cRd.isEmpty())) {
      g.drawImage(image, cRd.x, cRd.y, cRd.x + cRd.width, cRd.y + cRd.height, cRs.x, cRs.y, cRs.x + cRs.width, cRs.y + cRs.height, null);
    }
  }

  /**
   * True only if every pixel of the four outer rows and columns is pure black or pure white in
   * RGB, with alpha ignored.
   */
  public static boolean isNinePatchImage(BufferedImage image) {
    final int w = image.getWidth();
    final int h = image.getHeight();
    int c;
    for (int i=0; i<w; i++) {
      c = image.getRGB(i, 0) & 0x00FFFFFF;
      if (c != 0 && c != 0x00FFFFFF) return false;
    }
    for (int i=0; i<w; i++) {
      c = image.getRGB(i, h-1) & 0x00FFFFFF;
      if (c != 0 && c != 0x00FFFFFF) return false;
    }
    for (int i=0; i<h; i++) {
      c = image.getRGB(0, i) & 0x00FFFFFF;
      if (c != 0 && c != 0x00FFFFFF) return false;
    }
    for (int i=0; i<h; i++) {
      c = image.getRGB(w-1, i) & 0x00FFFFFF;
      if (c != 0 && c != 0x00FFFFFF) return false;
    }
    return true;
  }

  /**
   * Same scan as getContentInsets, but on the left column for top and bottom and on the top row
   * for left and right; these are the fixed-size corner margins drawNinePatchImage uses. Example:
   * width 30 with black from column 6 to column 23 gives left 5 and right 30-23-2 = 5.
   */
  public static Insets getImageMargins(BufferedImage image) {
    final int w = image.getWidth();
    final int h = image.getHeight();
    int top = 0, bottom =0, left = 0, right = 0;
    for (int i=1; i<h-1; i++) {
      if ( (image.getRGB(0, i) & 0x00FFFFFF) == 0 ) {
        top = i - 1;
        break;
      }
    }
    for (int i=h-2; i>0; i--) {
      if ( (image.getRGB(0, i) & 0x00FFFFFF) == 0 ) {
        bottom = h - i - 2;
        break;
      }
    }
    for (int i=1; i<w-1; i++) {
      if ( (image.getRGB(i, 0) & 0x00FFFFFF) == 0 ) {
        left = i - 1;
        break;
      }
    }
    for (int i=w-2; i>0; i--) {
      if ( (image.getRGB(i, 0) & 0x00FFFFFF) == 0 ) {
        right = w - i - 2;
        break;
      }
    }
    return new Insets(top, left, bottom, right);
  }

  /**
   * Marks an area as failed by drawing a red cross corner to corner.
   */
  public static void paintError(Graphics2D g2, int width, int height) {
    g2.setColor(Color.red);
    g2.drawLine(0, 0, width, height);
    g2.drawLine(width - 1, 0, 0, height);
  }

  public static BufferedImage resizeImage(BufferedImage source, int desiredWidth, int desiredHeight) {
    return resizeImage(source, desiredWidth, desiredHeight, Color.white);
  }

  /**
   * Fits the source into desiredWidth x desiredHeight keeping its aspect ratio, then centers it on
   * a canvas of exactly the desired size. Example: 400x200 into 200x200 gives ratios 0.5 and 1, so
   * min 0.5 and a 200x100 target, drawn at y offset 50. Zero-sized sources throw
   * IllegalArgumentException.
   */
  public static BufferedImage resizeImage(BufferedImage source, int desiredWidth, int desiredHeight, Color bgColor) {
    if (source.getWidth() == 0 || source.getHeight() == 0) throw new IllegalArgumentException("Empty image");

    // высчитываем коэффициент режима растановки
    double ratiox = (double) desiredWidth / source.getWidth();
    double ratioy = (double) desiredHeight / source.getHeight();
    double ratio = 1d;
    // If one direction would grow and the other shrink, the shrinking ratio wins so the image
    // never exceeds the box; otherwise the smaller ratio is used.
    if (ratiox > 1 && ratioy < 1) ratio = ratioy;
    else if (ratiox < 1 && ratioy > 1) ratio = ratiox;
    else ratio = Math.min(ratiox, ratioy);

    int destWidth = (int) (source.getWidth() * ratio);
    int destHeight = (int) (source.getHeight() * ratio);
    int curWidth = source.getWidth();
    int curHeight = source.getHeight();

    // Вычисляем тип изображения финального изображения
    BufferedImage resizeBuffer = source;
    int type = resizeBuffer.getType();
    // A BufferedImage cannot be created with TYPE_CUSTOM, so a fixed type with or without alpha is
    // chosen from the color model.
    if (type == BufferedImage.TYPE_CUSTOM) type =  resizeBuffer.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR_PRE : BufferedImage.TYPE_3BYTE_BGR;

    int oldCurWidth = curWidth;
    int oldCurHeight = curHeight;
    // Each pass changes both sides by at most the max step, with bicubic interpolation. Example
    // for 400x200 to 200x100: 285x142, then 203x101, then 200x100, since 203/200 is under 1.4.
    while(curWidth != destWidth && curHeight != destHeight) {
      double scale;
      if (curWidth > destWidth) {
        scale = (double) curWidth / (double)destWidth;
        if (scale > IMGRESIZE_MAX_STEP_SCALE) {
          curWidth = (int) (curWidth / IMGRESIZE_MAX_STEP_SCALE);
          curHeight = (int) (curHeight / IMGRESIZE_MAX_STEP_SCALE);
        } else {
          curWidth = destWidth;
          curHeight = destHeight;
        }
      } else {
        scale = (double) destWidth / (double) curWidth;
        if (scale > IMGRESIZE_MAX_STEP_SCALE) {
          curWidth = (int) (curWidth * IMGRESIZE_MAX_STEP_SCALE);
          curHeight = (int) (curHeight * IMGRESIZE_MAX_STEP_SCALE);
        } else {
          curWidth = destWidth;
          curHeight = destHeight;
        }
      }
      BufferedImage newBuffer = new BufferedImage(curWidth, curHeight, type);

      Graphics2D g2 = (Graphics2D)newBuffer.getGraphics();

      try {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(resizeBuffer, 0, 0, curWidth, curHeight, 0, 0, resizeBuffer.getWidth(), resizeBuffer.getHeight(), null);
      } finally {
        g2.dispose();
      }

      resizeBuffer = newBuffer;
      if (oldCurWidth == curWidth && oldCurHeight == curHeight) break;
    }

    BufferedImage result = new BufferedImage(desiredWidth, desiredHeight, type);
    Graphics2D g = (Graphics2D) result.getGraphics();
    try {
      // Only the opaque TYPE_3BYTE_BGR canvas is filled with bgColor; other types keep their
      // default pixels around the image.
      if (type == BufferedImage.TYPE_3BYTE_BGR) {
        g.setColor(bgColor);
        g.fillRect(0, 0, desiredWidth, desiredHeight);
      }
      Rectangle destRect = new Rectangle();
      destRect.x = (desiredWidth - resizeBuffer.getWidth()) / 2;
      destRect.width = resizeBuffer.getWidth();
      destRect.y = (desiredHeight - resizeBuffer.getHeight()) / 2;
      destRect.height = resizeBuffer.getHeight();

      g.drawImage(resizeBuffer, destRect.x, destRect.y, destRect.x + destRect.width, destRect.y + destRect.height, 0, 0, resizeBuffer.getWidth(), resizeBuffer.getHeight(), null);
    } finally {
      g.dispose();
    }

    return result;
  }
  /**
   * Recolors an image to one color while keeping its shading and alpha. The brightest fully opaque
   * pixel, measured as the length of its RGB vector, maps to the full target color and others are
   * scaled by their own length relative to it. Pixels on the outer one-pixel border are neither
   * measured nor changed. Returns the same image if no opaque pixel with any brightness is found.
   */
  public static BufferedImage changeImageColor(BufferedImage image, Color color) {
    double maxLight = 0;
    int[] argb = image.getRGB(0,0, image.getWidth(), image.getHeight(), new int[image.getWidth()*image.getHeight()], 0, image.getWidth());
    for (int i=0; i<argb.length; i++) {
      // i below width is the first row, the modulo tests are the first and last columns, and the
      // last test skips the final row.
      if (i<image.getWidth() || i > (argb.length-image.getWidth()) || (i%image.getWidth())==0 || (i%image.getWidth())==(image.getWidth()-1)) continue;
      // найти уровень прозрачности
      if ((((argb[i]>>24) & 255) == 255)) {
        int c = argb[i] & 0x00FFFFFF;
        maxLight = Math.max(maxLight, Math.sqrt((c>>16)*(c>>16) + ((c>>8)&255)*((c>>8)&255) + (c & 255)*(c & 255)));
      }
    }
    if (maxLight == 0) return image;
    BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
    for (int i=0; i<argb.length; i++) {
      if (i<image.getWidth() || i > (argb.length-image.getWidth()) || (i%image.getWidth())==0 || (i%image.getWidth())==(image.getWidth()-1)) continue;
      int r = (argb[i]>>16) & 0x000000FF;
      int g = (argb[i]>>8) & 0x000000FF;
      int b = (argb[i]) & 0x000000FF;
      // Example: with white as the brightest (length about 441.7), gray 128,128,128 has length
      // about 221.7, so ratio about 0.502 and red 255,0,0 becomes about 128,0,0.
      double ratio = Math.min(1, Math.sqrt((r*r + g*g + b*b)) / maxLight);
      argb[i] = (argb[i] & 0xFF000000) | (((int) (color.getRed() * ratio)) << 16) | ( ((int) (color.getGreen() * ratio)) << 8) | (int) (color.getBlue() * ratio);
    }
    // Skipped border entries still hold their original values, so the border is copied unchanged.
    result.setRGB(0,0, image.getWidth(), image.getHeight(), argb, 0, image.getWidth());
    return result;
  }

  /**
   * Uses the default locale's short date style; stringToDate parses the same format.
   */
  public static String dateToString(Date date) {
    DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
    return fmt.format(date);
  }
  public static Date stringToDate(String text) {
    DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
    try {
      return fmt.parse(text);
    } catch (ParseException e) {
      // Text that cannot be parsed yields the current date and time instead of an error.
      return new Date();
    }
  }

  /**
   * Only a TsoPanel root is handled: it gets the command and a click listener, then its direct
   * children are visited. Child panels are handled recursively, and labels and buttons get the
   * command and listener. A child whose id equals the id of any excluded component is skipped
   * along with everything below it.
   */
  private static void setActionForControls(UiComponent component, ActionListener action, String actionCommand, List<UiComponent> exclude) {
    if (component instanceof TsoPanel) {
      TsoPanel panel = (TsoPanel) component;
      panel.setActionCommand(actionCommand);
      panel.addClickListener(action);
      for (Component child: panel.getComponents()) {
        // With a non-empty exclude list, every child is cast to UiComponent for the id check, so
        // each child must implement it.
        if (exclude.stream().anyMatch(c-> c.getId().equals(((UiComponent)child).getId()))) continue;
        if (child instanceof TsoPanel) {
          setActionForControls((UiComponent) child, action, actionCommand, exclude);
        }
        else if (child instanceof UiLabel) {
          ((UiLabel) child).setActionCommand(actionCommand);
          ((UiLabel) child).addActionListener(action);
        } else if (child instanceof UiButton) {
          ((UiButton) child).setActionCommand(actionCommand);
          ((UiButton) child).addActionListener(action);
        }
      }
    }
  }

  /**
   * Collects the varargs into a list; a null array means nothing is excluded.
   */
  public static void setActionForControls(UiComponent component, ActionListener action, final String actionCommand, UiComponent... exclude) {
    List<UiComponent> set = new ArrayList<>();
    if (exclude!=null)
      for (UiComponent exc: exclude) set.add(exc);

    setActionForControls(component, action, actionCommand, set);
  }

  /**
   * Stacks second below first, each centered horizontally on a bgColor background, e.g. 300x100
   * over 370x10 gives a 370x110 image with the first at x 35. The result uses first's image type;
   * if either image is null the other is returned as is.
   */
  public static BufferedImage appendImage(BufferedImage first, BufferedImage second, Color bgColor) {
    if (second == null) return first;
    if (first == null) return second;
    int w = Math.max(first.getWidth(), second.getWidth());
    int h = first.getHeight() + second.getHeight();
    BufferedImage result = new BufferedImage(w, h, first.getType());
    Graphics2D g2 = (Graphics2D) result.getGraphics();

    g2.setColor(bgColor);
    g2.fillRect(0,0, w, h);

    g2.drawImage(first, (w-first.getWidth())/2, 0, null);
    g2.drawImage(second, (w-second.getWidth())/2, first.getHeight(), null);

    return result;
  }

  /**
   * Builds a 370x10 strip of 37 filled triangles, each 10 pixels wide with its apex at the top
   * center, exactly spanning the width, and appends it below the receipt on white.
   */
  public static BufferedImage addFooterForReceipt(BufferedImage receipt) {
    BufferedImage footer = new BufferedImage(370,10, BufferedImage.TYPE_INT_ARGB);
    Graphics g2 = footer.getGraphics();
    g2.setColor(Color.decode("#ECF1F5"));
    int[] xPoints = new int[] {0,5,10};
    int[] yPoints = new int[] {10,0,10};

    for (int i=0; i<37; i++) {
      g2.fillPolygon(xPoints, yPoints, 3);
      xPoints[0]+= 10;
      xPoints[1]+= 10;
      xPoints[2]+= 10;
    }
    return appendImage(receipt, footer, Color.white);
  }

  /**
   * Shared by every entry point set up below; 0 means no tap sequence is in progress.
   */
  private static long lastServiceTap = 0;
  private static int tapCounter = 0;

  /**
   * Opens the service menu after five taps less than 500 ms apart, e.g. taps at 0, 300, 600, 900
   * and 1200 ms count 1 to 5. A slower tap only resets the state, so the next tap starts again at
   * 1. The counter is not reset on entry, so each further quick tap calls enterServiceMenu again.
   */
  public static void setupServiceMenuPoint(UiLabel entryPoint, MainFrame.ServiceMenuListener listener) {
    if (entryPoint == null) return;
    entryPoint.addActionListener(e->{
      if (lastServiceTap>0) {
        if (System.currentTimeMillis() - lastServiceTap < 500) {
          tapCounter++;
          lastServiceTap = System.currentTimeMillis();
          Main.logger.debug("Service access area tap #{}", tapCounter);
          if (tapCounter>=5) listener.enterServiceMenu();
        } else {
          tapCounter = 0;
          lastServiceTap = 0;
        }
      } else {
        tapCounter = 1;
        lastServiceTap = System.currentTimeMillis();
      }
    });
  }

  public final static int PAGE_SIZE = 30;
}
