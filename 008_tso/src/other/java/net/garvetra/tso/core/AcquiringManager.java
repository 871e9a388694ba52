/*
 * Runs the card POS terminal as an application module. preStartModule looks up the configuration,
 * progress window and server notificator and reserves one progress step, so it must run before
 * startModule. startModule loads the driver class named in the acquiring configuration, opens it
 * and reports the pin-pad state to the server. If there is no acquiring section, or the driver
 * fails, the driver field stays null and the driver-backed methods fall back to an exception,
 * null, false or doing nothing. pinpadOnline keeps the last reported state, so a notification is
 * sent only when that state changes.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.PosTerminal;

public class AcquiringManager implements AppModule {
	private PosConfiguration config;
    private PosTerminal driver;
    private ProgressWindow progress;
    private ServerNotificator notificator;
    /**
     * Starts false, so a start that fails reports an error and a later successful session reports
     * recovery.
     */
    private boolean pinpadOnline;


	@Override
	public void preStartModule() {
		this.config = Main.findService(PosConfiguration.class);
		this.progress = Main.findService(ProgressWindow.class);
		this.notificator = Main.findService(ServerNotificator.class);
		// This single step is matched by the one stepIt at the end of startModule, which runs
		// whether or not acquiring is configured.
		progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
        XmlAcquiring xmlAcquring = config.getAcquiring();
        if(xmlAcquring != null) {
        	progress.setProgressText("Инициализирую POS терминал...");
        	try {
				// Driver class is resolved by its simple name from the configuration
				@SuppressWarnings("unchecked")
				Class<PosTerminal> clazz = (Class<PosTerminal>) Class.forName("net.garvetra.tso.hw.acquiring.drivers." + xmlAcquring.getDriverClassName());
				// The driver needs a public constructor taking XmlAcquiring; reflection failures
				// such as a missing class or constructor fall to the generic catch below.
				this.driver = clazz.getConstructor(XmlAcquiring.class).newInstance(xmlAcquring);
				driver.open();
				pinpadOnline = true;
			} catch(DeviceNotFoundException | AcquiringException e) {
				Main.logger.warn("POS Terminal {} not detected", xmlAcquring.getDriverClassName());
				driver = null;
			} catch (Exception e) {
				Main.logger.error("Error instantiating POS terminal driver", e);
				driver = null;
			}
        	// pinpadOnline is true only if open() succeeded, so exactly one of the two
        	// notifications is sent here.
        	if (this.pinpadOnline)
    			this.notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode, LogDeviceRequest.Condition.ok);
    		else
    			this.notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error);
        }
		progress.stepIt();
	}

	@Override
	public void stopModule() {
		if (this.driver != null)
			driver.close();
	}
	
	public boolean isAcquiringSupported() {
		return this.driver != null;
	}

	public boolean isInstalled() {
		// This checks the configuration only, while isAcquiringSupported also requires a driver
		// that opened.
		return this.config.getAcquiring() != null && this.config.getAcquiring().getDriverClassName() != null;
	}

	public void startSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException {
		try {
			// A missing driver goes through the same catch as a driver failure before the
			// exception is rethrown.
			if (this.driver == null)
				throw new AcquiringException("No POS terminal set");
			driver.startSession(listener, amount, currency, invoiceId);
			// Only the change from offline to online is reported, so repeated successful sessions
			// send nothing.
			if (!this.pinpadOnline) {
				this.pinpadOnline = true;
				this.notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode, LogDeviceRequest.Condition.ok);
			}
		} catch(AcquiringException e) {
			// Only the change from online to offline is reported, so repeated failures send one
			// error and not one per call.
			if (this.pinpadOnline) {
				this.pinpadOnline = false;
				this.notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error);
			}
			throw e;
		}
	}

	public void stopSession() {
		if (this.driver == null)
			return;
		driver.stopSession();
	}

	public String getPinpadModel() {
		if (driver == null)
			return null;
		return driver.getModelName();
	}

	public boolean isSettlementRequired() {
		if (driver == null)
			return false;
		return driver.isSettlementRequired();
	}

	public void doSettlement() throws AcquiringException {
		// Settlement is skipped silently when there is no driver or the driver reports that none
		// is pending.
		if (driver == null || !driver.isSettlementRequired())
			return;
		driver.doSettlement();
	}
}
