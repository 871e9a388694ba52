/*
 * Loads print templates, builds and opens the printer driver named in the configuration, and
 * renders templates onto printer streams. It also holds static helpers that turn Code 39, Code
 * 128, QR codes and indexed images into packed bit rows or columns. startModule picks a template
 * file, unmarshals it with JAXB, creates the driver by reflection, uploads template images and
 * starts a watcher thread. Print requests run on daemon threads that take printerLock, which the
 * watcher also holds while it polls status, and results come back through ReceiptListener.
 * processFragment walks the template tree recursively, and printLine fits each styled line to the
 * stream's width.
 */
package net.garvetra.tso.hw.print;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.print.XmlFiscal;
import net.garvetra.tso.config.jaxb.print.XmlFiscalGoods;
import net.garvetra.tso.config.jaxb.print.XmlForeach;
import net.garvetra.tso.config.jaxb.print.XmlIfSet;
import net.garvetra.tso.config.jaxb.print.XmlImageSource;
import net.garvetra.tso.config.jaxb.print.XmlInclude;
import net.garvetra.tso.config.jaxb.print.XmlOpenCashBox;
import net.garvetra.tso.config.jaxb.print.XmlPre;
import net.garvetra.tso.config.jaxb.print.XmlTagB;
import net.garvetra.tso.config.jaxb.print.XmlTagBarcode;
import net.garvetra.tso.config.jaxb.print.XmlTagDiv;
import net.garvetra.tso.config.jaxb.print.XmlTagField;
import net.garvetra.tso.config.jaxb.print.XmlTagFill;
import net.garvetra.tso.config.jaxb.print.XmlTagI;
import net.garvetra.tso.config.jaxb.print.XmlTagImage;
import net.garvetra.tso.config.jaxb.print.XmlTagQRCode;
import net.garvetra.tso.config.jaxb.print.XmlTagU;
import net.garvetra.tso.config.jaxb.print.XmlTemplate;
import net.garvetra.tso.config.jaxb.print.XmlTemplateFragment;
import net.garvetra.tso.config.jaxb.print.XmlTemplates;
import net.garvetra.tso.config.jaxb.print.XmlTextAlign;
import net.garvetra.tso.config.jaxb.print.XmlTextTag;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.TerminalBlocker;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.drivers.ReKassaKZ;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;

public class PrintManager implements AppModule {

	public static final String PRINTER_ERROR_IMAGE = "_printer_error";

	@UiAutowire
	private ProgressWindow progress;

	@UiAutowire
	private NotificationManager notifications;

	@UiAutowire(requiredOnStart = false)
	private ServerNotificator serverNotificator;

	@UiAutowire
	private PosConfiguration config;

	@UiAutowire(requiredOnStart = false)
	private ShopManager shopManager;
	
	@UiAutowire(requiredOnStart = false)
	private ShiftManager shiftManager;

	/**
	 * Set by startModule from the unmarshalled template file; every template lookup in the print
	 * methods reads it.
	 */
	public XmlTemplates templates;

	/**
	 * Stays null when the driver class cannot be created or opened; the public print entry points
	 * check it before queuing work.
	 */
	public PrintDriver printer;
	private PrinterWatcher watcher;
	/**
	 * True only when the driver implements FiscalPrinter and the printer configuration's fiscal
	 * flag is not false; it is assigned before open, so it can be true even when opening fails.
	 */
	private boolean fiscalMode;

	/**
	 * Maps a template image id to its slot in printer memory, or to -1 when the image is kept in
	 * memory and sent inline each time.
	 */
	private Map<String, PreLoadedImage> preLoadedImages = new HashMap<>();

	/**
	 * Held by each background print job and by the watcher's status poll and shift handling, so
	 * those never talk to the device at the same time.
	 */
	private ReentrantLock printerLock = new ReentrantLock();

	private XmlPrinter xmlPrinter;

	private TerminalBlocker terminalBlocker;

	/**
	 * Remembered so that a driver created later in startModule still receives a name set before it
	 * existed.
	 */
	private String cashierName;

	/**
	 * One shared marker, so each replaceNotification for the printer overwrites the previous
	 * printer message rather than adding another.
	 */
	public static NotificationManager.Marker printerMarker = new NotificationManager.Marker(10, true);

	public static String emailSender = "info@mail.example";

	/**
	 * Registers the single progress step that startModule completes with stepIt.
	 */
	@Override
	public void preStartModule() {
		terminalBlocker = Main.findService(TerminalBlocker.class);
		progress.addSteps(1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startModule() throws ConfigurationException {
		// Search order, for example country "KZ" and language "ru": templates-kz.xml if present,
		// else templates-ru.xml, else templates.xml; the language is used as given, without
		// lowercasing.
		File templateFile = null;
		String lang = config.getMainLanguage();
		String country = config.getCountry(); 

		if (country != null) {
			File f = new File(Main.contentPath, "templates-" + country.toLowerCase() + ".xml");
			if (f.exists()) {
				templateFile = f;
			}
		}

		if (templateFile == null && lang != null) {
			File f = new File(Main.contentPath, "templates-" + lang + ".xml");
			if (f.exists()) {
				templateFile = f;
			}
		}

		if (templateFile == null) {
			templateFile = new File(Main.contentPath, "templates.xml");
		}

	    Main.logger.debug("Printer template file is {}", templateFile);
	    // A JAXB failure becomes a ConfigurationException, so start stops here and no driver is
	    // created.
	    try {
	    	JAXBContext ctx = JAXBContext.newInstance(XmlTemplates.class);
	    	templates = (XmlTemplates) ctx.createUnmarshaller().unmarshal(templateFile);
	    } catch (JAXBException e) {
		    throw new ConfigurationException("Error loading print templates", e);
	    }

	    xmlPrinter = PosConfiguration.getInstance().getPrinter(); 
	    
	    // With no printer configuration a fresh XmlPrinter is used, so driver creation is still
	    // attempted with whatever driver name it carries.
	    if (xmlPrinter == null) {
	    	xmlPrinter = new XmlPrinter();
	    }

	    if (xmlPrinter != null) {
		    progress.setProgressText(this, TextResources.getString("progress.init_printer"));
		    boolean printerOpened = false;
		    try {
				// The driver is looked up by simple name inside the drivers package and must have
				// a public constructor taking an XmlPrinter.
				Class<PrintDriver> clazz = (Class<PrintDriver>) Class.forName("net.garvetra.tso.hw.print.drivers." + xmlPrinter.getDriverClassName());
				printer = clazz.getConstructor(XmlPrinter.class).newInstance(xmlPrinter);
				// Example: fiscal flag null means fiscal whenever the driver is a FiscalPrinter;
				// false means never; true means only if the driver is a FiscalPrinter.
				if (xmlPrinter.getFiscal() != null) {
					fiscalMode = printer instanceof FiscalPrinter && xmlPrinter.getFiscal();
				} else {
					fiscalMode = printer instanceof FiscalPrinter;
				}
		        // printerOpened records whether the catch below must close the device after a
		        // later step fails.
		        printer.open();
		        printerOpened = true;

				if (printer instanceof FiscalPrinter && cashierName != null) {
					((FiscalPrinter) printer).setCashierName(cashierName);
				}

				if(printer instanceof FiscalPrinter) {
					((FiscalPrinter)printer).setPosInfo(config.getShop().getDeviceId(), shopManager.getShopPosAddress());
				}

				// Images are uploaded only after open succeeded, because uploading talks to the
				// device.
				loadTemplateImages();
		    } catch (DeviceNotFoundException e) {
			    Main.logger.warn("Printer {} not detected", xmlPrinter.getDriverClassName());
			    printer = null;
		    } catch (Exception e) {
			    Main.logger.error("Error instantiating printer driver", e);
			    if (printerOpened) {
			    	printer.close();
			    }
			    printer = null;
		    }

			// The watcher runs only with a working driver, so status changes are tracked only in
			// that case.
			if (printer != null) {
				watcher = new PrinterWatcher();
				watcher.start();
			}

			// Without a driver the user sees a printer notification, and in fiscal mode the
			// terminal is blocked until the watcher clears the reason.
			if (printer == null) {
				notifications.replaceNotification(new NotificationManager.Notification(printerMarker, TextResources.getString("msg.printer.not_started"), true));
				if (fiscalMode) {
					terminalBlocker.addBlockReason(TerminalBlocker.BlockReason.KKMNotReady);
				}
			}

		}

		// Completes the step from preStartModule whether or not the printer started.
		progress.stepIt();
	}

	public void loadTemplateImages() {
		if (progress != null) {
			progress.setProgressText(this, TextResources.getString("progress.load_printer_images"));
		}

		// Load images into printer
		if(templates.getImages() != null) {
			File imgPath = new File(Main.contentPath, "templates");

			boolean printerError = false;
			try {
				if (printer.supportsPreloadedImages()) {
					printer.clearUploadedImages();
				}
			} catch (IOException e) {
				Main.logger.warn("Error cleaning images from printer", e);
				printerError = true;
			}

			if (!printerError) {
				for(XmlImageSource imgSrc : templates.getImages()) {
					try {
						BufferedImage image = ImageIO.read(new File(imgPath, imgSrc.getFile() + printer.getResolution().getSuffix() + ".png"));
						if (printer.supportsPreloadedImages()) {
							int idx = printer.uploadImage(image);
							preLoadedImages.put(imgSrc.getId(), new PreLoadedImage(idx, image));
							Main.logger.debug("Image {} loaded into printer", imgSrc.getFile());
							// continue skips the -1 entry below, which is only for drivers without
							// image memory.
							continue;
						}

						preLoadedImages.put(imgSrc.getId(), new PreLoadedImage(-1, image));
					} catch (Exception e) {
						Main.logger.warn("Error uploading image " + imgSrc.getId() + " to printer", e);
					}
				}
			}
		}
	}

	/**
	 * The watcher is interrupted and given up to five seconds to stop before the driver is closed,
	 * so it is not polling a device being closed.
	 */
	@Override
	public void stopModule() {
		if (watcher != null) {
			watcher.interrupt();
			try { watcher.join(5000); } catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (printer != null) {
			printer.close();
		}
	}

	/**
	 * Stores the name and forwards it at once when a fiscal driver already exists.
	 */
	public void setCashierName(String name) {
		cashierName = name;
		if (printer instanceof FiscalPrinter) {
			((FiscalPrinter) printer).setCashierName(name);
		}
	}

	/**
	 * Debug mode always reports ok; with no driver, an installed printer reads as ioError and an
	 * absent one as ok; any exception from the driver also becomes ioError. This call does not
	 * take printerLock.
	 */
	public PrinterStatus getPrinterStatus() {
		if (PosConfiguration.isDebug()) {
			return PrinterStatus.ok;
		}

		if (printer == null) {
			return isInstalled() ? PrinterStatus.ioError : PrinterStatus.ok;
		}

		PrinterStatus status = PrinterStatus.ok;
		try {
			status = printer.getStatus();
		} catch (Exception e) {
			Main.logger.error("Printer status check error {}", e.getLocalizedMessage());
			status = PrinterStatus.ioError;
		}

		return status;
	}

	public String getRegistryNumber() {
		if (printer instanceof FiscalPrinter) {
			return ((FiscalPrinter)printer).getRegistryNumber();
		}

		return null;
	}

	public String getFiscalNumber() {
		if (printer instanceof FiscalPrinter) {
			return ((FiscalPrinter)printer).getFiscalNumber();
		}

		return null;
	}

	public String getINN() {
		if (printer instanceof FiscalPrinter) {
			return ((FiscalPrinter)printer).getINN();
		}

		return null;
	}
	
	/**
	 * These shift queries answer false or null for a missing or non-fiscal driver rather than
	 * throwing.
	 */
	public boolean isShiftOpened() {
		if (!isPrinterFiscal()) {
			return false;
		}
		
		return ((FiscalPrinter)printer).isShiftOpen();
	}
	
	public Integer getFiscalShiftNumber() {
		if (!isPrinterFiscal()) {
			return null;
		}
		
		return ((FiscalPrinter)printer).getFiscalShiftNumber();
	}
	
	public boolean isShiftExpired() {
		if (!isPrinterFiscal()) {
			return false;
		}
		
		return ((FiscalPrinter)printer).isShiftExpired();
	}

	/**
	 * Reflects the configuration decided at start, while isPrinterFiscal looks only at the current
	 * driver's type.
	 */
	public boolean isInFiscalMode() {
		return fiscalMode;
	}

	public boolean isPrinterFiscal() {
		if (printer == null) {
			return false;
		}

		return printer instanceof FiscalPrinter;
	}

	/**
	 * Subclasses are tested before the PrintException base, so each gets its own message; only the
	 * KKM error appends the driver's message, and null input yields an empty string.
	 */
	public String getErrorMessageByType(PrintException e) {
		if (e instanceof PrintException.OutOfPaper) {
			return TextResources.getString("msg.printing_no_paper");
		} else {
			if (e instanceof PrintException.KKMErrorException) {
				return TextResources.getString("msg.printing_error") + ": "+e.getMessage();
			} else {
				if (e instanceof PrintException.UncertainPrintResultException) {
					return TextResources.getString("msg.printing_error.uncertain_result");
				} else {
					if (e instanceof PrintException) {
						return TextResources.getString("msg.printing_error");
					} 
				}
			}
		}
		return "";
	}

	/**
	 * Carries the template id and optional listener; print runs on the background thread, and
	 * getResult is read only after print returned without an exception.
	 */
	private abstract static class PrintTask<T extends PrintResult> {
		protected String templateId;
		protected ReceiptListener<T> listener;

		public PrintTask(String templateId) {
			this(templateId, null);
		}

		public PrintTask(String templateId, ReceiptListener<T> listener) {
			this.templateId = templateId;
			this.listener = listener;
		}

		public String getTemplateId() {
			return templateId;
		}

		public ReceiptListener<T> getListener() {
			return listener;
		}

		public abstract void print() throws PrintException;

		protected abstract T getResult();
	}

	private abstract static class FiscalPrintTask extends PrintTask<ReceiptResult> {
		public FiscalPrintTask(String templateId, ReceiptListener<ReceiptResult> listener) {
			super(templateId, listener);
		}
	}

	/**
	 * A bad status is only logged; the job still runs. The thread waits for printerLock, runs the
	 * task, and turns any failure into a PrintException. The lock is released before the listener
	 * is called, so neither other jobs nor the watcher wait on listener code.
	 */
	private void printInBackground(PrintTask task) {
		PrinterStatus status = getPrinterStatus();
		if (!status.isOk()) {
			Main.logger.warn("Couldn't print template {}, printer status is {}", task.getTemplateId(), status);
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				printerLock.lock();
				PrintException error = null;
				try {
					task.print();
					// Without a cutter the user is asked to tear the paper; with one, a
					// half-second pause runs while the lock is still held.
					if (!printer.hasCutter()) {
						MessageBox.show(TextResources.getString("captions.printer"), TextResources.getString("msg.printer_cut"), BoxButton.getBtnOk());
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				} catch (PrintException.OutOfPaper e) {
					Main.logger.warn("Printer is out of paper while printing document " + task.getTemplateId(), e);
					error = e;
				} catch (PrintException.KKMErrorException e) {
					Main.logger.warn("Error printing document " + task.getTemplateId(), e);
					error = e;
				} catch (PrintException.UncertainPrintResultException e) {
					Main.logger.warn("Printing error with uncertain result", e);
					error = e;
				} catch (PrintException e) {
					Main.logger.warn("Error printing document " + task.getTemplateId(), e);
					error = e;
				} catch (Exception e) {
					Main.logger.warn("Error printing document " + task.getTemplateId(), e);
					error = new PrintException("Internal application error", e);
				} finally {
					printerLock.unlock();
				}
				// Without a listener, errors are only logged; with one, an error is also reported
				// to the server as a printer warning.
				if (task.getListener() != null) {
					if (error != null) {
						task.getListener().error(error);
						serverNotificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error);
					} else {
						task.getListener().success(task.getResult());
					}
				}
			}
		});
		// Daemon, so a pending print job does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Renders synchronously on the caller's thread into the caller's stream, without printerLock
	 * and without needing a driver; a missing template throws at once.
	 */
	public void streamDocument(String templateId, Map<String, String> fields, PrinterStream stream) throws PrintException {
		XmlTemplate template = templates.getTemplate(templateId);
		if (template == null) throw new PrintException("No template "+templateId);
		processTemplate(template, stream, fields);
	}

	/**
	 * Asynchronous with no listener, so both result and errors end only in the log.
	 */
	public void printDocument(String templateId, Map<String, String> fields) {
		if (printer == null) {
			Main.logger.warn("Cannot print receipt - no printer");
			return;
		}

		printInBackground(new PrintTask(templateId) {
			public void print() throws PrintException {
				XmlTemplate template = templates.getTemplate(templateId);
				if (template == null) throw new PrintException("No template "+templateId);
				Main.logger.warn("0 Printing {} on {}", templateId, printer.getModelName());
				PrinterStream doc = printer.openDocument();
				processTemplate(template, doc, fields);
				printer.printDocument(doc);
			}

			@Override
			protected PrintResult getResult() {
				return null;
			}
		});
	}
	public void openCashBox(){
		if (printer != null) {
			printer.openCashBox();
		}
	}

	/**
	 * Returns silently, without calling the listener, when no fiscal driver exists; the template
	 * id is fixed to cash.paid.fiscal.
	 */
	public void printReceipt(final boolean paperCopy, final BigDecimal acceptedCash, final FiscalPrinter.PaymentType payType, final FiscalPrinter.FiscalReceipt receipt,
		final Map<String, String> fields, final ReceiptListener<ReceiptResult> receiptListener) { 
		if (printer == null) {
			Main.logger.warn("Cannot print receipt - no printer");
			return;
		}

		if (!(printer instanceof FiscalPrinter)) return;

		printInBackground(new FiscalPrintTask("cash.paid.fiscal", receiptListener) {
			private ReceiptResult result;

			public void print() throws PrintException {
				XmlTemplate template = templates.getTemplate(templateId);
				if (template == null) throw new PrintException("No template "+templateId);
				Main.logger.warn("1 Printing {} on {}", templateId, printer.getModelName());
				PrinterFiscalStream doc = ((FiscalPrinter)printer).openFiscalDocument(paperCopy, acceptedCash, CurrencyManager.getMainCurrency(), payType, receipt);
				// Extra fields from this driver are merged into the caller's map, so the caller
				// sees them after the call.
				if(getPrinter() instanceof ReKassaKZ) {
					fields.putAll(((ReKassaKZ)getPrinter()).extraFields());
				}
				processTemplate(template, doc, fields);
				printer.printDocument(doc);
				// Built after printDocument, so the success callback receives the numbers and sign
				// the fiscal stream holds once printing ended.
				result = new ReceiptResult(doc.getReceiptNumber(), doc.getFiscalDocument(), doc.getFiscalSign(), doc.getReceiptHeader(), doc.getReceiptFooter());
			}

			@Override
			protected ReceiptResult getResult() {
				return result;
			}
		});
	}

	/**
	 * Same flow as printReceipt, but opens a refund document and renders order.refund.fiscal.
	 */
	public void printRefund(final boolean paperCopy, final BigDecimal refundAmount, final FiscalPrinter.PaymentType refundType, final FiscalPrinter.FiscalReceipt receipt,
		final Map<String, String> fields, final ReceiptListener<ReceiptResult> receiptListener) { 
		if (printer == null) {
			Main.logger.warn("Cannot print receipt - no printer");
			return;
		}

		if (!(printer instanceof FiscalPrinter)) return;

		printInBackground(new FiscalPrintTask("order.refund.fiscal", receiptListener) {
			private ReceiptResult result;

			public void print() throws PrintException {
				XmlTemplate template = templates.getTemplate(templateId);
				if (template == null) throw new PrintException("No template "+templateId);
				Main.logger.warn("3 Printing {} on {}", templateId, printer.getModelName());
				PrinterFiscalStream doc = ((FiscalPrinter)printer).openRefundDocument(paperCopy, refundAmount, CurrencyManager.getMainCurrency(), refundType, receipt);
				if(getPrinter() instanceof ReKassaKZ) {
					fields.putAll(((ReKassaKZ)getPrinter()).extraFields());
				}
				processTemplate(template, doc, fields);
				printer.printDocument(doc);
				result = new ReceiptResult(doc.getReceiptNumber(), doc.getFiscalDocument(), doc.getFiscalSign(), doc.getReceiptHeader(), doc.getReceiptFooter());
			}

			@Override
			protected ReceiptResult getResult() {
				return result;
			}
		});
	}

	/**
	 * closeDocument runs once, after the whole template tree has been written.
	 */
	public void processTemplate(XmlTemplate template, PrinterStream out, Map<String, String> fields) {
		processFragment(template, out, fields);
		out.closeDocument();
	}

	/**
	 * Dispatches on each content element's type; unknown types are ignored, and include, if-set,
	 * foreach and fiscal blocks recurse with the same stream.
	 */
	public void processFragment(XmlTemplateFragment template, PrinterStream out, Map<String, String> fields) {
		if (template.getContent() == null) return;
		__line: 
			for (Object o: template.getContent()) {
				if (o instanceof XmlInclude) {
					processFragment(((XmlInclude)o).getInclude(), out, fields);
				} else if (o instanceof XmlIfSet) {
					// The block prints only for a non-null, non-empty value other than "0"; for
					// example "0" hides it while "0.00" shows it.
					String v = fields.get(((XmlIfSet)o).getField());
					if (v != null && !v.isEmpty() && !v.equals("0")) {
						processFragment((XmlTemplateFragment)o, out, fields);
					}
				} else if (o instanceof XmlTagDiv) {
					printLine((XmlTagDiv)o, out, fields);
				} else if (o instanceof XmlTagImage) {
					// Images absent from the preload map, such as ones that failed to load, are
					// skipped without output.
					PreLoadedImage img = preLoadedImages.get(((XmlTagImage)o).getId());
					if (img != null) {
						if (img.getIndex() != -1) {
							out.printPreloadedImage(img.getIndex(), img.getWidth());
						} else {
							out.printImage(img.getImage());
						}
					}
				} else if (o instanceof XmlTagBarcode) {
					if (((XmlTagBarcode)o).getField() != null) {
						// The field's value goes through processField; a missing value becomes an
						// empty string and still reaches printBarcode.
						out.printBarcode(processField(((XmlTagBarcode)o).getField(), fields.get(((XmlTagBarcode)o).getField().getId())), ((XmlTagBarcode)o).getHeight());
					}
				} else if (o instanceof XmlTagQRCode) {
					if (((XmlTagQRCode)o).getField() != null) {
						out.printQRCode(processField(((XmlTagQRCode)o).getField(), fields.get(((XmlTagQRCode)o).getField().getId())));
					}
				} else if (o instanceof XmlForeach) {
					// Fields outside the iterated prefix are shared by every item;
					// items are numbered from 1 and processed until one is missing.
					Map<String, String> regularFields = new HashMap<>();
					for (Map.Entry<String, String> e : fields.entrySet()) {
						if (!e.getKey().startsWith(((XmlForeach)o).getField() + ".")) {
							regularFields.put(e.getKey(), e.getValue());
						}
					}

					// Example with field "items" and var "it": items.1.name=Tea,
					// items.2.name=Cake, shop=X gives passes {shop=X, it.name=Tea} then {shop=X,
					// it.name=Cake}; no items.3 keys, so it stops, and items.4 would never be
					// reached.
					int i = 1;
					while (true) {
						// Each pass scans the whole map, so the work grows with item count times
						// field count.
						Map<String, String> iterateFields = new HashMap<>();
						String prefix = ((XmlForeach)o).getField() + "." + i + ".";
						for (Map.Entry<String, String> e: fields.entrySet()) {
							if (e.getKey().startsWith(prefix)) {
								iterateFields.put(((XmlForeach) o).getVar() + "." + e.getKey().substring(prefix.length()), e.getValue());
							}
						}

						if (iterateFields.isEmpty()) continue __line; // break while (true)

						HashMap<String, String> all = new HashMap<>(regularFields);
						all.putAll(iterateFields);
						processFragment((XmlForeach) o, out, all);
						i++;
					}
				} else if (o instanceof XmlOpenCashBox) {
					out.openCashBox();
				} else if (o instanceof XmlFiscal) {
					// The marker field tells nested goods elements that a receipt is open; it is
					// put into and removed from the map passed in, which inside foreach is the
					// per-item copy.
					if (out instanceof PrinterFiscalStream) {
						((PrinterFiscalStream)out).openReceipt();
						fields.put("__receipt_opened__", "1");
						processFragment((XmlFiscal)o, out, fields);
						((PrinterFiscalStream)out).closeReceipt();
						fields.remove("__receipt_opened__");
					}
				} else if (o instanceof XmlFiscalGoods) {
					// Goods are printed only inside an open fiscal block on a fiscal stream;
					// elsewhere the element does nothing.
					if (out instanceof PrinterFiscalStream) {
						if (fields.containsKey("__receipt_opened__")) {
							((PrinterFiscalStream)out).printGoods();
						}
					}
				} else if(o instanceof XmlPre) {
					// Each newline-separated line is printed as is, without fitting or wrapping;
					// String.split drops trailing empty lines.
					String data = fields.get(((XmlPre)o).getField());
					if (data != null) {
						String[] lines = data.split("\n");
						if (lines != null) {
							for (String l:lines) {
								out.startLine(false);
								out.print(l);
								out.endLine();
							}
						}
					}
				}
			}
	}

	/**
	 * In fit mode the line is shrunk by trimming field chunks, widened by growing fillers, padded
	 * for alignment and printed with its style switches. Otherwise all text is joined, styles and
	 * alignment are ignored, and it is wrapped hard at the line width. Width counts every
	 * PrintChunk, fields and fillers included.
	 */
	private void printLine(XmlTagDiv div, PrinterStream out, Map<String, String> fields) {
		ArrayList<Object> line = new ArrayList<>();
		processTextTag(line, div, fields);

		int totalWidth = 0;
		for (Object o: line) {
			if (o instanceof PrintChunk) {
				totalWidth += ((PrintChunk)o).text.length();
			}
		}

		int maxWidth = out.getLineWidth(div.isBig());

		if (div.isFit()) {
			// reduce total width
			List<FieldChunk> fieldChunks = new ArrayList<>();
			for (Object o: line) {
				if (o instanceof FieldChunk) {
					fieldChunks.add((FieldChunk)o);
				}
			}

			// Example: width 32, total 35, field chunks of 20 and 10 characters; round one trims
			// both to 33, round two trims the first to 32 and stops. Chunks are never cut below
			// one character, and when none can shrink the loop ends with the line still too long.
			while (totalWidth > maxWidth) {
				boolean reduced = false;
				for (int i = 0; totalWidth > maxWidth && i < fieldChunks.size(); i++) {
					if (fieldChunks.get(i).reduce()) {
						reduced = true;
						totalWidth--;
					}
				}
				if (!reduced) break;
			}
			// expand total width
			if (totalWidth < maxWidth) {
				List<FillChunk> fillers = new ArrayList<>();
				for (Object o: line) {
					if (o instanceof FillChunk) {
						fillers.add((FillChunk)o);
					}
				}

				// Fillers grow in turn by one character each; total 28 and width 32 with two
				// fillers gives each two more characters. Without fillers the remaining gap goes
				// to alignment padding.
				if (!fillers.isEmpty()) {
					while (totalWidth < maxWidth) {
						for (int i = 0; totalWidth < maxWidth && i< fillers.size(); i++) {
							totalWidth++;
							fillers.get(i).grow();
						}
					}
				}
			}
			// empty space if exists
			if (totalWidth < maxWidth) {
				// Right alignment puts the whole gap before the text; center splits it, a gap of 5
				// giving 2 before and 3 after; left alignment adds nothing.
				if (div.getAlign() == XmlTextAlign.right) { 
					line.add(0, new FillChunk(' ', maxWidth - totalWidth));
				} else if (div.getAlign() == XmlTextAlign.center) { 
					int n = (maxWidth - totalWidth) / 2;
					line.add(0, new FillChunk(' ', n));
					line.add(new FillChunk(' ', maxWidth - totalWidth - n));
				}
			}

			// print line
			out.startLine(div.isBig());
			for (Object o: line) {
				if (o instanceof StyleSwitch) {
					switch (((StyleSwitch)o).style) {
					case bold:
						out.turnBold(((StyleSwitch)o).on);
						break;
					case italic: 
						out.turnItalic(((StyleSwitch)o).on);
						break;
					case underline:
						out.turnUnderline(((StyleSwitch)o).on);
						break;
					}
				} else if (o instanceof PrintChunk) {
					out.print(((PrintChunk)o).text);
				}
			}
			out.endLine();
		} else {
			StringBuilder longLine = new StringBuilder();
			for (Object o: line) {
				if (o instanceof PrintChunk) {
					longLine.append(((PrintChunk)o).text);
				}
			}
			// The do-while prints at least one line, so an empty div yields a blank line; 70
			// characters at width 32 print as 32, 32 and 6.
			do {
				out.startLine(div.isBig());
				int n = Math.min(maxWidth, longLine.length());
				out.print(longLine.substring(0, n));
				longLine.delete(0, n);
				out.endLine();
			} while (longLine.length() > 0);
		}
	}

	/**
	 * Flattens nested text tags into a flat list in document order, bracketing each bold, italic
	 * or underline body with on and off switches; text becomes PrintChunk, fields FieldChunk,
	 * fills FillChunk.
	 */
	private void processTextTag(List<Object> line, XmlTextTag tag, Map<String, String> fields) {
		if (tag.getContent() == null) return;
		for (Object o : tag.getContent()) {
			if (o instanceof XmlTagB) {
				line.add(new StyleSwitch(StyleSwitch.Style.bold, true));
				processTextTag(line, (XmlTextTag) o, fields);
				line.add(new StyleSwitch(StyleSwitch.Style.bold, false));
			} else if (o instanceof XmlTagI) {
				line.add(new StyleSwitch(StyleSwitch.Style.italic, true));
				processTextTag(line, (XmlTextTag) o, fields);
				line.add(new StyleSwitch(StyleSwitch.Style.italic, false));
			} else if (o instanceof XmlTagU) {
				line.add(new StyleSwitch(StyleSwitch.Style.underline, true));
				processTextTag(line, (XmlTextTag) o, fields);
				line.add(new StyleSwitch(StyleSwitch.Style.underline, false));
			} else if (o instanceof XmlTagFill) {
				line.add(new FillChunk(((XmlTagFill)o).getValue()));
			} else if (o instanceof XmlTagField) {
				line.add(new FieldChunk(processField(((XmlTagField)o), fields.get(((XmlTagField)o).getId()))));
			} else if (o instanceof String) {
				line.add(new PrintChunk((String) o));
			}
		}
	}

	/**
	 * The regex attribute has the form /pattern/replacement/, split on slashes not preceded by a
	 * backslash. Example "/-/ /" on "12-34" gives tokens "", "-", " " and returns "12 34". Any
	 * other token count leaves the value unchanged, including an empty replacement such as "/x//",
	 * whose trailing empty token split drops.
	 */
	private String processField(XmlTagField field, String value) {
		if (value == null) return "";
		if (field.getRegex() == null) return value;
		String[] tokens = field.getRegex().split("(?<!\\\\)/");
		if (tokens != null && tokens.length == 3) { // empty tokens[0], regex tokens[1], replacement tokens[2]
			return value.replaceAll(tokens[1], tokens[2]);
		}

		return value;
	}

	/**
	 * Mutable text; reduce removes the last character but never goes below one.
	 */
	private static class PrintChunk {
		String text;

		public PrintChunk(String text) {
			this.text = text;
		}

		public boolean reduce() {
			if (text.length() > 1) {
				text = text.substring(0, text.length() - 1);
				return true;
			}
			return false;
		}
	}

	/**
	 * Marks text taken from template fields, the only chunks printLine trims.
	 */
	private static class FieldChunk extends PrintChunk {
		public FieldChunk(String text) {
			super(text);
		}
	}

	/**
	 * Placed around nested text by processTextTag and turned into stream calls in printLine's fit
	 * mode.
	 */
	private static class StyleSwitch {
		public enum Style {
			bold,
			italic,
			underline
		}

		Style style;
		boolean on;

		public StyleSwitch(Style style, boolean on) {
			this.style = style;
			this.on = on;
		}
	}

	/**
	 * grow appends the text's first character, or a space when empty, so "-" becomes "--"; the
	 * char constructor repeats a character count times, and zero gives an empty string.
	 */
	private static class FillChunk extends PrintChunk {
		public FillChunk(String text) {
			super(text);
		}

		public FillChunk(char ch, int count) {
			super("");

			char[] buf = new char[count];
			Arrays.fill(buf, ch);
			text = new String(buf);
		}

		public void grow() {
			text = text + (text.isEmpty() ? ' ' : text.charAt(0));
		}
	}

	/**
	 * Polls status under printerLock and acts only when it differs from the last one: handles an
	 * expired shift in self-service, updates the printer notification, reports to the server and
	 * sets or clears the terminal block. Exceptions other than interruption are logged and polling
	 * continues.
	 */
	private class PrinterWatcher extends Thread {
		private PrinterStatus oldStatus = PrinterStatus.ok;
		
		private int TIMEOUT_15MIN = 900000;

		public PrinterWatcher() {
			setName("Printer watcher");
		}

		@Override
		public void run() {
			while (!this.isInterrupted()) {
				try {
					// While the application is starting, the device is not touched and the loop
					// rechecks every half second.
					if (Main.isStarting()) {
						Thread.sleep(500);
						continue;
					}
					printerLock.lock();
					PrinterStatus st;
					try {
						if (printer != null) {
							st = printer.getStatus();
						} else {
							st = PrinterStatus.ioError;
						}
					} finally {
						printerLock.unlock();
					}
					if (st != oldStatus) {
						
						Main.logger.info("Printer status changed from {} to {}", oldStatus, st);
						// In self-service, with the shift open, a Z-report into the device buffer
						// is tried first, a PrintException counting as failure, and a printed
						// Z-report follows on failure; then a new shift is opened and the shift
						// manager is told. A PrintException from those steps is logged and
						// reported.
						if (st == PrinterStatus.shiftExpired) {
							if ( config.isYourselfService() ) {
								printerLock.lock();
								try {
									if (((FiscalPrinter) printer).isShiftOpen()) {
										boolean zReportPrintedToBuffer = false;
										try {
											zReportPrintedToBuffer = ((FiscalPrinter) printer).printZReportToBuffer();
										} catch (PrintException e) {}
										
										if (!zReportPrintedToBuffer) {
											Main.logger.info("Couldn't print Z-report to buffer. Printing Z-report");
											((FiscalPrinter) printer).printZReport(); 
										}  else {
											Main.logger.info("Z-report successfully stored into KKM buffer.");
										} 
									}
									
									((FiscalPrinter) printer).openShift(); 
									Main.logger.info("KKM shift opened");
									
									if ( config.isYourselfService() ) {
										shiftManager.kioskPrinterRequiresShiftReopen(new Date());
									}
								} catch (PrintException e) {
									Main.logger.warn("Couldn't make Z-report to the buffer");
									serverNotificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error, "Z-Report error");
								} finally {
									printerLock.unlock();
								}
							}
						}
						// The ok message is suppressed only when in cashier mode, the previous
						// status was shiftExpired and auto shift is on; any one of these false
						// shows it.
						if (st.isOk()) {
							if (config.getRunMode() != XmlRunMode.cashier
								|| oldStatus != PrinterStatus.shiftExpired
								|| !config.isAutoShift()) {
								notifications.replaceNotification(new NotificationManager.Notification(printerMarker, TextResources.getString("msg.printer.is_ok"), false));
							}
							serverNotificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.normal_mode, LogDeviceRequest.Condition.ok);
							if (terminalBlocker != null) {
								terminalBlocker.removeBlockReason(TerminalBlocker.BlockReason.KKMNotReady);
							}
						} else {
							// msgSuffix selects the text key msg.printer.<suffix>; statuses not
							// listed in the switch show no message but can still block the
							// terminal below.
							String msgSuffix = null;
							switch (st) {
							case hardwareError:
								serverNotificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error);
								msgSuffix = st.name();
								break;
							case outOfPaper:
								serverNotificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.no_paper);
								msgSuffix = st.name();
								break;
							// If the driver confirms the shift really expired, that is reported
							// and shown; otherwise the shift is only closed, shown as shiftClosed
							// when auto shift is off.
							case shiftExpired:
								if (printer instanceof FiscalPrinter) {
									if (((FiscalPrinter)printer).isShiftExpired()) {
										serverNotificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.change_closed);
										msgSuffix = st.name();
									} else {
										if (!config.isAutoShift()) {
											msgSuffix = "shiftClosed";
										}
									}
								}
								break;
							default:
								break;
							}
							if (msgSuffix != null) {
								notifications.replaceNotification(new NotificationManager.Notification(printerMarker, TextResources.getString("msg.printer.is_not_ok", TextResources.getString("msg.printer." + msgSuffix)), true));
							}
							// The block reason is added for any bad status except notPaid and a closed or
							// expired shift, which the shift handling above deals with.
							if (fiscalMode && terminalBlocker != null && st != PrinterStatus.notPaid && st != PrinterStatus.shiftExpired) {
								terminalBlocker.addBlockReason(TerminalBlocker.BlockReason.KKMNotReady);
							}
						}
						// Updated only after the change was handled; if handling throws, the next
						// poll sees the same change again.
						oldStatus = st;
					}
					
					// notPaid adds a fifteen-minute pause to each poll, and interruption during it
					// ends the thread.
					if(st == PrinterStatus.notPaid) {
						try {
							Thread.sleep(TIMEOUT_15MIN);
						} catch (InterruptedException e) {
							return;
						}
					}
					
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					Main.logger.error("Unexpected exception in printer watcher thread");
				}
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Common type for task results so ReceiptListener can be typed per task.
	 */
	public static abstract class PrintResult {		
	}

	/**
	 * Values are copied from the fiscal stream after printing finished.
	 */
	public static class ReceiptResult extends PrintResult {
		private String fiscalDocument;
		private String fiscalSign;
		private int receiptNumber;
		private String header;
		private String footer;

		public ReceiptResult(int receiptNumber, String fiscalDocument, String fiscalSign, String header, String footer) {
			this.receiptNumber = receiptNumber;
			this.fiscalDocument = fiscalDocument;
			this.fiscalSign = fiscalSign;
			this.header = header;
			this.footer = footer;
		}

		public String getFiscalDocument() {
			return fiscalDocument;
		}

		public String getFiscalSign() {
			return fiscalSign;
		}
		
		public int getReceiptNumber() {
			return receiptNumber;
		}

		public String getHeader() {
			return header;
		}

		public String getFooter() {
			return footer;
		}
	}

	/**
	 * Called on the print thread, not the caller's; each task with a listener calls exactly one of
	 * the two methods.
	 */
	public interface ReceiptListener<T extends PrintResult> {
		void success(T result);
		void error(PrintException error);
	}

	/**
	 * These shift and report calls run directly on the caller's thread without printerLock and are
	 * no-ops for non-fiscal drivers.
	 */
	public void openShift() throws PrintException {
		if (!(printer instanceof FiscalPrinter)) {
			return;
		}
		((FiscalPrinter)printer).openShift();
	}

	/**
	 * The report is printed only when the driver says one is needed.
	 */
	public void printZReport() throws PrintException {
		if (!(printer instanceof FiscalPrinter)) {
			return;
		}
		if (!((FiscalPrinter)printer).requiresZReportPrinting()) {
			return;
		}
		((FiscalPrinter)printer).printZReport();
	}

	public boolean requiresZPrinting() {
		return printer instanceof FiscalPrinter && ((FiscalPrinter)printer).requiresZReportPrinting();
	}

	public void printZReportToBuffer() throws PrintException {
		if (!(printer instanceof FiscalPrinter)) {
			return;
		}
		((FiscalPrinter)printer).printZReportToBuffer();
	}

	public void printXReport() throws PrintException {
		if (!(printer instanceof FiscalPrinter)) {
			return;
		}
		((FiscalPrinter)printer).printXReport();
	}

	/**
	 * False until startModule has set xmlPrinter; otherwise it follows the configuration's enabled
	 * flag.
	 */
	public boolean isInstalled() {
		return xmlPrinter != null && xmlPrinter.getClass() != null && xmlPrinter.isEnabled();		
	}

	public String getPrinterModel()
	{
		if (printer == null)
			return null;

		return printer.getModelName();
	}

	/**
	 * Builds one row of Code 39 bars with the data between start and stop characters. Lower-case
	 * letters use the upper-case entries, and other unlisted characters use entry 40. Each entry's
	 * nine low bits are read from the top bit down: even positions are bars, odd positions spaces,
	 * and a set bit means a wide element. Narrow is bw dots, wide ceil(bw*2.5), with one narrow
	 * gap between characters; bits fill bytes from the high end.
	 */
	public static byte[] createCode39Line(String data, int bw) {
		short[] barData = new short[data.length() + 2];
		barData[0] = CODE39_CODES[43]; // asterisk
		barData[barData.length - 1] = CODE39_CODES[43]; // asterisk

		for (int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			int idx;

			if (ch >= 'A' && ch <= 'Z') {
				idx = ch - 'A';
			} else if (ch >= 'a' && ch <= 'z') {
				idx = ch - 'a';
			} else if (ch >= '0' && ch <= '9') {
				idx = ch - '0' + 26;
			} else {
				switch (ch) {
				case 32: idx = 36; break;
				case 36: idx = 38; break;
				case 37: idx = 39; break;
				case 43: idx = 42; break;
				case 45: idx = 37; break;
				case 46: idx = 40; break;
				case 47: idx = 41; break;
				default: // just dot
					idx = 40;
					break;
				}
			}

			barData[i+1] = CODE39_CODES[idx];
		}

		// Example bw=2: ww=5; data "AB" makes four characters, nBits = 4*(15+12)+3*2 = 114,
		// needing 15 bytes.
		int ww = (int)Math.ceil(bw * 2.5);
		int nBits = barData.length * (3 * ww + 6 * bw) + (barData.length - 1) * bw;
		byte[] result = new byte[nBits / 8 + (nBits % 8 == 0 ? 0 : 1)];

		Arrays.fill(result, (byte)0);

		int bit = 0;
		for (int i = 0; i < barData.length; i++) {
			if (i > 0) {
				bit += bw; // empty space between letters
			}

			short mask = 0x0100;
			for (int j = 0; j < 9; j++) {
				int w = ((barData[i] & mask) != 0) ? ww : bw;
				if (j % 2 == 0) {
					for (int k = 0; k < w; k++) {
						// Sets the bit for this dot counting from the byte's high end, so dot 0 is
						// mask 0x80.
						result[bit / 8] = (byte)(result[bit / 8] & 0xFF | (1 << (7 - bit % 8))); // set bit
						bit++;
					}
				} else {
					bit += w;
				}
				mask = (short)(mask >> 1);
			}
		}

		return result;
	}
	
	/**
	 * Reverses the bit order of every byte in place; 0x03 becomes 0xC0.
	 */
	public static void mirrorByteBits(byte[] line) {
		for(int i = 0; i < line.length; i++) {
			int b1 = line[i] & 0xff; 
			int b2 = 0;
			for(int j = 0 ; j < 8; j++) {
				b2 <<= 1;
				b2 |= b1 & 1;
				b1 >>= 1;
			}
			line[i] = (byte)b2;
		}
	}

	/**
	 * Pads on the left with zero bytes only; maxWidth is in dots. Example: 10 bytes at 384 dots
	 * gives 48 bytes per line, left padding (48-10)/2 = 19 and a 29-byte result; with no room to
	 * pad the original array is returned.
	 */
	public static byte[] centerBitmap(byte[] bitmap, int maxWidth) {
		int leftIdent = ((maxWidth / 8) - bitmap.length) / 2;
		int nNewSize = leftIdent + bitmap.length;
		if (nNewSize <= bitmap.length) {
			return bitmap;
		}
		byte[] result = new byte[nNewSize];
		System.arraycopy(bitmap, 0, result, leftIdent, bitmap.length);
		return result;
	}
	
	/**
	 * Every row refers to the same array, so changing one row changes all of them.
	 */
	public static byte[][] createCode39(String data, int bw, int codeHeight) {
		byte[] line = createCode39Line(data, bw);
		byte[][] result = new byte[codeHeight][];
		for (int i = 0; i < codeHeight; i++) {
			result[i] = line;
		}
		return result;
	}
	
	public static byte[][] createCode128(String data, int width, int height) {
		// The result is always a multiple of 8: 96 stays 96, and 100 becomes 96 + 8 = 104.
		width = width / 8 * 8 + (width % 8 == 0 ? 0 : 8);
		int nBytes = width / 8;
		Map<EncodeHintType, Object> hintMap = new HashMap<>();
		try {
			// ZXing may return a matrix wider than requested; bitMatrixToBytes keeps only its
			// whole bytes, and an encoding failure yields one blank row.
			BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.CODE_128, width, height, hintMap);
			return bitMatrixToBytes(matrix);
		} catch (WriterException e) {
			return new byte[][] { new byte[nBytes] };
		}
	}

	/**
	 * Packs each matrix row into bytes eight modules at a time, high bit first; columns past the
	 * last whole byte are dropped, so width 100 gives 12 bytes and loses four columns.
	 */
	private static byte[][] bitMatrixToBytes(BitMatrix matrix) {
		int nBytes = matrix.getWidth() / 8;
		int height = matrix.getHeight();
		byte[][] result = new byte[height][];

		for (int i = 0; i < height; i++) {
			result[i] = new byte[nBytes];
		}

		for (int y = 0; y < height; y++) {
			for (int b = 0; b < nBytes; b++) {
				int mask = 0;
				for (int x = b * 8; x < (b + 1) * 8; x++) {
					mask = mask << 1;
					if (matrix.get(x, y)) {
						mask = mask | 1;
					}
				}
				result[y][b] = (byte)mask;
			}
		}

		return result;
	}
	
	public static byte[][] createQRCode(String data, int width, int height) {
		width = width / 8 * 8 + (width % 8 == 0 ? 0 : 8);
		int nBytes = width / 8;
		Map<EncodeHintType, Object> hintMap = new HashMap<>();
		// Low error correction keeps the symbol as small as possible; when ZXing rejects the input
		// the result is one blank row.
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, width, height, hintMap);
			return bitMatrixToBytes(matrix);
		} catch (WriterException e) {
			return new byte[][] { new byte[nBytes] };
		} catch (IllegalArgumentException e) {
			return new byte[][] { new byte[nBytes] };
		}
	}

	/**
	 * Indexed as createCode39Line uses it: 0-25 letters, 26-35 digits, the switch's targets from
	 * 36 up, and 43 start/stop; only the low nine bits of each value are read.
	 */
	private static short[] CODE39_CODES = {
		265, 73, 328, 25, 280, 88, 13, 268, 76, 28, // 0-9
		259, 67, 322, 19, 274, 82, 7, 262, 70, 22, // 10-19
		385, 193, 448, 145, 400, 208, 52, 289, 97, 352, // 20-29
		49, 304, 112, 37, 292, 100, 196, 133, 168, 42, 
		388, 162, 138, 148
	};

	/**
	 * Requires an indexed image with at most three color components. Rows are cropped to maxWidth
	 * and packed high bit first, and a bit is set for every pixel whose palette index is not zero;
	 * width 203 gives 26 bytes with the last five bits clear.
	 */
	public static byte[][] imageToBytes(BufferedImage image, int maxWidth) {
		if (image.getType() != BufferedImage.TYPE_BYTE_INDEXED) {
			throw new IllegalArgumentException("Image is not an indexed");
		}
		if (image.getColorModel().getNumComponents() > 3) {
			throw new IllegalArgumentException("Image is not a bitmap");
		}
		byte[][] result = new byte[image.getHeight()][];
		
		int width = Math.min(maxWidth, image.getWidth());
		Raster r = image.getData();
		int[] lineBuf = new int[width];
		for (int y = 0; y < image.getHeight(); y++) {
			r.getPixels(0, y, width, 1, lineBuf);
			int nBytesPerLine = (width / 8 + ((width % 8 != 0) ? 1 : 0));
			byte[] bytesBuf = new byte[nBytesPerLine];
			for (int i = 0; i < lineBuf.length; i++) {
				int nByte = i / 8;
				int nMask = 1 << (7 - (i % 8));
				if ((lineBuf[i] & 255) != 0) {
					bytesBuf[nByte] = (byte)(bytesBuf[nByte] | nMask);
				}
			}
			result[y] = bytesBuf;
		}
		
		return result;
	}
	
	/**
	 * Same packing as imageToBytes but by column, height bits per column; the result has one entry
	 * per image column, and those beyond maxWidth stay null.
	 */
	public static byte[][] imageToBytesVert(BufferedImage image, int maxWidth) {
		if (image.getType() != BufferedImage.TYPE_BYTE_INDEXED) {
			throw new IllegalArgumentException("Image is not an indexed");
		}
		if (image.getColorModel().getNumComponents() > 3) {
			throw new IllegalArgumentException("Image is not a bitmap");
		}
		byte[][] result = new byte[image.getWidth()][];
		
		int width = Math.min(maxWidth, image.getWidth());
		int height = image.getHeight();
		Raster r = image.getData();
		int[] colBuf = new int[height];
		for (int x = 0; x < width; x++) {
			r.getPixels(x, 0, 1, height, colBuf);
			int nBytesPerColumn = (height / 8 + ((height % 8 != 0) ? 1 : 0));
			byte[] bytesBuf = new byte[nBytesPerColumn];
			for (int i = 0; i < colBuf.length; i++) {
				int nByte = i / 8;
				int nMask = 1 << (7 - (i % 8));
				if ((colBuf[i] & 255) != 0) {
					bytesBuf[nByte] = (byte)(bytesBuf[nByte] | nMask);
				}
			}
			result[x] = bytesBuf;
		}
		
		return result;
	}
	
	/**
	 * Regroups a row bitmap into bands 8*nVertBytes rows high, each column giving nVertBytes bytes
	 * with the top row in the high bit. Example: 50 rows, 3 bytes wide and nVertBytes 3 gives
	 * three bands of 24 columns times 3 bytes, the last holding rows 48-49 and zeros. The bitmap
	 * needs at least one row.
	 */
	public static byte[][] imageBytesToBytesVert(byte[][] bitmap, int nVertBytes) { // nVertBytes -> 1 = 8, 2 = 16, 3 = 24, 4 = 32, ...
		int nRows = (bitmap.length / (8 * nVertBytes)) + (((bitmap.length % (8 * nVertBytes)) > 0) ? 1 : 0);
		int nColumns = bitmap[0].length * 8;
		byte[][] result = new byte[nRows][];

		for (int row = 0; row < nRows; row++) {
			result[row] = new byte[nColumns * nVertBytes];
			for (int x = 0; x < nColumns; x++) {
				for (int b = 0; b < nVertBytes; b++) {
					int dstMask = 128;
					for (int bit = 0; bit < 8; bit++) {
						if (row * nVertBytes * 8 + b * 8 + bit < bitmap.length) {
							int srcMask = 1 << (7 - x % 8);
							if ((bitmap[row * nVertBytes * 8 + b * 8 + bit][x / 8] & srcMask) != 0) {
								result[row][x * nVertBytes + b] |= dstMask;
							}
						}
						dstMask = dstMask >> 1;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Text-only stream that collects finished lines as strings; styles, images, barcodes and the
	 * cash box are ignored, and the width is the same for big and normal lines.
	 */
	public static class StringPrinterStream implements PrinterStream {
		private int lineWidth;
		private List<String> lines = new ArrayList<String>();
		private StringBuilder line = new StringBuilder();

		public StringPrinterStream(int lineWidth) {
			this.lineWidth = lineWidth;
		}

		@Override
		public void print(String text) {
			line.append(text);
		}

		@Override
		public int getLineWidth(boolean big) {
			return lineWidth;
		}

		@Override
		public void startLine(boolean big) {
			// Starting a line discards any text not yet ended.
			line.delete(0, line.length());
		}

		@Override
		public void endLine() {
			lines.add(line.toString());
			line.delete(0, line.length());
		}

		/**
		 * Pads by half the remaining space; width 32, an empty line and 10 characters give 11
		 * spaces before the text.
		 */
		protected void printCenter(String text) {
			int n = Math.max(0, (getLineWidth(false) - text.length() - line.length()) / 2);
			for (int i = 0; i < n; i++) {
				line.append(' ');
			}
			line.append(text);
		}

		protected void printRight(String text) {
			int n = Math.max(0, getLineWidth(false) - line.length() - text.length());
			for (int i = 0; i < n; i++) {
				line.append(' ');
			}
			line.append(text);
		}
		
		/**
		 * Replaces the current line with the full width of one character and ends it.
		 */
		protected void fill(char ch) {
			line.delete(0, line.length());
			for (int i = 0; i < getLineWidth(false); i++) {
				line.append(ch);
			}
			endLine();
		}

		@Override
		public void printBarcode(String data, int height) {
		} // empty

		@Override
		public void printQRCode(String data) {
		} // empty

		@Override
		public void turnItalic(boolean on) {
		} // empty

		@Override
		public void turnBold(boolean on) {
		} // empty

		@Override
		public void turnUnderline(boolean on) {
		} // empty

		@Override
		public void closeDocument() {
		} // empty

		@Override
		public void printPreloadedImage(int index, int width) {
		} // empty

		@Override
		public void printImage(BufferedImage image) {
		} // empty

		@Override
		public void openCashBox() {
			
		} // empty

		@Override
		public String toString() {
			// Each stored line is followed by a newline, the last one included.
			StringBuilder result = new StringBuilder();
			for(String line : lines) {
				result.append(line).append("\n");
			}
			return result.toString();
		}
	}

	public PrintDriver getPrinter() { 
		return printer; 
	}

	/**
	 * index -1 marks an image held only in memory; getWidth supplies the width printPreloadedImage
	 * needs.
	 */
	private static class PreLoadedImage {
		private int index;
		private BufferedImage image;

		public PreLoadedImage(int index, BufferedImage image) {
			this.index = index;
			this.image = image;
		}

		public BufferedImage getImage() {
			return image;
		}

		public int getIndex() {
			return index;
		}

		public int getWidth() {
			return image.getWidth();
		}
	}
}
