/*
 * Lets a serial contactless card reader act as a POS terminal: it finds the reader on a serial
 * port, reads card track 2 data through the reader's contactless transaction command, and sends
 * the card number to a remote payment gateway to pay or cancel. Callers start a session from their
 * own thread, and doStartSession hands a task to the one worker thread that detectDevice starts.
 * The worker's run loop runs the task's prepare and then its perform step, or else shows an idle
 * screen and waits. The task slot and both flags are shared under this object's monitor, and
 * lastPayment links a sale to a later autoreversal.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import com.google.protobuf.ByteString;
import com.termt.intellireader.ContactlessLevel2;
import com.termt.intellireader.Gui;
import com.termt.intellireader.Miscellaneous;
import com.termt.intellireader.contactless.emv_tag.EmvTagOuterClass.EmvTag;
import com.termt.intellireader.contactless.poll.PollForTokenOuterClass.PollForToken;
import com.termt.intellireader.contactless.transaction.Transaction;
import com.termt.intellireader.contactless.transaction.Transaction.TransactionResult;
import com.termt.intellireader.gui.alignment.Alignment.HorizontalAlignment;
import com.termt.intellireader.gui.alignment.Alignment.VerticalAlignment;
import com.termt.intellireader.gui.font.FontOuterClass.Font;
import com.termt.intellireader.gui.picture_id.PictureIdOuterClass.PictureId;
import com.termt.intellireader.gui.screen.Screen.ShowScreen;
import com.termt.intellireader.gui.widget.WidgetOuterClass.HorizontalLayout;
import com.termt.intellireader.gui.widget.WidgetOuterClass.Picture;
import com.termt.intellireader.gui.widget.WidgetOuterClass.Text;
import com.termt.intellireader.gui.widget.WidgetOuterClass.VerticalLayout;
import com.termt.intellireader.gui.widget.WidgetOuterClass.Widget;
import com.termt.intellireader.misc.buzzer.Buzzer;
import com.termt.intellireader.misc.buzzer.Buzzer.MakeSound;
import com.termt.intellireader.misc.device.Device.DeviceInfo;
import com.termt.intellireader.misc.device.Device.ReadDeviceInfo;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring.XmlHost;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.FlowControl;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.Parity;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.StopBits;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.PeripheralDevice;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.SerialDevice.SerialSettingsPanel;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.CommandFailedException;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.MessageType;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.Module;
import net.garvetra.tso.hw.acquiring.drivers.impl.Iyzipay;
import net.garvetra.tso.hw.acquiring.drivers.impl.Iyzipay.CancellationRequest;
import net.garvetra.tso.hw.acquiring.drivers.impl.Iyzipay.PaymentRequest;
import net.garvetra.tso.hw.acquiring.drivers.impl.Iyzipay.PaymentResponse;
import net.garvetra.tso.utils.HexUtils;

public class IntelliReaderTR extends SerialDevice implements PeripheralDevice, PosTerminal, Runnable, ConfigurableDevice {
	/**
	 * Holds the serial and gateway host settings; the config panel reads its host URL and key to
	 * fill in its fields.
	 */
	private XmlAcquiring settings;
	/**
	 * Set by detectDevice from the version the reader reports; stays null until a reader has been
	 * found.
	 */
	private String model;
	/**
	 * The single worker running run(); detectDevice replaces it and close stops it.
	 */
	private Thread thread;
	/**
	 * The hand-off slot for the next session: doStartSession fills it, run takes it, and run's
	 * finally clears it. It is non-null from hand-off until the task ends.
	 */
	private volatile AbstractTask task;
	/**
	 * True only while a task's perform step runs, so a new session can't claim the slot before the
	 * worker has fully finished the previous task.
	 */
	private boolean processing;
	/**
	 * Gateway payment id of the last approved sale, used by the autoreversal task. It is cleared
	 * when a new sale's prepare starts and after every cancellation attempt.
	 */
	private String lastPayment;
	
	/**
	 * Timestamp format for the buyer's login and registration dates in the gateway request; the
	 * other two formats build the reader's transaction date and time digits.
	 */
	private static final SimpleDateFormat IYZI_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat fmtDate = new SimpleDateFormat("yyMMdd");
	private static final SimpleDateFormat fmtTime = new SimpleDateFormat("HHmmss");
	
	/**
	 * Prebuilt reader commands: a device-info query used for detection, and a single 880 Hz, 500
	 * ms tone.
	 */
	private Miscellaneous cmdGetDeviceInfo = Miscellaneous.newBuilder().mergeReadDeviceInfo(ReadDeviceInfo.newBuilder().build()).build();
	private Miscellaneous cmdBeep = Miscellaneous.newBuilder().mergeMakeSound(MakeSound.newBuilder().addMelody(Buzzer.Note.newBuilder().setFrequencyHz(880).setDurationMs(500).build()).build()).build();
	private IntellyReaderProtocol protocol;
	private Iyzipay yizipayService;
	/**
	 * Sent as the client IP in both buyer and cancellation requests.
	 */
	private String thisIP="203.0.113.10";
	
	/**
	 * Passes the serial settings to SerialDevice, or null when there are none. The gateway client
	 * is built only when host settings exist; without it the sale and cancel requests throw, and
	 * their catch blocks report a decline.
	 */
	public IntelliReaderTR(XmlAcquiring settings) {
		super(settings != null && settings.getSerialSettings() != null ? settings.getSerialSettings() : null);
		this.settings = settings;
		if(settings != null && settings.getHost() != null) {
			yizipayService = new Iyzipay(settings.getHost().getIp(), settings.getHost().getKey());
		}
	}

	@Override
	public String getModelName() {
		return model;
	}
	
	/**
	 * Phase one polls in 100 ms steps, for up to 10 s, until no task is queued and none is
	 * performing; wait releases the monitor, so the worker can clear the slot meanwhile. Phase two
	 * publishes the task, wakes the worker, and waits up to 10 s more for the task to start. The
	 * method returns once prepare has succeeded, while perform goes on in the worker thread and
	 * reports only through the listener.
	 */
	private void doStartSession(AbstractTask t) throws AcquiringException {
		long start = System.currentTimeMillis();
		logger.info("Starting session {}...", t);
		synchronized (this) {
			while(task != null || processing) {
				if(System.currentTimeMillis()-start>10000)
					throw new AcquiringException("Couldn't start session, another is active");
				try {
					wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new AcquiringException("Interrupted");
				}
			}
		}
		logger.debug("Initializing...");
		synchronized (this) {
			// notifyAll cuts short the worker's 15 s idle wait in run, so the new task is picked
			// up at once instead of on the next timeout.
			task = t;
			notifyAll();
			start = System.currentTimeMillis();
			// The task is marked started only after prepare() succeeds. If prepare fails, run() clears
			// the task in its finally and this loop ends with the 10 s exception.
			while(!t.started) {
				if(System.currentTimeMillis()-start>10000)
					throw new AcquiringException("Couldn't start session for a long time");
				try {
					wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new AcquiringException("Interrupted");
				}
			}
		}
	}
	
	/**
	 * Queues a SaleTask; the approved or declined result arrives later through the listener
	 * callbacks.
	 */
	@Override
	public void startSaleSession(AcquringListener listener, BigDecimal amount,
			Currency currency, String invoiceId) throws AcquiringException {
		doStartSession(new SaleTask(listener, amount, currency, invoiceId));
	}

	/**
	 * Does nothing; canCancelSession reports false, so a running session is never interrupted from
	 * here.
	 */
	@Override
	public void stopSession() {
	}

	@Override
	public void doSettlement() throws AcquiringException {
		// not supported
	}

	@Override
	public boolean isSettlementRequired() {
		return false;
	}

	@Override
	public boolean canCancelSession() {
		return false;
	}

	/**
	 * The service slugs this terminal offers to the rest of the application.
	 */
	@Override
	public String[] getAllowedServiceSlugs() {
		return new String[] {"external_plastic_cards", "external_plastic_nonitgerated"};
	}

	@Override
	public void startRefundSession(AcquringListener listener, String rrn,
			String invoiceId, Currency currency, BigDecimal amount,
			BigDecimal originalAmount) throws AcquiringException {
		throw new AcquiringException("Not supprted");
	}

	/**
	 * Cancels the last approved sale by its stored payment id; if no sale has been approved since
	 * the last sale attempt or cancellation, it fails at once without queueing anything.
	 */
	@Override
	public void startAutoreversalSession(AcquringListener listener,
			Currency currency, String invoiceId) throws AcquiringException {
		if(lastPayment == null)
			throw new AcquiringException("No last payment");
		doStartSession(new CancelTask(listener, invoiceId));
	}

	@Override
	public void startPreAuthConfirmSession(AcquringListener listener,
			String rrn, String preAuthCode, String invoiceId,
			Currency currency, BigDecimal amount) throws AcquiringException {
		// not supported
	}

	/**
	 * Pre-authorisation runs the same SaleTask as a plain sale, so it makes an immediate payment.
	 */
	@Override
	public void startPreAuthSession(AcquringListener listener, BigDecimal amount,
			Currency currency, String invoiceId) throws AcquiringException {
		doStartSession(new SaleTask(listener, amount, currency, invoiceId));
	}

	/**
	 * Interrupts the worker, which ends its loop and closes the port in run's finally, and waits
	 * up to 3 s for it before the base class closes the rest.
	 */
	@Override
	public void close() {
		if(thread != null && thread.isAlive()) {
			thread.interrupt();
			try {
				thread.join(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		super.close();
	}

	/**
	 * The reader is offered to the base class at 115200 baud, 8 data bits, no parity, one stop bit
	 * and no flow control.
	 */
	@Override
	protected int[] getCommonBaudRates() {
		return new int[] {115200};
	}

	@Override
	protected int[] getCommonDataBits() {
		return new int[] {8};
	}

	@Override
	protected Parity[] getCommonParities() {
		return new Parity[] {Parity.none};
	}
	
	@Override
	protected StopBits[] getCommonStopBits() {
		return new StopBits[] {StopBits.one};
	}

	@Override
	protected FlowControl getCommonFlowControl() {
		return FlowControl.none;
	}

	/**
	 * Stops any earlier worker, then binds a new protocol to the probed port and asks for device
	 * info with a 1 s timeout. On a reply it records the model, beeps, starts a fresh worker and
	 * returns true. An I/O error, a timeout or an error reply returns false and leaves no worker
	 * running.
	 */
	@Override
	public boolean detectDevice(SerialPort port) {
		if(thread != null && thread.isAlive()) {
			thread.interrupt();
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		protocol = new IntellyReaderProtocol(port);
		try {
			protocol.sendMessage(Module.MISC, MessageType.COMMAND, cmdGetDeviceInfo);
			DeviceInfo deviceInfo;
			try {
				deviceInfo = (DeviceInfo) protocol.receiveMessage(1000, DeviceInfo.class);
			} catch (CommandFailedException e) {
				logger.error("Response received but with error message: "+e.getMessage());
				return false;
			}
			logger.info("IntelliReader S/N {} V{} was found", deviceInfo.getSerialNumber(), deviceInfo.getIntellireaderVersion());
			model="IntelliReader "+deviceInfo.getIntellireaderVersion();
			beep(protocol);
			thread = new Thread(this);
			thread.start();
			return true;
		} catch (IOException e) {
			logger.warn("Error sending message", e);
		} catch (TimeoutException e) {
			logger.info("Device not found");
		}
		return false;
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		// Wraps the base class's serial settings panel, which this cast requires to be a
		// SerialSettingsPanel, inside the panel that also edits the gateway URL and key.
		return new IntelliReaderConfigPanel((SerialSettingsPanel) super.getConfigPanel());
	}
	
	/**
	 * Uses the protocol field, not the argument, with a 250 ms reply timeout. Failures are only
	 * logged, so a missing tone never stops a session.
	 */
	private void beep(IntellyReaderProtocol protocol) {
		try {
			this.protocol.transactMessage(Module.MISC, MessageType.COMMAND, cmdBeep, 250, null);
		} catch (CommandFailedException | TimeoutException | IOException e) {
			logger.warn("Couldn't beep: "+e.getMessage());
		}
	}
	
	/**
	 * Shows a title over a row of three card-scheme logos. The worker calls it on every idle pass,
	 * at most every 15 s unless a session wakes it, and a failure to show it is only logged.
	 */
	private void showIdleScreen(IntellyReaderProtocol protocol) {
		
		VerticalLayout rootLayout = VerticalLayout.newBuilder()
			    .addWidgets(Widget.newBuilder()
			      .setText(Text.newBuilder()
			          .setText("iCoffee")
			          .setFont(Font.LARGE_FONT)
			          .build())
			        .build())
			    .addWidgets(Widget.newBuilder()
			      .setHorizontalLayout(HorizontalLayout.newBuilder()
			        .addWidgets(Widget.newBuilder()
			          .setPicture(Picture.newBuilder()
			            .setPictureId(PictureId.VISA_LOGO)
			            .setVerticalAlignment(VerticalAlignment.BOTTOM)
			            .setHorizontalAlignment(HorizontalAlignment.LEFT)
			            .build())
			          .build())
			        .addWidgets(Widget.newBuilder()
			          .setPicture(Picture.newBuilder()
			            .setPictureId(PictureId.MASTERCARD_LOGO)
			            .setVerticalAlignment(VerticalAlignment.BOTTOM)
			            .build())
			          .build())
			        .addWidgets(Widget.newBuilder()
			          .setPicture(Picture.newBuilder()
			            .setPictureId(PictureId.UNIONPAY_LOGO)
			            .setVerticalAlignment(VerticalAlignment.BOTTOM)
			            .setHorizontalAlignment(HorizontalAlignment.RIGHT)
			            .build())
			          .build())
			        .build())
			      .build())
			    .build();
			Widget root = Widget.newBuilder()
			  .setVerticalLayout(rootLayout)
			  .build();
			ShowScreen showScreen = ShowScreen.newBuilder()
			  .setRoot(root)
			  .build();
			try {
				protocol.transactMessage(Module.GUI, MessageType.COMMAND, Gui.newBuilder().mergeShowScreen(showScreen).build(), 1000, null);
			} catch (IOException | TimeoutException | CommandFailedException e) {
				logger.warn("Couldn't show idle screen", e);
			}
	}
	
	/**
	 * Shows the approved picture after a successful payment; like the wait and failure screens,
	 * display errors are logged and ignored.
	 */
	private void showSuccessScreen(IntellyReaderProtocol protocol) {
		VerticalLayout rootLayout = VerticalLayout.newBuilder()
			    .addWidgets(Widget.newBuilder().setPicture(Picture.newBuilder()
			            .setPictureId(PictureId.APPROVED)
			            .setVerticalAlignment(VerticalAlignment.CENTER_VERTICALLY)
			            .setHorizontalAlignment(HorizontalAlignment.CENTER_HORIZONTALLY)
			            .build()).build())
			    .build();
			Widget root = Widget.newBuilder()
			  .setVerticalLayout(rootLayout)
			  .build();
			ShowScreen showScreen = ShowScreen.newBuilder()
			  .setRoot(root)
			  .build();
			try {
				protocol.transactMessage(Module.GUI, MessageType.COMMAND, Gui.newBuilder().mergeShowScreen(showScreen).build(), 1000, null);
			} catch (IOException | TimeoutException | CommandFailedException e) {
				logger.warn("Couldn't show idle screen", e);
			}
	}
	
	/**
	 * Shows the awaiting picture while the gateway request is in flight.
	 */
	private void showWaitScreen(IntellyReaderProtocol protocol) {
		VerticalLayout rootLayout = VerticalLayout.newBuilder()
			    .addWidgets(Widget.newBuilder().setPicture(Picture.newBuilder()
			            .setPictureId(PictureId.AWAITING)
			            .setVerticalAlignment(VerticalAlignment.CENTER_VERTICALLY)
			            .setHorizontalAlignment(HorizontalAlignment.CENTER_HORIZONTALLY)
			            .build()).build())
			    .build();
			Widget root = Widget.newBuilder()
			  .setVerticalLayout(rootLayout)
			  .build();
			ShowScreen showScreen = ShowScreen.newBuilder()
			  .setRoot(root)
			  .build();
			try {
				protocol.transactMessage(Module.GUI, MessageType.COMMAND, Gui.newBuilder().mergeShowScreen(showScreen).build(), 1000, null);
			} catch (IOException | TimeoutException | CommandFailedException e) {
				logger.warn("Couldn't show idle screen", e);
			}
	}

	/**
	 * Shows the rejected picture after a declined sale or a failed cancellation request.
	 */
	private void showFailureScreen(IntellyReaderProtocol protocol) {
		VerticalLayout rootLayout = VerticalLayout.newBuilder()
			    .addWidgets(Widget.newBuilder().setPicture(Picture.newBuilder()
			            .setPictureId(PictureId.REJECTED)
			            .setVerticalAlignment(VerticalAlignment.CENTER_VERTICALLY)
			            .setHorizontalAlignment(HorizontalAlignment.CENTER_HORIZONTALLY)
			            .build()).build())
			    .build();
			Widget root = Widget.newBuilder()
			  .setVerticalLayout(rootLayout)
			  .build();
			ShowScreen showScreen = ShowScreen.newBuilder()
			  .setRoot(root)
			  .build();
			try {
				protocol.transactMessage(Module.GUI, MessageType.COMMAND, Gui.newBuilder().mergeShowScreen(showScreen).build(), 1000, null);
			} catch (IOException | TimeoutException | CommandFailedException e) {
				logger.warn("Couldn't show idle screen", e);
			}
	}
	
	/**
	 * Builds a one-item basket whose price equals the whole payment amount, so the basket total
	 * matches the request's price.
	 */
	private List<PaymentRequest.BasketItem>createBasketItems(BigDecimal price) {
		List<PaymentRequest.BasketItem> basketItems = new ArrayList<>();
	    PaymentRequest.BasketItem firstBasketItem = new PaymentRequest.BasketItem();
	    firstBasketItem.setId("BI101");
	    firstBasketItem.setName("Coffee");
	    firstBasketItem.setCategory1("Drinks");
	    firstBasketItem.setItemType("PHYSICAL");
	    firstBasketItem.setPrice(price);
	    basketItems.add(firstBasketItem);
		return basketItems;
	}
	
	/**
	 * Fills the buyer block with fixed values. The id "BY" plus the current milliseconds mod 1000
	 * ranges from BY0 to BY999, so it repeats. Last login is set 2 minutes (120000 ms) and
	 * registration 20 minutes (1200000 ms) before now.
	 */
	private PaymentRequest.Buyer createBuyer() {
		PaymentRequest.Buyer buyer = new PaymentRequest.Buyer();
	    buyer.setId("BY" + System.currentTimeMillis() % 1000);
	    buyer.setName("Unknown");
	    buyer.setSurname("Fellow");
	    buyer.setGsmNumber("+905350000000");
	    buyer.setEmail("email@email.com");
	    buyer.setIdentityNumber("74300864791");
	    buyer.setLastLoginDate(IYZI_DATE_FMT.format(new Date(new Date().getTime() - 120000L)));
	    buyer.setRegistrationDate(IYZI_DATE_FMT.format(new Date(new Date().getTime() - 1200000L)));
	    buyer.setRegistrationAddress("Nidakule Göztepe, Merdivenköy Mah. Bora Sok. No:1");
	    buyer.setIp(thisIP);
	    buyer.setCity("Istanbul");
	    buyer.setCountry("Turkey");
	    buyer.setZipCode("34732");
	    return buyer;
	  }

	  /**
	   * Returns a new address object on each call; the payment request uses two separate instances
	   * for billing and shipping.
	   */
	  private PaymentRequest.Address createAddress() {
		  PaymentRequest.Address address = new PaymentRequest.Address();
	    address.setContactName("Jane Doe");
	    address.setCity("Istanbul");
	    address.setCountry("Turkey");
	    address.setAddress("Nidakule Göztepe, Merdivenköy Mah. Bora Sok. No:1");
	    address.setZipCode("34742");
	    return address;
	  }
	  
	  /**
	   * Price and paid price are both the full amount, with one installment. The basket id is "B"
	   * plus a random number from 0 to 9999, and the card is sent with a fixed holder name and is
	   * not registered. The currency argument is not placed in the request.
	   */
	  private PaymentRequest createPaymentRequest(String conversationId, BigDecimal amount, Currency currency, String pan, String expMonth, String expYear) {
		    PaymentRequest request = new PaymentRequest();
		    request.setLocale("TR");
		    request.setConversationId(conversationId);
		    request.setPrice(amount);
		    request.setPaidPrice(amount);
		    request.setBasketId("B" + new Random().nextInt(10000));
		    request.setPaymentChannel("WEB");
		    request.setPaymentGroup("PRODUCT");
		    request.setInstallment(1);

		    PaymentRequest.PaymentCard paymentCard = new PaymentRequest.PaymentCard();
		    paymentCard.setCardHolderName("Unknown Fellow");
	        paymentCard.setCardNumber(pan);
	        paymentCard.setExpireMonth(expMonth);
	        paymentCard.setExpireYear(expYear);
		    paymentCard.setRegisterCard(0);
		    request.setPaymentCard(paymentCard);

		    request.setBasketItems(createBasketItems(amount));
		    request.setBuyer(createBuyer());
		    request.setBillingAddress(createAddress());
		    request.setShippingAddress(createAddress());

		    return request;
		  }
	  
	  /**
	   * Identifies the payment to cancel only by its gateway payment id; the conversation id is
	   * the caller's current time in milliseconds.
	   */
	  private CancellationRequest createCancelRequest(String conversationId, String paymentId) {
		  CancellationRequest request = new CancellationRequest();
		    request.setLocale("TR");
		    request.setConversationId(conversationId);
		    request.setPaymentId(paymentId);
		    request.setIp(thisIP);
		    return request;
	  }
	
	@Override
	public void run() {
		try {
		while(!Thread.currentThread().isInterrupted()) {
			// Each pass closes and reopens the port and re-points the protocol at it, so a port
			// error on one pass is retried on the next. Opening failures are retried after 2 s.
			if(port != null) {
				port.close();
				port = null;
			}
			try {
				port = this.openPort(detected);
			} catch (PortInUseException | UnsupportedCommOperationException | NoSuchPortException e1) {
				logger.warn("Error opening port", e1);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			protocol.setPort(port);
			AbstractTask t;
			// The slot is read under the lock and then run outside it, so doStartSession can poll
			// the started flag while prepare and perform talk to the reader.
			synchronized (this) {
				t = task;
			}
			if(t != null) {
				try {
					logger.debug("Starting task {}...", t);
					try {
						// If prepare throws, continue still passes through the finally below. The
						// slot is cleared and started stays false, so the waiting caller times out
						// after 10 s.
						t.prepare();
					} catch (AcquiringException e) {
						continue;
					}
					synchronized (this) {
						// processing is set in the same locked step as started, so a new session
						// sees the slot as busy until the finally clears both.
						processing = true;
						t.started = true;
					}
					logger.debug("Performing task {}...", t);
					t.perform();
				} finally {
					synchronized (this) {
						task = null;
						processing = false;
					}
					logger.debug("Task finished");
				}
			} else {
				// With no task, the idle screen is redrawn and the worker sleeps up to 15 s or
				// until doStartSession notifies it. An interrupt during this wait ends the loop.
				showIdleScreen(protocol);
				synchronized (this) {
					try {
						this.wait(15000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
		} finally {
			if(port != null) {
				port.close();
				port = null;
			}
		}
	}

	/**
	 * A unit of work for the worker thread. prepare runs first and may throw to abort before
	 * started is set. perform must report its outcome to its listener, since the caller has
	 * already returned.
	 */
	private static abstract class AbstractTask {
		/**
		 * Written and read only under the outer object's monitor; doStartSession's second wait
		 * loop ends when run sets it.
		 */
		boolean started;

		public abstract void prepare() throws AcquiringException;

		public abstract void perform();
		
	}

	/**
	 * Takes one contactless card payment: it shows the amount and prompt, reads the card, sends
	 * the card data to the gateway, and then reports the result and shows the result screen.
	 */
	private class SaleTask extends AbstractTask {
		private AcquringListener listener;
		private BigDecimal amount;
		private Currency currency;
		private String invoiceId;
		

		public SaleTask(AcquringListener listener, BigDecimal amount,
				Currency currency, String invoiceId) {
			super();
			this.listener = listener;
			this.amount = amount;
			this.currency = currency;
			this.invoiceId = invoiceId;
		}

		@Override
		public void prepare() throws AcquiringException {
			// Clears the previous sale's payment id first, so a later autoreversal can't cancel an
			// older payment once a new sale has begun.
			lastPayment=null;
			// The amount is cut to two decimals with RoundingMode.DOWN, so 12.345 shows as "12.34
			// TL". A failure to show this screen throws, which aborts the session before perform
			// runs.
			VerticalLayout rootLayout = VerticalLayout.newBuilder()
				    .addWidgets(Widget.newBuilder().setText(Text.newBuilder()
				          .setText("Kartınızı Okutun")
				          .setFont(Font.REGULAR_FONT)
				          .setVerticalAlignment(VerticalAlignment.TOP)
				          .build()).build())
				    .addWidgets(Widget.newBuilder().setPicture(Picture.newBuilder()
				            .setPictureId(PictureId.EMV_CONTACTLESS_SYMBOL)
				            .setVerticalAlignment(VerticalAlignment.CENTER_VERTICALLY)
				            .setHorizontalAlignment(HorizontalAlignment.CENTER_HORIZONTALLY)
				            .build()).build())
				    .addWidgets(Widget.newBuilder().setText(Text.newBuilder()
				          .setText(String.format("%s TL", amount.setScale(2, RoundingMode.DOWN).toString()))
				          .setFont(Font.LARGE_FONT)
				          .setVerticalAlignment(VerticalAlignment.BOTTOM)
				          .build()).build())
				    .build();
				Widget root = Widget.newBuilder()
				  .setVerticalLayout(rootLayout)
				  .build();
				ShowScreen showScreen = ShowScreen.newBuilder()
				  .setRoot(root)
				  .build();
				try {
					protocol.transactMessage(Module.GUI, MessageType.COMMAND, Gui.newBuilder().mergeShowScreen(showScreen).build(), 1000, null);
				} catch (IOException | TimeoutException | CommandFailedException e) {
					throw new AcquiringException("Couldn't show sale screen", e);
				}
				beep(protocol);
		}

		@Override
		public void perform() {
			// Builds the date and time fields from six-digit yyMMdd and HHmmss strings, which
			// fromHex packs into bytes for the reader.
			Date now = new Date();
        	String sDate = fmtDate.format(now); 
        	String sTime = fmtTime.format(now);
        	// The currency code is split into two BCD bytes; for example, 123 gives 123/100 = 1
        	// and (23/10)*16 + 3 = 35 = 0x23, so the bytes are 0x01 0x23. The amount is sent in
        	// hundredths and truncated: 12.345 becomes 1234. The reader polls for a card for 60 s.
        	int cCode = currency.getNumericCode();
        	listener.displayMessage(CardMessageType.insertCard);
        	// country and currency codes are BCD-encoded
			ContactlessLevel2 irMsg = ContactlessLevel2.newBuilder().mergePerformTransaction(Transaction.PerformTransaction.newBuilder()
					.setPollForToken(PollForToken.newBuilder().setTimeout(60000).build()).setAmountAuthorized(amount.multiply(new BigDecimal(100)).longValue())
					.setTransactionDate(ByteString.copyFrom(HexUtils.fromHex(sDate)))
					.setTransactionTime(ByteString.copyFrom(HexUtils.fromHex(sTime)))
					.setTransactionType(ByteString.copyFrom(new byte[] {0}))
					.setTerminalCountryCode(ByteString.copyFrom(new byte[] {7, (byte)0x92}))
					.setTransactionCurrencyCode(ByteString.copyFrom(new byte[] { (byte)(cCode/100), (byte)(cCode%100/10*16 + cCode%10)}))
					.build()).build();
			String track2 = null;
			try {

				// The reply timeout of 60000 ms matches the poll timeout. Tag 0x57 is the EMV
				// Track 2 Equivalent Data; if it appears more than once, the last one wins.
				TransactionResult result = (TransactionResult) protocol.transactMessage(Module.CONTACTLESS_L2, MessageType.COMMAND, irMsg, 60000, TransactionResult.class);
				for(EmvTag t:result.getEmvTagsList()) {
					if(t.getNumber() == 0x57) {
						track2 = HexUtils.toHex(t.getValue().toByteArray());
					}
				}
				// Card read failures report cardError and return without the failure screen or the
				// 2 s pause.
				if(track2 == null) {
					listener.cardError("No track2 data");
					return;
				}
			} catch (IOException | TimeoutException | CommandFailedException e) {
				listener.cardError("Couldn't read card");
				return;
			}
			logger.trace("TRACK2 length: {}", track2.length());
			// In hex track 2 data, 'D' separates the card number from YYMM expiry digits. With 'D'
			// at index 16, the year comes from chars 17–18 and the month from 19–20, so the length
			// must be at least 21. The year is prefixed with "20".
			int nDiv = track2.indexOf('D');
			if(nDiv == -1) {
				listener.cardError("Incorrect track data");
				return;
			}
			String pan = track2.substring(0, nDiv);
			if(track2.length() < nDiv+5) {
				listener.cardError("Incorrect track data");
				return;
			}
			String expYear="20"+track2.substring(nDiv+1, nDiv+3);
			String expMonth=track2.substring(nDiv+3, nDiv+5);
			listener.displayMessage(CardMessageType.sending);
			showWaitScreen(protocol);
			// The current millisecond time serves as the conversation id, so two requests in the
			// same millisecond would share it.
			String conversationId = Long.toString(System.currentTimeMillis());
			try {
			    PaymentRequest payment = createPaymentRequest(conversationId, amount, currency, pan, expMonth, expYear);
			    PaymentResponse response = yizipayService.sendRequest(payment, PaymentResponse.class);
			    // Approval needs all three checks: the response flag, a non-null result and a
			    // status of "success" in any letter case. Anything else, including any exception
			    // from the request, goes to the decline path with an empty field map.
			    if(response.isSuccess() && response.getResult()!=null && response.getResult().getStatus().equalsIgnoreCase("success")) {
			    	// Stored before the listener is told, so an autoreversal started from the
			    	// acceptance callback finds the payment id.
			    	lastPayment=response.getResult().getPaymentId();
					showSuccessScreen(protocol);
					// The slip gets the gateway payment id as the RRN, plus its auth and error
					// codes.
					Map<SlipField, String> m = new HashMap<>();
					m.put(SlipField.RRN, response.getResult().getPaymentId());
					m.put(SlipField.authCode, response.getResult().getAuthCode());
					m.put(SlipField.responseCode, response.getResult().getErrorCode());
					listener.transactionAccepted(m, invoiceId, "");
			    } else {
			    	if(response.getResult() == null)
			    		logger.warn("Transaction declined with message {}", response.getMessage());
			    	else
			    		logger.warn("Transaction declined with code {}: {}", response.getResult().getErrorCode(), response.getResult().getErrorMessage());
					showFailureScreen(protocol);
					listener.transactionDeclined(new HashMap<>());
			    }
			} catch(Exception e) {
			    logger.warn("Error sending payment. Transaction declined", e);
				showFailureScreen(protocol);
				listener.transactionDeclined(new HashMap<>());
			}
			try {
				// The 2 s pause keeps the result screen up before run's next pass redraws the idle
				// screen. An interrupt here re-sets the flag, so the worker loop then exits.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public String toString() {
			return "SaleTask [amount=" + amount + ", currency=" + currency
					+ "]";
		}
	}

	/**
	 * Cancels the payment stored in lastPayment at the gateway. It needs no reader interaction, so
	 * its prepare does nothing and the caller is released as soon as the worker picks it up.
	 */
	private class CancelTask extends AbstractTask {
		private AcquringListener listener;
		private String paymentId;
		
		public CancelTask(AcquringListener listener, String paymentId) {
			this.listener = listener;
			this.paymentId = paymentId;
		}

		@Override
		public void prepare() throws AcquiringException {}
		
		@Override
		public void perform() {
			String conversationId = Long.toString(System.currentTimeMillis());
			listener.displayMessage(CardMessageType.sending);
			try {
			    CancellationRequest cancellation = createCancelRequest(conversationId, lastPayment);
			    PaymentResponse response = yizipayService.sendRequest(cancellation, PaymentResponse.class);
			    // Uses the same three-part success test as the sale. Only the exception path shows
			    // the failure screen; a plain decline just logs and notifies the listener.
			    if(response.isSuccess() && response.getResult()!=null && response.getResult().getStatus().equalsIgnoreCase("success")) {
			    	listener.transactionAccepted(new HashMap<SlipField, String>(), paymentId, "");
			    	logger.debug("Payment {} was cancelled", lastPayment);
			    } else {
			    	if(response.getResult() == null)
			    		logger.warn("Transaction declined with message {}", response.getMessage());
			    	else
			    		logger.warn("Transaction declined with code {}: {}", response.getResult().getErrorCode(), response.getResult().getErrorMessage());
					listener.transactionDeclined(new HashMap<>());
			    }
			} catch(Exception e) {
			    logger.warn("Error sending cancellation", e);
				showFailureScreen(protocol);
				listener.transactionDeclined(new HashMap<>());
			}
			// Cleared after every outcome, so each approved sale can be cancelled through this
			// task at most once.
			lastPayment = null;
		}
	}
	
	/**
	 * Edits the gateway URL and API key above the embedded serial settings panel, starting from
	 * the current host settings when they exist.
	 */
	private class IntelliReaderConfigPanel extends DeviceConfigPanel {
		private DeviceConfigPanel serialPanel;
		private JTextField textUrl;
		private JTextField textApiKey;
		
		IntelliReaderConfigPanel(SerialSettingsPanel serialPanel) {
			super(new MigLayout("aligny top, alignx left"));
			JPanel panelApi = new JPanel(new MigLayout());
			panelApi.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
						Configurator.getString("captions.acquiring.host")));
			add(panelApi, "wrap");
			panelApi.add(new JLabel(Configurator.getString("captions.acquiring.gate_url")), "wrap");
			textUrl = new JTextField(40);
			panelApi.add(textUrl, "wrap");
			panelApi.add(new JLabel(Configurator.getString("captions.acquiring.api_key")), "wrap");
			textApiKey = new JTextField(40);
			panelApi.add(textApiKey, "wrap");
			
			this.serialPanel = serialPanel;
			add(serialPanel);
			if(settings != null && settings.getHost()!=null) {
				if(settings.getHost().getIp()!=null)
					textUrl.setText(settings.getHost().getIp());
				if(settings.getHost().getKey()!=null)
					textApiKey.setText(settings.getHost().getKey());
			}
		}

		/**
		 * Validation happens before anything is written: the URL must parse as a java.net.URL and
		 * the key must be non-empty, or a ConfigurationException stops the save. The config object
		 * must be an XmlAcquiring. It gets fresh serial settings from the embedded panel and a new
		 * host whose ip field holds the URL text.
		 */
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			try {
				new URL(textUrl.getText());
			} catch (MalformedURLException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_url", e.getMessage()));
			}
			if(textApiKey.getText().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.enter_smth", Configurator.getString("captions.acquiring.api_key")));
			XmlSerialSettings serial = new XmlSerialSettings();
			serialPanel.saveChanges(serial);
			XmlHost xmlHost = new XmlHost();
			xmlHost.setIp(textUrl.getText());
			xmlHost.setKey(textApiKey.getText());
			((XmlAcquiring) config).setSerialSettings(serial);
			((XmlAcquiring) config).setHost(xmlHost);
		}
		
		/**
		 * Only the serial part receives detected settings; the gateway fields keep what the user
		 * typed.
		 */
		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);
		}
	}

}
