/*
 * Combo box of ISO country codes that draws each entry as a flag cut from one sprite sheet, loaded
 * once per class; a single reused component paints every cell.
 */
package net.garvetra.tso.config.app.quickstart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.LineBorder;

public class FlagBox extends JComboBox<String> {
	private static BufferedImage flags;
	
	static {
        try {
            // If the image can't be read, the class fails to initialize, so no FlagBox can be
            // built.
            flags = ImageIO.read(FlagBox.class.getResource("/flags.png"));
        } catch (IOException e) {
        	throw new IllegalArgumentException();
        }
    }
	
	public FlagBox() {
		super(new DefaultComboBoxModel<String>(Locale.getISOCountries()));
		setRenderer(new FlagRenderer());
	}
	
	private class FlagRenderer implements ListCellRenderer<String> {
		private FlagComponent flag;
		
		public FlagRenderer() {
			flag = new FlagComponent();
		}
				
		@Override
		public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
				boolean isSelected, boolean cellHasFocus) {
			
			flag.code = value;
			flag.setBackground(isSelected ? Color.BLUE : Color.WHITE);
			flag.setBorder((cellHasFocus) ? new LineBorder(Color.black, 1) : null);
			
			return flag;
		}
	}
	
	private static class FlagComponent extends JComponent {
		private String code;
		/**
		 * The sheet is a 26 by 26 grid, with one cell per letter pair.
		 */
		private int w = flags.getWidth() / 26;
		private int h = flags.getHeight() / 26;
		
		public FlagComponent() {			
		}
				
		@Override
		protected void paintComponent(Graphics g) {
			if (code == null) return;

			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
	        
	        // The second letter picks the column and the first picks the row: for "DE", x is 4*w
	        // and y is 3*h.
	        int x = (code.charAt(1) - 'A') * w;
	        int y = (code.charAt(0) - 'A') * h;
	        
	        // Takes the cell minus 4 pixels on its right and bottom and scales it into the
	        // component, inset by 2 pixels.
	        g.drawImage(flags, 2, 2, getWidth() - 4, getHeight() -4, x, y, x + w - 4, y + h - 4, Color.white, null);
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(w, h);
		}
	}
}
