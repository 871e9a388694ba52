/*
 * Drives a protocol-3 variant of the AtolKKM fiscal register by overriding how the inherited
 * transport is built, how device status is read and how report printing is awaited.
 * createTransport swaps the shared transport field for an AtolV3Transport. getStatusCode and
 * printReportWaitForExitMode send requests through that field. Z-report buffering is switched off,
 * and fiscal documents are opened through FiscalDocumentStreamV3, which keeps the parent stream's
 * behaviour.
 */
package net.garvetra.tso.hw.print.drivers;

import gnu.io.SerialPort;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.drivers.impl.AtolTransport;
import net.garvetra.tso.hw.print.drivers.impl.AtolV3Transport;

public class AtolV3KKM extends AtolKKM {

	public AtolV3KKM(XmlPrinter printerSettings) {
		super(printerSettings);
	}
	
	protected boolean checkDeviceTypeSupported(DeviceModel model) {
		// Only the Kaznachey model is refused; every other DeviceModel value passes.
		return model != DeviceModel.Kaznachey;
	}

	protected AtolTransport createTransport(SerialPort port,int password) throws IOException {
		// Stops the old transport's reader before the field is replaced, so only the new
		// transport's reader stays running. The new one is started and then reset before it is
		// returned.
		if (transport!=null)transport.stopReader();
		transport = new AtolV3Transport(port,password);
		transport.startReader(this);
		transport.reset();
		return transport;
	}
	
	/**
	 * The first status check comes only after a 10 s pause and one 5 s pause, and the loop makes
	 * 12 polls 5 s apart: a worst case of 10 + 12 × 5 = 70 s. An interrupt during the first sleep
	 * only restores the flag, so the next sleep throws at once and becomes a PrintException.
	 */
	protected PrinterMode printReportWaitForExitMode(String exitFrom) throws PrintException {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
		}

		int retries = 12;
		PrinterMode res = null;
		do {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrintException("X-report printing interrupted");
			}
			try {
				res = getStatusCode();
			} catch (IOException e) {
			}
		} while ((--retries>0) && (res==null || flagToMode(res.getMode()).equals(exitFrom)));
		// Reached after 12 polls or on the first status outside exitFrom; null or an unchanged
		// mode here means the printer never left it.
		if (res==null || flagToMode(res.getMode()).equals(exitFrom))
			throw new PrintException("Printer didn't go off from mode "+exitFrom);		
		return res;
	}

	protected PrinterMode getStatusCode() throws IOException {
		try {
			// Sends command 69 and checks for reply code 85 with 3 data bytes; the mode is built
			// from data bytes 1 and 2.
			AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(69));
			checkResponse(response, 85, 3, true,null);
			return new PrinterMode(response.getData()[1], response.getData()[2]);
		} catch (AtolV3Transport.BufferTasksStopped e) {
			// Buffered tasks were stopped: reset the transport and ask again
			transport.reset();		
			AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(69));
			checkResponse(response, 85, 3, true,null);
			return new PrinterMode(response.getData()[1], response.getData()[2]);
		}


	}

	/**
	 * False tells callers that no Z-report was stored, so they must print it directly.
	 */
	public boolean printZReportToBuffer() throws PrintException {
		// Report buffering is not used for this protocol version
		return false;
	}
	
	
	protected void printZBuffer() {
		// Nothing to do here as we don't actually have buffer in driver for this ATOL version
	}



	/**
	 * Adds only the instance lock around the parent's behaviour.
	 */
	public synchronized void openShift() throws PrintException {
		super.openShift();
	}

	public synchronized PrinterFiscalStream openFiscalDocument(BigDecimal acceptedAmount,
			Currency currency, FiscalPrinter.PaymentType payType, FiscalPrinter.FiscalReceipt receipt) throws PrintException {
		// Only builds the stream from the current deviceModel; nothing is sent to the device here.
		return  new FiscalDocumentStreamV3(deviceModel,acceptedAmount, currency, payType, receipt);
	}
 

	
	protected static class FiscalDocumentStreamV3 extends FiscalDocumentStream {

		public FiscalDocumentStreamV3(DeviceModel deviceModel,
				BigDecimal acceptedAmount, Currency currency,
				FiscalPrinter.PaymentType payType, FiscalPrinter.FiscalReceipt item) {
			super(deviceModel,acceptedAmount,currency,payType,item);
		}

		
		
	}	
	
	
}
