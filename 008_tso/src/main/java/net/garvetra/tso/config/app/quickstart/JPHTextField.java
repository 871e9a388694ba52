/*
 * Text field that shows a hint in the disabled-text color whenever it holds no text; the hint is
 * painted after the normal content.
 */
package net.garvetra.tso.config.app.quickstart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

public class JPHTextField extends JTextField {
		private String placeHolderText;
		
		public JPHTextField(int columns, String placeHolderText) {
			super(columns);
			this.placeHolderText = placeHolderText;			
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			Graphics2D g2 = (Graphics2D) g;
			
			if (getText().isEmpty()) {
				Color textColor = getDisabledTextColor();
				g2.setColor(textColor);
				int h = g2.getFontMetrics().getHeight();
				
				// Centers the hint line: with field height 30, font height 18 and ascent 14, the
				// baseline is 14 + 6 = 20.
				g2.drawString(placeHolderText, 2, g2.getFontMetrics().getAscent() + (getHeight() - h) / 2);				
			}
		}
}
