/*
 * Loads the cup-dispenser driver named in configuration, opens it at module start, and passes
 * dispensing and, when the driver is a RoboArm, arm and lift commands on to it. After the driver
 * opens, startModule starts a CupsDispenserWatcher thread that polls the device state into a
 * volatile field read by getCupsDispenserState. stopModule interrupts that thread and closes the
 * driver. With no dispenser configured, the driver stays null: dispenseCup and the robo commands
 * throw, and the robo status queries answer unknown.
 */
package net.garvetra.tso.core;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlCupsDispenser;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.hw.cups.RoboArm;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@StopperModule(isStopper=false)
public class CupDispenserManager implements AppModule {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @UiAutowire
    private PosConfiguration config;
    @UiAutowire
    private ProgressWindow progress;

    private CupsDispenserWatcher cupsDispenserWatcher;
    private CupsDispenser cupsDispenser;
    /**
     * Written only by the watcher thread and read by callers on other threads, hence volatile; it
     * stays null until the watcher stops waiting for startup, and stays null for good when no
     * dispenser is configured.
     */
    private volatile CupsDispenser.State cupsDispenserState;

    @Override
    public void preStartModule() {
        progress.addSteps(1);
    }

    @Override
    public void startModule() throws ConfigurationException {
        if(config.getCupsDispenser()!=null && config.getCupsDispenser().isEnabled()) {
            try {
                // The configured value is a simple class name appended to the drivers package, and
                // that class needs a public constructor taking the XmlCupsDispenser section.
                Class<CupsDispenser> clazz = (Class<CupsDispenser>) Class.forName("net.garvetra.tso.hw.cups.drivers." + config.getCupsDispenser().getDriverClassName());
                cupsDispenser  = clazz.getConstructor(XmlCupsDispenser.class).newInstance(config.getCupsDispenser());
                cupsDispenser.open();
            } catch (DeviceNotFoundException e ) {
                // Only a DeviceNotFoundException thrown directly, as by open(), lands here;
                // anything the constructor throws comes wrapped in InvocationTargetException and
                // takes the generic branch. Either way startup aborts and stepIt is skipped.
                throw new ConfigurationException("Cups dispenser" + config.getCupsDispenser().getDriverClassName() + " wan't detected", e);
            } catch(Exception e) {
                throw new ConfigurationException("Error instantiating cups dispenser driver", e);
            }
            // The watcher starts only after open() succeeded, so its polling can rely on
            // cupsDispenser being non-null.
            cupsDispenserWatcher = new CupsDispenserWatcher();
            cupsDispenserWatcher.start();
        }
        progress.stepIt();
    }

    @Override
    public void stopModule() {
        if(cupsDispenserWatcher!=null) {
            // The interrupt ends the watcher at its sleep or at the next loop check; the method
            // does not wait for the thread to exit before closing the driver.
            cupsDispenserWatcher.interrupt();
        }
        if(cupsDispenser!=null) {
            cupsDispenser.close();
        }
    }


    public CupsDispenser.State getCupsDispenserState() {
        return cupsDispenserState;
    }

    /**
     * True only when a driver was created and opened, unlike isEnabled, which reads only the
     * configuration.
     */
    public boolean hasCupsDispenser() {
        return cupsDispenser!=null;
    }

    public String getCupsDispenserModel() {
        return cupsDispenser!=null?cupsDispenser.getModelName():"";
    }

    public boolean dispenseCup() throws CupDispenseException {
        if(cupsDispenser==null) {
            throw new CupDispenseException("Not installed");
        }
        return cupsDispenser.dispenseCup();
    }

    public CupsDispenser getDispenser() {
        return cupsDispenser;
    }

    public boolean isRoboticCupDispenser() {
        return cupsDispenser instanceof RoboArm;
    }


    /**
     * Each robo command checks the driver's runtime type and throws RoboArmException when the
     * dispenser is not robotic or missing, since instanceof is false for null.
     */
    public void roboArmMove(RoboArm.ArmTarget target, RoboArm.ArmStateListener listener) throws RoboArm.RoboArmException {
        if(!(cupsDispenser instanceof RoboArm)) {
            throw new RoboArm.RoboArmException("Not an Robo arm");
        }
        ((RoboArm)cupsDispenser).moveArmTo(target, listener);
    }

    public void roboLiftMove(RoboArm.LiftPosition target, RoboArm.ArmStateListener listener) throws RoboArm.RoboArmException {
        if(!(cupsDispenser instanceof RoboArm)) {
            throw new RoboArm.RoboArmException("Not an Robo arm");
        }
        ((RoboArm)cupsDispenser).moveLift(target, listener);
    }

    public void roboDispenseCup(RoboArm.ArmStateListener listener, int typeSize) throws RoboArm.RoboArmException {
        if(!(cupsDispenser instanceof RoboArm)) {
            throw new RoboArm.RoboArmException("Not an Robo arm");
        }
        ((RoboArm)cupsDispenser).dispenseCup(listener, typeSize);
    }

    public RoboArm.LiftPosition roboGetLiftPosition() throws RoboArm.RoboArmException {
        if(!(cupsDispenser instanceof RoboArm)) {
            throw new RoboArm.RoboArmException("Not an Robo arm");
        }
        return ((RoboArm)cupsDispenser).getLiftPosition();
    }

    public boolean roboGetCupSensorState() throws RoboArm.RoboArmException {
        if(!(cupsDispenser instanceof RoboArm)) {
            throw new RoboArm.RoboArmException("Not an Robo arm");
        }
        return ((RoboArm)cupsDispenser).getCupSensorState();
    }

    public int roboGetLiftWeight() throws RoboArm.RoboArmException {
        if(!(cupsDispenser instanceof RoboArm)) {
            throw new RoboArm.RoboArmException("Not an Robo arm");
        }
        return ((RoboArm)cupsDispenser).getLiftWeight();
    }

    /**
     * The status queries never throw; a missing or non-robotic dispenser reports
     * NodeStatus.unknown.
     */
    public RoboArm.NodeStatus roboArmGetArmStatus() {
        if(!(cupsDispenser instanceof RoboArm)) {
            return RoboArm.NodeStatus.unknown;
        }
        return ((RoboArm)cupsDispenser).getArmStatus();

    }
    public RoboArm.NodeStatus roboArmGetCupStatus() {
        if(!(cupsDispenser instanceof RoboArm)) {
            return RoboArm.NodeStatus.unknown;
        }
        return ((RoboArm)cupsDispenser).getCupStatus();

    }
    public RoboArm.NodeStatus roboArmGetLiftStatus() {
        if(!(cupsDispenser instanceof RoboArm)) {
            return RoboArm.NodeStatus.unknown;
        }
        return ((RoboArm)cupsDispenser).getLiftStatus();

    }


    public boolean isEnabled() {
        return config.getCupsDispenser()!=null && config.getCupsDispenser().isEnabled();
    }



    public class CupsDispenserWatcher extends Thread {

        @Override
        public void run() {
            logger.debug("Cups dispenser watcher thread started");
            try {
                // Polling waits while the application reports it is still starting, checking every
                // two seconds.
                while(Main.isStarting()) {
                    Thread.sleep(2000);
                }

                // Seeding with NO_LINK makes the first poll log a change unless the device itself
                // reports NO_LINK.
                cupsDispenserState = CupsDispenser.State.NO_LINK;
                while(!isInterrupted()) {
                    CupsDispenser.State newState = cupsDispenser.getDeviceState();
                    if(newState!=cupsDispenserState) {
                        logger.info("Cups dispenser state changed {} to {}", cupsDispenserState, newState);
                        cupsDispenserState = newState;
                    }
                    Thread.sleep(10000);
                }
            } catch(InterruptedException e) {
                // An interrupt during either sleep ends the thread quietly, and the finally block
                // still logs the stop.
                return;
            } finally {
                logger.debug("Cups dispenser watcher thread stopped");
            }
        }
    }
}
