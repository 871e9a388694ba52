/*
 * Model that supplies a single BufferedImage as its picture.
 */
package net.garvetra.tso.ui.model;

import java.awt.image.BufferedImage;

public interface UiPictureModel extends UiModel {
	public BufferedImage getPicture();

}
