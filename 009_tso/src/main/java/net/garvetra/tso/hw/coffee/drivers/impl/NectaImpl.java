/*
 * Drives a Windows COM connector through JNA to press the machine's buttons and receive its
 * events. init starts a dedicated COM thread and factory, creates the connector, calls Initialize,
 * registers the listener for reboot, display-line and button-light events, then calls Open;
 * destroy undoes this in reverse. A non-null instance field marks the connected state: init does
 * nothing when it is set, and button presses do nothing when it is not.
 */
package net.garvetra.tso.hw.coffee.drivers.impl;

import com.sun.jna.platform.win32.COM.IUnknown;
import com.sun.jna.platform.win32.COM.util.AbstractComEventCallbackListener;
import com.sun.jna.platform.win32.COM.util.ComThread;
import com.sun.jna.platform.win32.COM.util.Factory;
import com.sun.jna.platform.win32.COM.util.IComEventCallbackCookie;
import com.sun.jna.platform.win32.COM.util.IConnectionPoint;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComObject;

import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.hw.coffee.drivers.NectaCoffee;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NectaImpl {

    private static final Logger logger = LoggerFactory.getLogger(NectaImpl.class);


    /**
     * The dispatch ids bind each method to the matching event the connector raises.
     */
    @ComInterface(iid="7BD20046-DF81-44A6-8F6B-187FAA26FA72")
    public interface NectaEvent {
        @ComMethod(dispId = 1)
        void HandleRebootEvent();
        
        @ComMethod(dispId = 2)
        void HandleLcdEvent(byte iLineNo, String strStringtoDisplay);

        @ComMethod(dispId = 3)
        void HandleButtonLightsEvent(int iLightsState);
        
    }

    @ComObject(progId="NectaInterface.Connector")
    public interface NektaCOM extends IUnknown, IConnectionPoint {

        @ComMethod
        void Initialize();

        @ComMethod
        boolean Open();

        @ComMethod
        boolean Close();

        @ComMethod
        void DoButtonPress(int iMainButton, int iServiceButton);
    }

    /**
     * Subclasses implement the three event handlers; failures while delivering an event are only
     * logged, with the exception when one is available.
     */
    public static abstract class NectaEventListener extends AbstractComEventCallbackListener implements NectaEvent {
        @Override
        public void errorReceivingCallbackEvent(String string, Exception excptn) {
            if (excptn != null) {
                logger.warn("Error receiving event from COM", excptn);
            } else {
                logger.warn("Error receiving event from COM: {}", string);
            }
        }

    }

    private NectaEventListener listener;
    private NektaCOM instance;
    private IComEventCallbackCookie eventCookie;
    private Factory factory;

    public NectaImpl(NectaEventListener listener) {
        this.listener = listener;
    }

    /**
     * On any failure the fields are cleared and the factory released, so a later call starts from
     * scratch instead of returning early.
     */
    public void init() throws CoffeeMachine.CoffeeException {
        if (instance != null) {
            return;
        }

        try {
            // The COM calls run on this thread; the timeout argument is 10000 milliseconds.
            ComThread thread = new ComThread("Default Factory COM Thread", 10000L, new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // exceptions on the COM thread are ignored
                }
            });
            factory = new Factory(thread);
            instance = factory.createObject(NektaCOM.class);
            instance.Initialize();
            // Registering before Open means events raised while opening already reach the
            // listener.
            eventCookie = instance.advise(NectaEvent.class, listener);

            // A false result is thrown here and caught by the first handler, which cleans up and
            // rethrows it unchanged; any other exception is wrapped.
            if (!instance.Open()) {
                throw new CoffeeMachine.CoffeeException("Can't connect to the CAN bus");
            }
        } catch (CoffeeMachine.CoffeeException e) {
            instance = null;
            eventCookie = null;
            releaseFactory();
            throw e;
        } catch (Exception e) {
            instance = null;
            eventCookie = null;
            releaseFactory();
            throw new CoffeeMachine.CoffeeException("Error initializing COM", e);
        }
    }

    /**
     * The field is cleared before disposal so a second call, for example from finalize after
     * destroy, does nothing; the thread is terminated even if disposeAll throws.
     */
    private void releaseFactory() {
        if (factory != null) {
            Factory f = factory;
            factory = null;
            try {
                f.disposeAll();
            } finally {
                f.getComThread().terminate(10000L);
            }
        }
    }

    public boolean isInitialized() {
        return instance != null;
    }

    /**
     * The listener is unregistered before Close, and the finally block resets the state even when
     * Close throws.
     */
    public void destroy() {
        if (instance == null) {
            return;
        }

        if (eventCookie != null) {
            instance.unadvise(NectaEvent.class, eventCookie);
        }

        try {
            instance.Close();
        } finally {
            instance = null;
            eventCookie = null;
            releaseFactory();
        }
    }

    /**
     * Sends the main button code with the service code for NONE, so only one button is pressed per
     * call.
     */
    public void pressButton(NectaCoffee.MainButton button) {
        if (instance == null) {
            return;
        }

        logger.trace("NEKTA <- DoButtonPress({}, NONE)", button);
        instance.DoButtonPress(button.getCode(), NectaCoffee.ServiceButton.NONE.getCode());
    }

    /**
     * Mirror of the main-button press: the main code is NONE and the service code carries the
     * button.
     */
    public void pressButton(NectaCoffee.ServiceButton button) {
        if (instance == null) {
            return;
        }

        logger.trace("NEKTA <- DoButtonPress(NONE, {})", button);
        instance.DoButtonPress(NectaCoffee.MainButton.NONE.getCode(), button.getCode());
    }

    /**
     * Releases the COM thread and factory if the object is collected without destroy having run.
     */
    @Override
    protected void finalize() {
        releaseFactory();
    }
}
