/*
 * Starts the application: takes the machine URL from the first argument, loads the "bonamat"
 * resource bundle and shows the main frame. It also serves localized strings and PNG images from
 * the classpath.
 */
package net.garvetra.tso.bonamap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class Constructor {
	public static ConstructorFrame frame;
	private static ResourceBundle strings;
	
	public static void main(String[] args) {
		if (args.length < 1) {
			JOptionPane.showMessageDialog(null, "Specify machine URL in the program arguments");
			return;
		}
		ConnectionModel.url = args[0];
		strings = ResourceBundle.getBundle("bonamat");
		frame = new ConstructorFrame();
		frame.setVisible(true);
	}
	
	/**
	 * Formats the bundle text with String.format; a missing key returns the key itself.
	 */
	public static String getString(String key, Object ... params) {
		try {
			return String.format(strings.getString(key), params);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Looks for /bonamat/<name>.png. A missing resource and a read failure both become
	 * IllegalArgumentException.
	 */
	public static BufferedImage loadImage(String name) {
		try (InputStream is = Constructor.class.getResourceAsStream("/bonamat/" + name + ".png")) {
			if (is == null)
				throw new IllegalArgumentException("Image " + name + " not found");
			return ImageIO.read(is);
		} catch (IOException e) {
			throw new IllegalArgumentException("Image " + name + " not found", e);
		}
	}
}
