/*
 * Modal viewer for a list of images that starts at initialImage and steps through them cyclically
 * with left and right buttons; the close label and Escape end it with null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class PictureZoomDialog extends UiPopupBox<Void> implements EscapeKeyListener
{
	private int			   current;
	private UiLabel        labelImage;

	public PictureZoomDialog(final List<BufferedImage> images, int initialImage)
	{
		super(UiResources.getPanel("popup.pictureZoom"), 0);
		current = initialImage;
		labelImage = (UiLabel)panel.getById("picture");
		// images must be non-empty and initialImage a valid index, since the first image is read
		// here.
		labelImage.setImageIcon(images.get(current));
		((UiLabel)panel.getById("label.close")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				endModal(null);
			}
		});

		((UiButton)panel.getById("btn.scrollLeft")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Adding the size before subtracting keeps the index non-negative: with 3 images,
				// 0 goes to (0+3-1)%3 = 2, wrapping to the last.
				current = (current + images.size() - 1) % images.size();
				labelImage.setImageIcon(images.get(current));
				panel.repaint();
			}
		});

		((UiButton)panel.getById("btn.scrollRight")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				current = (current + 1) % images.size();
				labelImage.setImageIcon(images.get(current));
				panel.repaint();
			}
		});

		// With a single image both arrows would just redisplay it, so they are hidden.
		panel.getById("btn.scrollLeft").setVisible(images.size() > 1);
		panel.getById("btn.scrollRight").setVisible(images.size() > 1);
	}

	@Override
	public void onEscapePressed()
	{
		endModal(null);
	}
}
