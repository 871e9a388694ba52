/*
 * Model exposing an indexed image list and a per-index click notification.
 */
package net.garvetra.tso.ui.model;

import java.awt.image.BufferedImage;

public interface CarouselModel extends UiModel {
	
	public int getImagesCount();
	public BufferedImage getImage(int idx);
	public void imageClicked(int idx);
}
