package net.garvetra.tso.ui.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.utils.ShopInfoHelper;

/**
 * Draws QR codes as square black-on-white images.
 */
public class QRCreator {
	private static final int DEFAULT_SIZE = 200;

	/** The online shop URL, shown as an item of the main screen carousel. */
	public static final BufferedImage MAIN_SHOP_URL_QR = createQRImage(ShopInfoHelper.getOnlineShopUrl(), DEFAULT_SIZE);
	/** The link of the blocker screen configuration. */
	public static final BufferedImage GIFT_FOR_APOLOGIES = createQRImage(
			PosConfiguration.getInstance().getBlockerConfig().getQrLink(), DEFAULT_SIZE);

	public static BufferedImage createQRImage(String text, int size) {
		return createQRImage(text, size, ErrorCorrectionLevel.L);
	}

	/**
	 * The logo covers the middle of the code, so the code is made with the highest error
	 * correction level. Without a readable logo file the plain code is returned.
	 */
	public static BufferedImage createQRImageWithLogo(String text, int size, String logoPath) {
		BufferedImage qr = createQRImage(text, size, ErrorCorrectionLevel.H);
		BufferedImage logo;
		try {
			logo = logoPath == null ? null : ImageIO.read(new File(logoPath));
		} catch (IOException e) {
			Main.logger.error("can't read the QR logo " + logoPath, e);
			logo = null;
		}
		if (logo == null)
			return qr;

		// the logo takes at most a fifth of the code's side, keeping its proportions
		int max = size / 5;
		double scale = Math.min((double) max / logo.getWidth(), (double) max / logo.getHeight());
		int w = (int) Math.round(logo.getWidth() * scale);
		int h = (int) Math.round(logo.getHeight() * scale);
		Graphics2D g = qr.createGraphics();
		try {
			g.drawImage(logo, (size - w) / 2, (size - h) / 2, w, h, null);
		} finally {
			g.dispose();
		}
		return qr;
	}

	private static BufferedImage createQRImage(String text, int size, ErrorCorrectionLevel level) {
		BufferedImage qr = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = qr.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, size, size);
			if (text == null || text.isEmpty())
				return qr;
			Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
			hintMap.put(EncodeHintType.ERROR_CORRECTION, level);
			hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hintMap);
			g.setColor(Color.black);
			for (int i = 0; i < matrix.getWidth(); i++) {
				for (int j = 0; j < matrix.getHeight(); j++) {
					if (matrix.get(i, j))
						g.fillRect(i, j, 1, 1);
				}
			}
		} catch (WriterException e) {
			Main.logger.error("can't create the QR code for " + text, e);
		} finally {
			g.dispose();
		}
		return qr;
	}
}
