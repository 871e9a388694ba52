/*
 * Module that, when the tea station is enabled in configuration, loads a driver class by name
 * through reflection, opens it at start and closes it at stop. fillTea converts an order item's
 * selected nested products into per-channel volumes for the driver. The other public methods pass
 * service, calibration and status calls straight to the driver. preStartModule reserves one
 * progress step, and startModule completes it whether or not the station is enabled.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlTeaStation;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.OfferType;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.tea.TeaStation;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@StopperModule(isStopper = false)
public class TeaStationManager implements AppModule {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@UiAutowire
	private PosConfiguration config;

	@UiAutowire
	private ProgressWindow progress;
	@UiAutowire
	private ShopManager shop;

	/**
	 * Set in startModule; teaStation stays null when the station is disabled. Only fillTea and
	 * getTeaStationState check for null, so the other driver calls need a started driver.
	 */
	private XmlTeaStation teaConfig;
	private TeaStation teaStation;

	@Override
	public void preStartModule() {
		progress.addSteps(1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startModule() throws ConfigurationException {
		teaConfig = config.getTeaConfig();
		if(teaConfig != null && teaConfig.isEnabled()) {
			if (progress != null)
				progress.setProgressText(this, TextResources.getString("progress.tea_station_init"));
			try {
				// The configured value is a simple class name inside
				// net.garvetra.tso.hw.tea.drivers, and that class needs a public constructor
				// taking XmlTeaStation.
				Class<TeaStation> clazz = (Class<TeaStation>) Class.forName("net.garvetra.tso.hw.tea.drivers." + 
						teaConfig.getDriverClassName());
				teaStation = clazz.getConstructor(new Class<?>[] {XmlTeaStation.class}).newInstance(teaConfig);
				teaStation.open();
			} catch (DeviceNotFoundException e) {
				// A missing device and any other instantiation or open failure both become a
				// ConfigurationException, so startModule fails.
				throw new ConfigurationException("Tea station driver " + config.getTeaConfig().getDriverClassName() + " wan't detected", e);
			} catch (Exception e) {
				throw new ConfigurationException("Error instantiating tea station driver", e);
			}
		}

		if (progress != null)
			progress.stepIt();
	}

	/**
	 * Reflects configuration only; a true result does not mean the driver opened.
	 */
	public boolean isTeaStationEnabled() {
		return teaConfig != null && teaConfig.isEnabled();
	}

	@Override
	public void stopModule() {
		if(teaStation != null)
			teaStation.close();
	}

	/**
	 * Either marker is enough: an offer id containing "i-tea:" anywhere, or the tea offer type.
	 */
	public boolean isTea(DtoShopItem item) {
		return (item.getShopOfferId() != null && item.getShopOfferId().contains("i-tea:")) || 
				item.getOfferType() == OfferType.tea;
	}

	public void fillTea(DtoShopItemDetails item) throws TeaStation.TeaException {
		if(teaStation == null) throw new TeaStation.TeaException("No driver");
		final List<TeaStation.TeaIngridient> ingridients = new ArrayList<>();
		Main.logger.debug("Item data channel {}, volume {}", item.getGcodeChannel(), item.getGcodeVolume());
		item.getNestedProducts().forEach(e -> {
			// Only selected products with channel and volume above -1 become ingredients; others
			// are skipped silently, and an empty list is still sent to the driver.
			if (e.isSelected && e.gcodeChannel > -1 && e.gcodeVolume > -1) {
				Main.logger.debug("Add to receipt {}, {}, {}",e.name, e.gcodeChannel, e.gcodeVolume);
				// If originalQuantity equals quantity times ratio, the configured volume is used
				// as is; otherwise it becomes quantity * originalQuantity * gcodeVolume / ratio,
				// rounded down. For example, quantity 2, originalQuantity 1, ratio 4 and volume
				// 100: 1 differs from 8, so the result is 2 * 1 * 100 / 4 = 50.
				if (e.originalQuantity.compareTo(e.quantity.multiply(e.ratio)) == 0) {
					ingridients.add(new TeaStation.TeaIngridient(e.gcodeChannel.intValue(), e.gcodeVolume.intValue()));
				} else {
					BigDecimal count = e.quantity.multiply(e.originalQuantity);
					ingridients.add(new TeaStation.TeaIngridient(e.gcodeChannel.intValue(), 
							count.multiply(new BigDecimal(e.gcodeVolume.intValue())).divide(e.ratio, 0, RoundingMode.DOWN).intValue()));
				}
			}
		});
		
		teaStation.makeTea(ingridients);
	}

	public TeaStation.State getTeaStationState() {
		// NO_LINK is reported when no driver was created.
		if(teaStation == null) return TeaStation.State.NO_LINK;
		return teaStation.getState();
	}
	
	public String getStationModel() {
		return teaStation.getModel();
	}
	
	public void flush(int channels, int tries) {
		teaStation.flush(channels, tries);
	}
	
	public void calibrate(int channel, int volume) {
		teaStation.startCalibration(channel, volume);
	}
	
	public void saveCalibration(int channel, double gramms) {
		teaStation.setCalibration(channel, gramms);
	}
	
	public String getLastError() {
		String s = teaStation.getLastError();
		// A null or empty driver message is replaced by "No errors".
		if(s != null && !s.isEmpty()) return s;
		return "No errors";
	}
	
	/**
	 * Service mode is switched through one driver call: true here and false in leaveService.
	 */
	public void enterService() {
		teaStation.enterService(true);
	}
	
	public void leaveService() {
		teaStation.enterService(false);
	}
	
	public int getBoilerTemp() {
		return teaStation.getHeaterTemperature();
	}

}
