/*
 * Fiscal printer driver that adapts the Atol driver to protocol version 3: it builds and resets a
 * V3 transport, refuses the Kaznachey model, queries device state and waits by polling for the
 * printer to leave a report mode. createTransport sets the transport field that getStatusCode and
 * the report wait depend on, so it has to run first. Z-report buffering is declined, and fiscal
 * documents are built as FiscalDocumentStreamV3.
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

/**
 * Драйвер фискального принтера Атол версии 3.
 */
public class AtolV3KKM extends AtolKKM {

	public AtolV3KKM(XmlPrinter printerSettings) {
		super(printerSettings);
	}

	/**
	 * Проверяет, поддерживается ли тип устройства. Модель Казначей не поддерживается, остальные модели поддерживаются.
	 * 
	 * @param model
	 *            тип определённого устройства
	 */
	@Override
	protected boolean checkDeviceTypeSupported(DeviceModel model) {
		// Kaznachey yields false; every other model yields true.
		return model == DeviceModel.Kaznachey ? false : true;
	}

	@Override
	protected AtolTransport createTransport(SerialPort port, int password) throws IOException {
		// Any earlier transport's reader is stopped before the field is replaced.
		if (transport != null)
			transport.stopReader();
		transport = new AtolV3Transport(port, password);
		// The reader is started with this driver, and the exchange is reset before the transport
		// is returned.
		transport.startReader(this);
		transport.reset();
		return transport;
	}

	@Override
	protected PrinterMode printReportWaitForExitMode(String exitFrom) throws PrintException {
		// начальная пауза 10 секунд
		try {
			// An interrupt during this first pause only restores the flag and polling goes on; an
			// interrupt while polling aborts with PrintException.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Waits 10 s, then polls every 5 s up to 12 times, so about 70 s in all. A failed query is
		// ignored and leaves mode as it was, null or the last value read.
		int retries = 12;
		PrinterMode mode = null;
		do {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrintException("X-report printing interrupted");
			}

			try {
				mode = getStatusCode();
			} catch (IOException e) {
			}

			retries--;
		} while (retries > 0 && (mode == null || flagToMode(mode.getMode()).equals(exitFrom)));

		// After the last retry, an unknown mode or one still equal to exitFrom is reported as
		// failure.
		if (mode == null || flagToMode(mode.getMode()).equals(exitFrom)) {
			throw new PrintException("Printer didn't go off from mode " + exitFrom);
		}
		return mode;
	}

	@Override
	protected PrinterMode getStatusCode() throws IOException {
		try {
			AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_GET_DEVICE_STATE));

			checkResponse(response, CMD_GENERAL_ANSWER, 3, true, null);

			// The mode is built from data bytes at index 1 and 2.
			return new PrinterMode(response.getData()[1], response.getData()[2]);
		} catch (AtolV3Transport.BufferTasksStopped e) {
			// задачи буфера остановлены - сбрасываем обмен и повторяем запрос
			transport.reset();

			// After BufferTasksStopped the exchange is reset and the request is sent once more;
			// errors from this retry are not caught here.
			AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_GET_DEVICE_STATE));
			checkResponse(response, CMD_GENERAL_ANSWER, 3, true, null);
			return new PrinterMode(response.getData()[1], response.getData()[2]);
		}
	}

	@Override
	public boolean printZReportToBuffer() throws PrintException {
		// false tells callers that no Z-report was stored in a buffer.
		return false; // V3 не умеет печать в буфер
	}

	/**
	 * Nothing to do, since nothing is buffered.
	 */
	@Override
	protected void printZBuffer() {
	}

	@Override
	public synchronized void openShift() throws PrintException {
		super.openShift();
	}

	/**
	 * The driver's current deviceModel is passed into the V3 document.
	 */
	@Override
	public synchronized PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal acceptedAmount, Currency assetCurrency,
			FiscalPrinter.PaymentType paymentUsed, FiscalPrinter.FiscalReceipt receipt) throws PrintException {

		// атол V3 использует свой класс документа
		return new FiscalDocumentStreamV3(paperCopy, deviceModel, acceptedAmount, assetCurrency, paymentUsed, receipt);
	}

	/**
	 * Фискальный документ для версии 3.
	 */
	protected static class FiscalDocumentStreamV3 extends FiscalDocumentStream {
		public FiscalDocumentStreamV3(boolean paperCopy, DeviceModel deviceModel, BigDecimal acceptedAmount, Currency assetCurrency,
				FiscalPrinter.PaymentType paymentUsed, FiscalPrinter.FiscalReceipt receipt) {
			super(paperCopy, deviceModel, acceptedAmount, assetCurrency, paymentUsed, receipt);
		}
	}
}
