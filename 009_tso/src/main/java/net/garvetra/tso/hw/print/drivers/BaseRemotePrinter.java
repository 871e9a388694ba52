/*
 * Turns fiscal receipts into requests for a remote cash register service and sends them through
 * two abstract calls that subclasses implement. openFiscalDocument and openRefundDocument wrap a
 * receipt in a CloudStream, whose constructor builds the whole request at once; the stream's
 * printing methods do nothing. printDocument then sends that request, polls its status until a
 * fiscal document id arrives, and stores the results: document id, receipt number and sign go on
 * the stream, and the register's identity numbers go on this printer. Shift and report operations
 * are fixed stubs here: the shift counts as open and never expired, and Z- and X-reports throw.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.hw.print.drivers.impl.IRetailRequest;
import net.garvetra.tso.hw.print.drivers.impl.IRetailResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**  Remote printer driver base class */
public abstract class BaseRemotePrinter implements PrintDriver, FiscalPrinter {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	/** Printer settings */
	protected XmlPrinter settings;
	/**
	 * Both start as "-" and are replaced by the fn and kkt values of each successful
	 * printDocument, so they read "-" until the first receipt goes through.
	 */
	protected String regNumber = "-";
	protected String fiscalNumber = "-";
	/**
	 * printDocument sets this back to 0 after each print, so getFiscalShiftNumber gives 0 here,
	 * not null.
	 */
	protected int fiscalShift = 0;
	protected String inn;
	protected int timeout = 15;

	/**
	 * Filled by setPosInfo and read only when a CloudStream is constructed, so setPosInfo must be
	 * called before a document is opened for the values to reach that request.
	 */
	protected Integer posId;
	protected String posAddress;

	protected BaseRemotePrinter(XmlPrinter settings) {
		this.settings = settings;
	}

	@Override
	public String getRegistryNumber() {
		return regNumber;
	}

	@Override
	public String getFiscalNumber() {
		return fiscalNumber;
	}

	@Override
	public String getINN() {
		return inn;
	}

	@Override
	public void printZReport() throws PrintException {
		// Remote registers handled here offer no Z-report; printZReportToBuffer throws with the
		// same message.
		throw new PrintException(TextResources.getString("msg.hw.no_zreport"));
	}

	@Override
	public void printXReport() throws PrintException {
		throw new PrintException(TextResources.getString("msg.hw.no_xreport"));
	}

	@Override
	public void setPosInfo(int id, String address) {
		this.posId = id;
		this.posAddress = address;
	}

	@Override
	public void openShift() throws PrintException {
		// automatic shift opening
	}

	@Override
	public boolean isShiftOpen() {
		return true;
	}

	@Override
	public boolean isShiftExpired() {
		return false;
	}

	@Override
	public boolean printZReportToBuffer() throws PrintException {
		throw new PrintException(TextResources.getString("msg.hw.no_zreport"));
	}

	@Override
	public PrinterFiscalStream openFiscalDocument(boolean copy, BigDecimal amount, Currency currency, PaymentType paymentType, FiscalReceipt receipt) throws PrintException {
		// Nothing is sent yet: the request is built from the amount, payment type and receipt, and
		// goes out only when the stream is passed to printDocument.
		return new CloudStream(IRetailRequest.ReceiptType.payment, amount, paymentType, receipt);
	}

	@Override
	public void setCashierName(String cashierName) {
	}

	@Override
	public Integer getFiscalShiftNumber() {
		return fiscalShift;
	}

	@Override
	public void close() {
	}

	@Override
	public PrinterStream openDocument() {
		// No plain document stream exists; printDocument accepts only the CloudStream from the two
		// fiscal open methods.
		return null;
	}

	@Override
	public boolean requiresZReportPrinting() {
		return false;
	}

	@Override
	public boolean supportsPreloadedImages() {
		return false;
	}

	@Override
	public void clearUploadedImages() throws IOException {
	}

	@Override
	public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
		return 0;
	}

	@Override
	public boolean hasCutter() {
		return true;
	}

	@Override
	public PrinterResolution getResolution() {
		return PrinterResolution.MEDIUM;
	}

	@Override
	public void openCashBox() {
	}

	@Override
	public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal refundAmount, Currency mainCurrency,
			PaymentType paymentType, FiscalReceipt receipt) {
		return new CloudStream(IRetailRequest.ReceiptType.refund, refundAmount, paymentType, receipt);
	}

	@Override
	public void printDocument(PrinterStream stream) throws PrintException {
		// Any other stream type is refused before anything is sent.
		if (!(stream instanceof CloudStream))
			throw new PrintException("Not a fiscal document");
		IRetailResponse response;
		// Connection errors are retried with a 1 s pause; the count reaches 6 on the sixth
		// failure, which ends in a PrintException, so there are at most six send attempts.
		int sendAttempt = 0;
		long checkStart;
		try {
			send_attempt: do {
				try {
					response = createReceipt(((CloudStream) stream).request);
					Main.logger.debug("PrintDocument {}", response);
				}
				catch (IOException e) { // connection error
					logger.warn("Error sending to the remote ECR", e);
					sendAttempt++;
					if (sendAttempt > 5)
						throw new PrintException("Error sending to the remote ECR, attempts exceeded", e);
					Thread.sleep(1000);
					continue send_attempt;
				}
				catch (APIException e) {
					logger.warn("Remote ECR error", e);
					throw new PrintException("Can't send receipt to the remote ECR: " + e.getMessage(), e);
				}
				// status false means the service refused the order outright, so no polling is
				// done.
				if (!response.status) {
					logger.warn("Can't add fiscal order: {}", response.result.error);
					throw new PrintException(response.result.error);
				}
				Main.logger.debug("Receipt was sent");
				String externalOrderId = response.result.external_order_id;
				// The service finishes the receipt later: every 2 s the status is fetched by
				// external order id, and a failed fetch keeps the previous response for the loop
				// test. The loop runs while there is no fd and code is 0, and ends in an uncertain
				// result after 60 s.
				checkStart = System.currentTimeMillis();
				do {
					Thread.sleep(2000);
					try {
						response = checkReceiptStatus(externalOrderId);
					}
					catch (IOException e) {
						logger.info("Error getting status", e);
					}
					catch (APIException e) {
						// The receipt was already accepted, so a status error leaves its outcome
						// unknown rather than failed.
						throw new PrintException.UncertainPrintResultException(e.getMessage());
					}
					if (System.currentTimeMillis() - checkStart > 60000)
						throw new PrintException.UncertainPrintResultException("Printing time out");
				} while (response.result.fd == null && response.result.code == 0);
				// Leaving the loop without fd means a nonzero code, which is reported as a
				// definite failure.
				if (response.result.fd == null) {
					logger.warn("Remote ECR error code {}: {}", response.result.code, response.result.error);
					throw new PrintException("Remote ECR error code " + response.result.code + ": " + response.result.error);
				}
				// Leaves the outer loop; the only path back to a new send is the continue after a
				// connection error.
				break;
			} while (true);
			((CloudStream) stream).fd = response.result.fd;
			((CloudStream) stream).receiptNumber = response.result.fiscal_number;
			((CloudStream) stream).fpd = response.result.fpd;
			fiscalNumber = response.result.fn;
			regNumber = response.result.kkt;
			inn = response.result.inn;
			fiscalShift = 0;
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into a PrintException.
			Thread.currentThread().interrupt();
			throw new PrintException("Printing interrupted");
		}
	}

	/**
	 * Subclasses signal transport failures with IOException, which printDocument retries or keeps
	 * polling on, and service errors with APIException, which it does not retry.
	 */
	protected abstract IRetailResponse createReceipt(IRetailRequest request) throws IOException, APIException;

	protected abstract IRetailResponse checkReceiptStatus(String externalOrderId) throws IOException, APIException;

	/**
	 * Holds the request built at open time and, after printDocument, the fiscal document id, sign
	 * and receipt number.
	 */
	protected class CloudStream implements PrinterFiscalStream {

		protected IRetailRequest request = new IRetailRequest();
		protected String fd;
		protected String fpd;
		protected int receiptNumber;

		public CloudStream(IRetailRequest.ReceiptType type, BigDecimal amount, PaymentType paymentType, FiscalReceipt receipt) {
			request.type = type;
			// Only one of card_amount and cash_amount is set; the whole amount goes to the field
			// matching the payment type.
			if (paymentType == PaymentType.card) {
				request.card_amount = amount.doubleValue();
			}
			else {
				request.cash_amount = amount.doubleValue();
			}
			request.customer_email = receipt.getPayerEmail();
			request.customer_phone = receipt.getPayerPhone();
			request.purchase = new IRetailRequest.Purchase();
			request.purchase.products = new ArrayList<>();
			request.mode = IRetailRequest.PrintMode.print;
			request.date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// printDocument later polls with this id from the response.
			request.external_order_id = Long.toString(System.currentTimeMillis());
			// The pos block is added only when setPosInfo gave an id or an address, and only the
			// given parts are filled.
			if ((posId != null) || (posAddress != null)) {
				request.pos = new IRetailRequest.PosInfo();
				if (posId != null)
					request.pos.id = posId;
				if (posAddress != null)
					request.pos.address = posAddress;
			}
			// The item list must not be null here, though getTotalAmount accepts a null list.
			for (SaleItem item : receipt.getItems()) {
				IRetailRequest.OrderItem i = new IRetailRequest.OrderItem();
				i.name = item.getName();
				i.payment = IRetailRequest.PaymentMethod.full_payment;
				i.type = IRetailRequest.ObjectType.commodity;
				i.quantity = item.getQuantity();
				i.unit = IRetailRequest.ItemUnit.piece; // TODO get from item properties
				i.code = item.getCode();
				// A non-null extra mark takes the place of the goods code in the code field.
				if (item.getExtraMark() != null) {
					i.code = item.getExtraMark();
				}
				if (item.getDiscount() != null) {
					i.discount = new IRetailRequest.Discount();
					// Percents take priority. Example: Discount(10) gives type percent, value
					// 10.0; Discount(new BigDecimal("5.50")) gives type amount, value 5.5.
					if (item.getDiscount().getPercents() != null)
						i.discount.type = IRetailRequest.DiscountType.percent;
					else
						i.discount.type = IRetailRequest.DiscountType.amount;
					i.discount.value = item.getDiscount().getPercents() != null ? item.getDiscount().getPercents().doubleValue() : item.getDiscount().getAmount().doubleValue();
				}
				// Price always carries the unit price; a discount is sent separately in the discount
				// field and applied by the remote service.
				i.price = item.getPrice().doubleValue();
				// tax code to VAT rate
				switch (item.getTaxCode()) {
					// Tax codes 1, 2 and 3 map to rates 0, 10% and 20%; any other code leaves vat
					// as the new OrderItem has it.
					case 1: i.vat = 0.0; break;
					case 2: i.vat = 0.1; break;
					case 3: i.vat = 0.2; break;
					default: break;
				}
				request.purchase.products.add(i);
			}
			System.out.println("\n\n\n***request.purchase.products -> " + request);
		}

		/**
		 * Formatting and text calls are ignored; the content comes entirely from the request built
		 * in the constructor.
		 */
		@Override
		public void printBarcode(String data, int subType) {
		}

		@Override
		public void printQRCode(String data) {
		}

		@Override
		public void turnItalic(boolean on) {
		}

		@Override
		public void turnBold(boolean on) {
		}

		@Override
		public void turnUnderline(boolean on) {
		}

		@Override
		public void print(String text) {
		}

		@Override
		public void closeDocument() {
		}

		@Override
		public int getLineWidth(boolean doubleWide) {
			// A width of 0 reports that this stream has no text line to lay out.
			return 0;
		}

		@Override
		public void startLine(boolean doubleHeight) {
		}

		@Override
		public void endLine() {
		}

		@Override
		public void printPreloadedImage(int slot, int scalePercents) {
		}

		@Override
		public void printImage(BufferedImage image) {
		}

		@Override
		public void openCashBox() {
		}

		@Override
		public String getFiscalDocument() {
			// Null until printDocument succeeds with this stream, like fpd; receiptNumber stays 0
			// until then.
			return fd;
		}

		@Override
		public String getFiscalSign() {
			return fpd;
		}

		@Override
		public int getReceiptNumber() {
			return receiptNumber;
		}

		@Override
		public void openReceipt() {
		}

		@Override
		public void closeReceipt() {
		}

		@Override
		public void printGoods() {
		}

	}

	/**
	 * Thrown by the abstract service calls for errors the service reports, as distinct from
	 * IOException.
	 */
	protected static class APIException extends Exception {

		public APIException(String message) {
			super(message);
		}

	}

}
