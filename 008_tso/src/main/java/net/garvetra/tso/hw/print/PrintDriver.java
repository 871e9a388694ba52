package net.garvetra.tso.hw.print;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

/**
 * Driver interface for printers
 *
 */
public interface PrintDriver extends PeripheralDevice {	
	void open() throws DeviceNotFoundException;
	
	void close();

	// open document session
	PrinterStream openDocument();

	// actual print of a prepared document
	void printDocument(PrinterStream stream) throws PrintException;

	PrinterStatus getStatus();

	// =========== pre-loaded logo support only (optional)
	boolean supportsPreloadedImages();
	void clearUploadedImages() throws IOException;
	int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException;
	// =========== end of Pre-loaded logo support
	
	// Does printer has cutter
	boolean hasCutter();
	
	// supported printer resolution
	PrinterResolution getResolution();

	// cash box(es) management
	void openCashBox();
}
