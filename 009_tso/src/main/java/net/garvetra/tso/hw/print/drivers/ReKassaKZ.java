/*
 * Sends sale and refund receipts to a remote cloud cash register instead of printing them, and
 * exposes the reply as receipt template fields. Opening a fiscal or refund document builds a
 * ticket request from the receipt items, sends it at once through the transaction manager service,
 * and fills the shared extraFields map from the reply. The returned stream only carries the
 * request, so later printing adds nothing to the fiscal record. The inner config panel edits and
 * checks the cloud settings that open() requires.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.ConfigTask;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.ReKassaTransactionManager;
import net.garvetra.tso.core.server.req.rekassa.ReKNewTicketRequest;
import net.garvetra.tso.core.server.resp.rekassa.ReKLoginResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKNewTicketResponse;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.hw.print.drivers.impl.IRetailRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local printer features are mostly stubbed: reports, shift opening, images and the cash box do
 * nothing, and status is always ok.
 */
public class ReKassaKZ implements PrintDriver, FiscalPrinter, ConfigurableDevice {

	/**
	 * Configuration holding the cloud settings; open() dereferences it, so the no-argument
	 * constructor leaves an instance that cannot be opened.
	 */
	private XmlPrinter xmlPrinter;

	private Logger logger  = LoggerFactory.getLogger(this.getClass());
	/**
	 * Resolved lazily on the first send and reused for every later ticket.
	 */
	private ReKassaTransactionManager transactionMan;

	protected String regNumber = "-";
	protected String fiscalNumber = "-";
	private Integer shiftId;
	protected int fiscalShift = 0;
	protected String inn;
	private String cashierName;
	private int posid;
	private String address;
	private String manufRegistryNum;
	private String fiscalRegistryNum;
	private String ofdName;

	@Override
	public boolean isSystemCompatible(String osName, String arch) {
		return true;
	}

	/**
	 * The cloud login is copied into manufRegistryNum here, and getFiscalNumber() returns it.
	 */
	public ReKassaKZ(XmlPrinter paramsExt) {
		this.xmlPrinter = paramsExt;
		if (paramsExt != null && paramsExt.getCloudSettings() != null) {
			manufRegistryNum = paramsExt.getCloudSettings().getLogin();
		}
	}


	@Override
	public String getModelName() {
		return "ReKassa (KZ)";
	}

	public ReKassaKZ() {
	}


	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new ReKassaConfigPanel();
	}

	@Override
	public String getRegistryNumber() {
		return fiscalRegistryNum;
	}

	@Override
	public String getFiscalNumber() {
		return manufRegistryNum;
	}

	/**
	 * Reports and shift opening are no-ops.
	 */
	@Override
	public void printZReport() throws PrintException {

	}

	@Override
	public boolean requiresZReportPrinting() {
		return false;
	}

	@Override
	public void printXReport() throws PrintException {

	}

	@Override
	public void openShift() throws PrintException {

	}

	/**
	 * The shift is always reported as open and never expired.
	 */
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
		return false;
	}

	/**
	 * The name is only used in the third info line built after each ticket is sent.
	 */
	@Override
	public void setCashierName(String name) {
		this.cashierName = name;

	}

	/**
	 * Both values are stored but not read anywhere in this class.
	 */
	@Override
	public void setPosInfo(int id, String info) {
		this.posid = id;
		this.address = info;

	}

	@Override
	public Integer getFiscalShiftNumber() {
		return shiftId;
	}

	/**
	 * Always returns an empty string; the inn field is not consulted.
	 */
	@Override
	public String getINN() {
		return "";
	}

	/**
	 * The ticket is registered remotely here, before anything is printed; any send or server
	 * failure surfaces as a PrintException from this call.
	 */
	@Override
	public PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal amount, Currency mainCurrView,  FiscalPrinter.PaymentType paymentType, FiscalReceipt receipt) throws PrintException {
		ReKNewTicketRequest request = buildTicketrequest(IRetailRequest.ReceiptType.payment, amount, paymentType, receipt);

		createOnlineTicket(request);

		return new ReKCloudStream(request);
	}

	/**
	 * This override declares no checked exception, so a failed send is rethrown as an unchecked
	 * IllegalStateException carrying the same message.
	 */
	@Override
	public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal amount, Currency mainCurrView, FiscalPrinter.PaymentType paymentType, FiscalReceipt receipt) {
		ReKNewTicketRequest request = buildTicketrequest(IRetailRequest.ReceiptType.refund, amount, paymentType, receipt);
		try {
			createOnlineTicket(request);
		} catch (PrintException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return new ReKCloudStream(request);
	}

	/**
	 * Only checks that URL, key, login and password are present; no connection is made. A null
	 * xmlPrinter fails here with a NullPointerException rather than DeviceNotFoundException.
	 */
	@Override
	public void open() throws DeviceNotFoundException {
		if (xmlPrinter.getCloudSettings() == null || xmlPrinter.getCloudSettings().getUrl() == null ||  xmlPrinter.getCloudSettings().getKey() == null ||  xmlPrinter.getCloudSettings().getLogin() == null || xmlPrinter.getCloudSettings().getPassword() == null)
			throw new DeviceNotFoundException("No settings");
	}

	@Override
	public void close() {

	}

	/**
	 * Plain documents are not supported; callers receive null.
	 */
	@Override
	public PrinterStream openDocument() {
		return null;
	}

	/**
	 * Holds the most recent reply; each send overwrites it.
	 */
	private ReKNewTicketResponse response;

	/**
	 * Retries only I/O failures, pausing one second between tries; a sixth consecutive I/O failure
	 * throws. API errors, an empty reply, or a reply with a non-null code fail immediately without
	 * a retry.
	 */
	private void createOnlineTicket(ReKNewTicketRequest request) throws PrintException {
		int sendAttempt = 0;

		try {
			while (true) {
				try {
					response = createReceipt(request);
					Main.logger.debug("PrintDocument {}", response);
					// Cleared before every attempt, so after a failed I/O attempt the map is empty
					// rather than holding the previous ticket's values.
					extraFields.clear();
					if (response != null) {
						extraFields.put("order.qr", response.qrCode);
						extraFields.put("date", response.data.ticket.dateTime.date.toPlainString());
						extraFields.put("time", response.data.ticket.dateTime.time.toPlainString());



						extraFields.put("kkm.fp", response.ticketNumber);
						// The first info line shows a sale caption for sell operations; every
						// other operation, including sell returns, gets the return caption.
						if (response.data.ticket.operation == ReKNewTicketRequest.OperationType.OPERATION_SELL) {
							extraFields.put("info.line.1", fillSpaces("Продажа: " + response.shiftDocumentNumber) + fillSpaces("Смена: " + response.shiftNumber));
						} else {
							extraFields.put("info.line.1", fillSpaces("Возврат: " + response.shiftDocumentNumber) + fillSpaces("Смена: " + response.shiftNumber));
						}
						extraFields.put("info.line.2", fillSpaces("Дата: " + response.data.ticket.dateTime.date.toPlainString())
								+ fillSpaces("Время: " + response.data.ticket.dateTime.time.toPlainString()) );
						extraFields.put("info.line.3", fillSpaces("ФП: " + response.ticketNumber)  + fillSpaces("Кассир: " + cashierName));
					}
				} catch (IOException e) {
					logger.warn("Error sending to the remote ECR", e);
					// Pre-increment means failures one to five retry and the sixth throws, so at
					// most six sends are made.
					if (++sendAttempt > 5) {
						throw new PrintException("Error sending to the remote ECR, attempts exceeded", e);
					}
					// Interruption during this pause exits through the outer catch, which restores
					// the interrupt flag.
					Thread.sleep(1000);
					continue;
				} catch (BaseRemotePrinter.APIException e) {
					logger.warn("Remote ECR error", e);
					throw new PrintException("Can't send receipt to the remote ECR: " + e.getMessage(), e);
				}

				if (response == null) {
					throw new PrintException("Empty response from the remote ECR");
				}
				// A non-null code in the reply marks a server-side rejection; its message becomes
				// the PrintException text.
				if (response.code != null) {
					logger.warn("Can't add fiscal order: {}", response.message);
					throw new PrintException(response.message);
				}
				Main.logger.debug("Receipt was sent");


				break;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new PrintException("Printing interrupted");
		}
	}

	/**
	 * Only the stream type is checked; the ticket was already sent when the document was opened.
	 */
	@Override
	public void printDocument(PrinterStream document) throws PrintException {
		Main.logger.debug("ReKassa printDocument");

		if (!(document instanceof ReKCloudStream)) throw new PrintException("Not a fiscal document");
	}

	/**
	 * Filled by createOnlineTicket and handed out as the live map, so callers see it change on the
	 * next ticket.
	 */
	Map<String,String> extraFields = new HashMap<String,String>();
	public Map<String, String> extraFields() {
		return extraFields;
	}

	int columnLength = 25;

	/**
	 * Right-pads to columnLength: a 9-character text gains 16 spaces to reach 25. Longer text is
	 * returned unchanged, so two joined columns can exceed 50 characters.
	 */
	private String fillSpaces(String str) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < columnLength) {
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Builds one item per sale item, with numbered sections and per-item tax, then totals, payment
	 * and an optional discount. The amount argument only sets the card total and the cash amount
	 * taken.
	 */
	private ReKNewTicketRequest buildTicketrequest(IRetailRequest.ReceiptType type, BigDecimal amount, FiscalPrinter.PaymentType paymentType,  FiscalPrinter.FiscalReceipt receipt) {
		ReKNewTicketRequest request = new ReKNewTicketRequest();
		// Tax amounts are rounded to this currency's fraction digits, not to the receipt's.
		Currency mainCurrView = CurrencyManager.getMainCurrency();

		if (type == IRetailRequest.ReceiptType.payment) {
			request.operation = ReKNewTicketRequest.OperationType.OPERATION_SELL;
		} else {
			request.operation = ReKNewTicketRequest.OperationType.OPERATION_SELL_RETURN;
		}

		request.dateTime = new ReKNewTicketRequest.DateTime(new GregorianCalendar());
		request.domain = new ReKNewTicketRequest.Domain();

		// Sum of price times quantity over all items, before any discount.
		BigDecimal totalAmount = new BigDecimal(0);

		request.items = new ArrayList<>();
		int index = 1;
		for (SaleItem item : receipt.getItems()) {
			ReKNewTicketRequest.Item itemRequest = new ReKNewTicketRequest.Item();
			itemRequest.commodity = new ReKNewTicketRequest.Item.Commodity();
			itemRequest.commodity.name = item.getName();
			// Section codes are the item positions as text, starting at "1".
			itemRequest.commodity.sectionCode = ""+ index++;
			// intValue() truncates: a quantity of 1.5 gives 1500 and 1.2345 gives 1234.
			itemRequest.commodity.quantity = item.getQuantity().multiply(new BigDecimal(1000)).intValue(); // quantity in thousands
			itemRequest.commodity.price = new ReKNewTicketRequest.Price(item.getPrice());

			itemRequest.commodity.sum = new ReKNewTicketRequest.Price(item.getPrice().multiply(item.getQuantity())); // Вычисляем общую сумму за товар

			// Each item gets a single auxiliary entry giving its unit type.
			itemRequest.commodity.auxiliary.add(new ReKNewTicketRequest.Item.Commodity.Auxiliary(ReKNewTicketRequest.Item.Commodity.AuxiliaryKeys.UNIT_TYPE.name(), ReKNewTicketRequest.Item.Commodity.UnitTypes.getByIRetailType(item.getUnitType()).name()));

			double taxRate = item.getTaxRate();
			if (taxRate > 0) {
				// Tax is extracted from a tax-inclusive sum: 2 units at 1000 with a 12% rate give
				// 2000 / 1.12 = 1785.71 at two fraction digits, so the tax is 214.29.
				BigDecimal sumWithoutTax = item.getPrice().multiply(item.getQuantity()).divide(new BigDecimal(1 + taxRate / 100), mainCurrView.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
				BigDecimal tax = item.getPrice().multiply(item.getQuantity()).subtract(sumWithoutTax);

				ReKNewTicketRequest.Tax taxField = new ReKNewTicketRequest.Tax();
				taxField.isInTotalSum = true;
				// A 12% rate becomes 12000; the cast truncates any finer fraction.
				taxField.percent = (int) (taxRate * 1000); //thousands
				taxField.sum = new ReKNewTicketRequest.Price(tax);
				itemRequest.commodity.taxes.add(taxField);
			}
			request.items.add(itemRequest);

			totalAmount = totalAmount.add(item.getPrice().multiply(item.getQuantity())); // Считаем общую сумму чека, пока что как сумма сумм items
		}

		request.amounts = new ReKNewTicketRequest.Amount();
		ReKNewTicketRequest.Price price = new ReKNewTicketRequest.Price(amount);

		// For card payments the total is the amount passed in; for any other payment type it is
		// the computed item sum.
		if (paymentType == PaymentType.card) {
			request.amounts.total = price;
		} else {
			request.amounts.total = new ReKNewTicketRequest.Price(totalAmount); // В случае наличных берём посчитанную выше сумму items
		}


		// Проверяем taken in the case of cash payment
		if (type == IRetailRequest.ReceiptType.payment && paymentType == PaymentType.cash) {
			// For a cash sale, paying 5000 against an item sum of 2000 sends 5000 taken and 3000
			// change; the change is negative if less than the sum is paid. Refunds get neither
			// field.
			request.amounts.taken = price;
			request.amounts.change = new ReKNewTicketRequest.Price(amount.subtract(totalAmount));
		}

		// A discount is sent only when it exists and is above zero; totals and payment are not
		// reduced by it.
		if (receipt.getDiscount() != null && receipt.getDiscount().getAmount().compareTo(BigDecimal.ZERO) > 0) {
			request.amounts.discount = new ReKNewTicketRequest.Amount.Modifier();
			request.amounts.discount.sum = new ReKNewTicketRequest.Price(receipt.getDiscount().getAmount());
		}

		request.payments = new ArrayList<>();
		// There is exactly one payment entry, and it always uses the item sum, even when a card
		// total differs from it.
		request.payments.add(new ReKNewTicketRequest.Payment(paymentType == PaymentType.card ? ReKNewTicketRequest.Payment.PaymentType.PAYMENT_CARD : ReKNewTicketRequest.Payment.PaymentType.PAYMENT_CASH, new ReKNewTicketRequest.Price(totalAmount)));

		System.out.println("\n\n\n***request.purchase.products -> " + request);

		return request;
	}

	/**
	 * Resolves the transaction manager on first use and delegates the HTTP exchange to it.
	 */
	protected ReKNewTicketResponse createReceipt(ReKNewTicketRequest request) throws IOException, BaseRemotePrinter.APIException {
		Main.logger.debug("createReceipt {}", request);


		if (transactionMan == null)
			transactionMan = Main.findService(ReKassaTransactionManager.class);
		return transactionMan.newTicket(request);

	}

	protected ReKNewTicketResponse checkReceiptStatus(String externalId) throws IOException, BaseRemotePrinter.APIException {
		Map<String, String> params = new HashMap<>();
		params.put("external_order_id", externalId);
		return null;
	}


	/**
	 * Keeps the sent request so the caller has a fiscal stream object; every print call is
	 * ignored, and getLineWidth returns 0.
	 */
	public static class ReKCloudStream implements PrinterFiscalStream {
		protected ReKNewTicketRequest request;
		protected ReKNewTicketResponse response;
		protected String fd;
		protected String fpd;
		protected int receiptNumber;


		public ReKCloudStream(ReKNewTicketRequest request) {
			this.request = request;
			System.out.println("\n\n\n***request.purchase.products -> " + request);
		}

		@Override
		public void printBarcode(String barcode, int width) {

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
		public int getLineWidth(boolean big) {
			return 0;
		}

		@Override
		public void startLine(boolean big) {

		}

		@Override
		public void endLine() {

		}

		@Override
		public void printPreloadedImage(int number, int paperWidth) {

		}

		@Override
		public void printImage(BufferedImage bitmap) {

		}

		@Override
		public void openCashBox() {

		}

		/**
		 * These getters return fields the constructor leaves unset, so they give null, null and 0
		 * unless a subclass assigns them.
		 */
		@Override
		public String getFiscalDocument()  {
			return fd;
		}

		@Override
		public String getFiscalSign()  {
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

	@Override
	public PrinterStatus getStatus() {
		return PrinterStatus.ok;
	}

	@Override
	public boolean supportsPreloadedImages() {
		return false; // there are no images
	}

	@Override
	public void clearUploadedImages() throws IOException {
		// not used
	}

	/**
	 * Image upload is refused, matching supportsPreloadedImages() returning false.
	 */
	@Override
	public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
		throw new UnsupportedOperationException("no images");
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

	/**
	 * Swing form for the cloud URL, API key, cash login, PIN and password, with a button that
	 * tests the login in the background.
	 */
	private class ReKassaConfigPanel extends DeviceConfigPanel {

		private JTextField txtUrl;
		private JTextField txtApiKey;
		private JTextField txtCashLogin;
		private JTextField txtCashPIN;
		private JTextField txtPassword;
		private JButton btnCheckLink;
		private JLabel labelConnectionPass;


		private ReKassaConfigPanel() {
			super(new MigLayout(""));

			JPanel panelFiscal = new JPanel(new MigLayout("gapx 20,fillx"));
			panelFiscal.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.rek.fiscal_settings")));
			add(panelFiscal, "grow, sg panel");

			panelFiscal.add(new JLabel(Configurator.getString("captions.rek.fiscal_url")), "wrap");
			txtUrl = new JTextField(40);
			panelFiscal.add(txtUrl, "growx, wrap");

			panelFiscal.add(new JLabel(Configurator.getString("captions.rek.apikey")), "wrap");
			txtApiKey = new JTextField(40);
			panelFiscal.add(txtApiKey, "growx,wrap");

            panelFiscal.add(new JLabel(Configurator.getString("captions.rek.cash.id")), "wrap");
			txtCashLogin = new JTextField(40);
			panelFiscal.add(txtCashLogin, "growx,wrap");

			panelFiscal.add(new JLabel(Configurator.getString("captions.rek.cash.pin")), "wrap");
			txtCashPIN = new JTextField(40);
			panelFiscal.add(txtCashPIN, "growx,wrap");

			panelFiscal.add(new JLabel(Configurator.getString("captions.rek.password")), "wrap");
			txtPassword = new JTextField(40);
			panelFiscal.add(txtPassword, "growx,wrap");

			btnCheckLink = new JButton(Configurator.getString("captions.rek.check.connection"));
			panelFiscal.add(btnCheckLink, "wrap");

			labelConnectionPass = new JLabel("Connection...");
			panelFiscal.add(labelConnectionPass, "wrap");

			// The listener runs on the Swing event thread, so the check is handed to a background
			// task.
			btnCheckLink.addActionListener((l) -> {
				System.err.println("CheckConnection");
				checkConnection();
			});


			// Fields are prefilled only from non-null saved values; the rest stay empty.
			if (xmlPrinter != null && xmlPrinter.getCloudSettings() != null) {
				if (xmlPrinter.getCloudSettings().getUrl() != null) txtUrl.setText(xmlPrinter.getCloudSettings().getUrl());
				if (xmlPrinter.getCloudSettings().getKey() != null) txtApiKey.setText(xmlPrinter.getCloudSettings().getKey());
				if (xmlPrinter.getCloudSettings().getLogin() != null) txtCashLogin.setText(xmlPrinter.getCloudSettings().getLogin());
				if (xmlPrinter.getCloudSettings().getCashPin() != null) txtCashPIN.setText(xmlPrinter.getCloudSettings().getCashPin());
				if (xmlPrinter.getCloudSettings().getPassword() != null) txtPassword.setText(xmlPrinter.getCloudSettings().getPassword());
			}
		}

		public void checkConnection() {
			ConfigTask.runBackground(new ConfigTask<ReKLoginResponse>() {
				@Override
				public ReKLoginResponse run() throws Exception {
					// The connection test requires key, URL, password and login to be non-empty;
					// the PIN is not used for it.
					if (!txtApiKey.getText().isEmpty() && !txtUrl.getText().isEmpty() && !txtPassword.getText().isEmpty() && !txtCashLogin.getText().isEmpty()) {
						return ReKassaTransactionManager.auth(txtUrl.getText(), txtCashLogin.getText(), txtPassword.getText(), txtApiKey.getText());
					} else {
						throw new Exception("Не заполнен логин или пароль или урл!");
					}
				}

				@Override
				public void success(ReKLoginResponse response) {
					// Success means the login reply carries an id; otherwise the server message is
					// shown in red, or a generic failure text when the reply is null.
					if (response != null && response.id != null) {
						labelConnectionPass.setText("Connection established");
						labelConnectionPass.setForeground(Color.green.darker());
					} else {
						labelConnectionPass.setText(response != null ? response.message : "Connection failed");
						labelConnectionPass.setForeground(Color.red);
					}
				}

				@Override
				public void exception(Exception ex) {
					logger.warn("Enterprise searching error", ex);
					JOptionPane.showMessageDialog(null, Configurator.getString("msg.cfrkz.find_error", ex.getMessage()), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}


		/**
		 * Every field is validated before anything is written to the new settings object, and the
		 * first empty or invalid field aborts with its own message.
		 */
		@Override
		public void saveChanges(Object configObject) throws ConfigurationException {
			// The new settings object is attached before validation, so a failed check leaves the
			// config holding this unfilled object.
			XmlPrinter.XmlCloudSettings xmlCloud = new XmlPrinter.XmlCloudSettings();
			((XmlPrinter)configObject).setCloudSettings(xmlCloud);

			// Only the URL syntax is checked; the created URL is discarded.
			try {
				new URL(txtUrl.getText());
			} catch (MalformedURLException e) {
				throw new ConfigurationException(Configurator.getString("msg.rek.set_url"));
			}
			if (txtApiKey.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.rek.set_api_key"));
			if (txtCashLogin.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.rek.set_login"));
			if (txtCashPIN.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.rek.set_pin"));
			if (txtPassword.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.rek.set_password"));

			// Exactly one trailing slash is removed; a value ending in two slashes keeps one.
			if (txtUrl.getText().endsWith("/")) {
				xmlCloud.setUrl(txtUrl.getText().substring(0, txtUrl.getText().length() - 1));
			} else {
				xmlCloud.setUrl(txtUrl.getText());
			}
			xmlCloud.setKey(txtApiKey.getText());
			xmlCloud.setLogin(txtCashLogin.getText());
			xmlCloud.setCashPin(txtCashPIN.getText());
			xmlCloud.setPassword(txtPassword.getText());
		}

		@Override
		public void applyDetectedSettings(Object configObject) {
		}

	}

	/**
	 * Returns ofdName, which nothing in this class assigns.
	 */
	public String getOfdName() {
		return ofdName;
	}
}
