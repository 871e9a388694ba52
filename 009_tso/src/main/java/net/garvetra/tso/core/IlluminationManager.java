/*
 * Loads an optional illumination driver named in configuration, sets it to black once it is open,
 * and passes colour and blink requests through to it. Startup errors are logged rather than
 * thrown, so a missing or failing device does not abort startModule. illuminate and blink do
 * nothing while no driver is assigned.
 */
package net.garvetra.tso.core;

import java.awt.Color;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlIllumination;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.illumination.IlluminationDevice;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlluminationManager implements AppModule {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private ProgressWindow progress;

    private IlluminationDevice driver;


    @Override
    public void preStartModule() {
        if(progress!=null) {
            progress.addSteps(1);
        }
    }

    @Override
    public void startModule() throws ConfigurationException {
        if(config.getIllumination()!=null && config.getIllumination().isEnabled()) {
            if(progress!=null) {
                progress.setProgressText(this, TextResources.getString("progress.illumination_init"));
            }
            try {
                Class<IlluminationDevice> clazz = (Class<IlluminationDevice>) Class.forName("net.garvetra.tso.hw.illumination.drivers." + config.getIllumination().getDriverClassName());
                driver = clazz.getConstructor(XmlIllumination.class).newInstance(config.getIllumination());
                driver.open();
                // Setting black right after open starts the device in a known state.
                driver.illuminate(Color.black);
            } catch (DeviceNotFoundException e) {
                logger.error("Illumination device wasn't found",e);
            } catch(Exception e) {
                logger.error("Error instantiating illumination device", e);
            }
        }
        if(progress!=null) {
            progress.stepIt();
        }
    }

    @Override
    public void stopModule() {
        if(driver!=null) {
            driver.close();
        }
    }

    public void illuminate(Color color) {
        if(driver!=null) {
            driver.illuminate(color);
        }
    }

    /**
     * Period and count go to the driver unchanged, so their units and limits are whatever the
     * driver uses.
     */
    public void blink(Color color, int period, int count) {
        if(driver!=null) {
            driver.blink(color, period, count);
        }
    }

}
