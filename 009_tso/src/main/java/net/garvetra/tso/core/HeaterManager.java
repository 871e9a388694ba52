/*
 * Loads the food-heater driver named in configuration, if any, and forwards heating requests to
 * it. A device that is not found is tolerated: the driver stays null, heatFood then throws,
 * cancelHeating does nothing and getState reports NO_LINK.
 */
package net.garvetra.tso.core;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlHeater;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.heater.FoodHeater;
import net.garvetra.tso.hw.heater.HeaterException;
import net.garvetra.tso.ui.annotations.UiAutowire;

@StopperModule(isStopper=false)
public class HeaterManager implements AppModule {

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private ProgressWindow progress;


    private XmlHeater heaterConfig;
    private FoodHeater foodHeater;

    @Override
    public void preStartModule() {
        // Progress is null-checked here and below, so the module also runs without a progress
        // window.
        if(progress!=null) {
            progress.addSteps(1);
        }
    }


    @Override
    public void startModule() throws ConfigurationException {
        heaterConfig = config.getHeater();
        if(heaterConfig!=null && heaterConfig.isEnabled()) {
            if(progress!=null) {
                progress.setProgressText(this, TextResources.getString("progress.heater_init"));
            }
            try {
                // The configured value is a simple class name under the heater drivers package,
                // and that class needs a public constructor taking the XmlHeater section.
                Class<FoodHeater> clazz = (Class<FoodHeater>) Class.forName("net.garvetra.tso.hw.heater.drivers." + heaterConfig.getDriverClassName());
                foodHeater = clazz.getConstructor(XmlHeater.class).newInstance(heaterConfig);
                foodHeater.open();
            } catch (DeviceNotFoundException e ) {
                // Ignore microwave not found
                foodHeater = null;
            } catch(Exception e) {
                // Any other failure aborts startup, including a device-not-found raised inside the
                // constructor, which reflection wraps in InvocationTargetException.
                throw new ConfigurationException("Error instantiating microwave heater driver", e);
            }
        }
        if(progress!=null) {
            progress.stepIt();
        }
    }

    @Override
    public void stopModule() {
        if(foodHeater!=null) {
            foodHeater.close();
        }
    }

    public void heatFood(int power, int seconds, FoodHeater.HeaterListener listener) throws HeaterException {
        if(foodHeater==null) {
            throw new HeaterException("Heater is not ready");
        }
        try {
            // The listener is attached only for the heatOn call and detached in finally, even when
            // heatOn throws.
            foodHeater.setListener(listener);
            foodHeater.heatOn(power, seconds);
        } finally {
            foodHeater.removeListener();
        }
    }


    public void cancelHeating() {
        if(foodHeater!=null) {
            foodHeater.heatOff();
        }
    }

    public FoodHeater.State getState() {
        return foodHeater==null?FoodHeater.State.NO_LINK:foodHeater.getState();
    }
}
