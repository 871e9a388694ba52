package net.garvetra.tso.ui.utils;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images one after another as the frames of an animated GIF.
 */
public class GifSequenceWriter {
	private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

	private final ImageWriter writer;
	private final ImageWriteParam params;
	private final IIOMetadata metadata;

	/**
	 * @param imageType BufferedImage type of the frames
	 * @param timeBetweenFramesMS delay after each frame, in milliseconds
	 * @param loopContinuously whether the animation repeats without end
	 */
	public GifSequenceWriter(ImageOutputStream output, int imageType, int timeBetweenFramesMS, boolean loopContinuously)
			throws IOException {
		writer = ImageIO.getImageWritersBySuffix("gif").next();
		params = writer.getDefaultWriteParam();
		ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(imageType);
		metadata = writer.getDefaultImageMetadata(type, params);

		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(METADATA_FORMAT);
		IIOMetadataNode control = child(root, "GraphicControlExtension");
		control.setAttribute("disposalMethod", "none");
		control.setAttribute("userInputFlag", "FALSE");
		control.setAttribute("transparentColorFlag", "FALSE");
		// GIF delays are in hundredths of a second
		control.setAttribute("delayTime", Integer.toString(timeBetweenFramesMS / 10));
		control.setAttribute("transparentColorIndex", "0");

		if (loopContinuously) {
			// without this extension the animation is shown once
			IIOMetadataNode application = new IIOMetadataNode("ApplicationExtension");
			application.setAttribute("applicationID", "NETSCAPE");
			application.setAttribute("authenticationCode", "2.0");
			// sub-block 1, loop count 0: for ever
			application.setUserObject(new byte[] { 1, 0, 0 });
			child(root, "ApplicationExtensions").appendChild(application);
		}

		try {
			metadata.setFromTree(METADATA_FORMAT, root);
		} catch (IIOInvalidTreeException e) {
			throw new IOException(e);
		}

		writer.setOutput(output);
		writer.prepareWriteSequence(null);
	}

	public void writeToSequence(RenderedImage img) throws IOException {
		writer.writeToSequence(new IIOImage(img, null, metadata), params);
	}

	/**
	 * Ends the sequence; the output stream stays open.
	 */
	public void close() throws IOException {
		writer.endWriteSequence();
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name))
				return (IIOMetadataNode) root.item(i);
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
