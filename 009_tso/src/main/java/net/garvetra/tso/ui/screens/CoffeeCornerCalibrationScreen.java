/*
 * Shows one row per coffee machine sensor with its raw reading, percentage and stored minimum and
 * maximum, and lets the operator record the current reading as a new minimum or maximum. The
 * screen only triggers a refresh of the nested model on each showing; the model rereads and sorts
 * the sensor list and fires a change to its listeners. Row panels are filled first by
 * prepareComponent and later by updateComponentState. Each min or max press starts a background
 * job that waits, saves the calibration through the coffee maker, reports the result and then
 * refreshes the rows.
 */
package net.garvetra.tso.ui.screens;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.CoffeeSensorValue;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("screen.coffee.calibration")
public class CoffeeCornerCalibrationScreen extends BaseScreen<NullContext> implements DeniedBannerScreen, DeniedGoHomeByTimer {
	
	@UiModel private CoffeeCalibrationModel calibrationModel;
	@UiAutowire private ScreenNavigator navi;
	@UiPanelComponent(id = "label.return.back") private UiLabel labelReturnBack;
	
	public CoffeeCornerCalibrationScreen() {
		// The screen reports no basket, no search and no back or home buttons, so the label wired
		// below is this screen's own way to return to the previous screen.
		super(TsoScreen.coffeeCalibration);
		
		inactivityGoHomePeriod = 0;
		
		labelReturnBack.addActionListener(e-> navi.navigateBack());
	}
	
	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// Rereads the sensor list on every showing, so a second visit shows current readings
		// instead of those loaded when the model was created.
		calibrationModel.modelDataChanged(new ModelChangedEvent(this, ModelChangedEvent.CHANGED_DATA));
	}
	
	@Override
	public void leaveScreen() {
		super.leaveScreen();
		
	}
	
	@Override
	public NullContext getCurrentContext() {
		return null;
	}
	
	@Override
	protected boolean isBasketActive() {
		return false;
	}
	
	@Override
	public boolean isSearchActive() {
		return false;
	}
	
	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}
	
	/**
	 * Scrollable model with one item per entry of values; the item index is the position in the
	 * list after sorting by sensor id.
	 */
	@UiModel("coffee.calibration.model")
	public static class CoffeeCalibrationModel extends DefaultScrollableModel implements ModelDataListener {

		private CoffeeMaker coffeeMaker = Main.findService(CoffeeMaker.class);
		private NotificationManager noteMan = Main.findService(NotificationManager.class);

		/**
		 * Loaded once when the model is created and replaced by each modelDataChanged call.
		 */
		private List<CoffeeSensorValue> values = coffeeMaker.getSensorValues();
	
		/**
		 * Orders sensors by ascending id: for ids 3 and 7 it returns 3 - 7 = -4, so sensor 3 comes
		 * first.
		 */
		private Comparator<CoffeeSensorValue> valuesSorter = new Comparator<CoffeeSensorValue>() {
			
			@Override
			public int compare(CoffeeSensorValue o1, CoffeeSensorValue o2) {
				return (o1.getId() - o2.getId());
			}
		};
		
		public CoffeeCalibrationModel() {
			// Field initializers have already run here, so values holds the first sensor list when
			// this change is fired.
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public int getTotalItems() {
			return values.size();
		}

		@Override
		public void prepareComponent(final int nItem, UiComponent component) {
			
			Main.logger.debug("Prepare component CoffeeCalibrationModel");
			
			TsoPanel panel = (TsoPanel) component;

			UiLabel labelCalibrMinValue = (UiLabel) panel.getById("label.calibr.min.value");
			UiButton btnCalibrMinimum = (UiButton) panel.getById("label.calibr.min");
			UiLabel labelCalibrName = (UiLabel) panel.getById("label.calibr.name");
			UiLabel labelCalibrValue = (UiLabel) panel.getById("label.calibr.value");
			UiLabel labelCalibrMaxValue = (UiLabel) panel.getById("label.calibr.max.value");
			UiButton btnCalibrMaximum = (UiButton) panel.getById("label.calibr.max");
			
			// nItem indexes the sorted values list, so it must be below getTotalItems().
			final CoffeeSensorValue sensorValue = values.get(nItem);
			
			Main.logger.debug("nItem "+nItem+" sensorValue "+sensorValue);
			
			labelCalibrName.setText(sensorValue.getName());
			
			// sensor 10 is the temperature sensor and is not calibrated from here
			if (sensorValue.getId() != 10) {
				switch (sensorValue.getType()) {
				case COFFEE:
				case CACAO:
				case MILK:
				case WATER:
				case GLASS_COUNT:
					labelCalibrValue.setText(sensorValue.getRawValue()+" ("+sensorValue.getValue()+"%)");
					break;
				default:
					labelCalibrValue.setText(sensorValue.getRawValue()+" ("+sensorValue.getValue()+"%)");
				}

				// The handler keeps the sensor id and sends either the min or the max mark for it;
				// which reading gets stored is decided by saveCalibration at the time of saving.
				btnCalibrMinimum.addActionListener(e-> {
					Main.logger.debug("Set minimum sensor value {}", sensorValue);
					updateCalibrationData(sensorValue.getId(), CoffeeMaker.Calibration.min);
				});
				
				btnCalibrMaximum.addActionListener(e-> {
					Main.logger.debug("Set maximum sensor value {}", sensorValue);
					updateCalibrationData(sensorValue.getId(), CoffeeMaker.Calibration.max);
				});

				
				labelCalibrMinValue.setText(""+sensorValue.getMin());
				labelCalibrMaxValue.setText(""+sensorValue.getMax());
				
				// A calibrated sensor that still reads 0% and reports itself invalid gets a "not
				// corrected" caption instead of its numeric limits.
				if (sensorValue.getValue() == 0 && sensorValue.isCalibrated() && !sensorValue.isValid()) {
					labelCalibrMinValue.setText(TextResources.getString("captions.calibr.not.corrected"));
					labelCalibrMaxValue.setText(TextResources.getString("captions.calibr.not.corrected"));
				}
			} else {
				
				// The temperature row cannot be calibrated here, so both buttons are disabled and
				// its reading is shown in degrees instead of as a percentage.
				btnCalibrMinimum.setEnabled(false);
				btnCalibrMaximum.setEnabled(false);
				
				labelCalibrMinValue.setText(TextResources.getString("captions.calibr.calibrated"));
				labelCalibrMaxValue.setText(TextResources.getString("captions.calibr.calibrated"));
				labelCalibrValue.setText(sensorValue.getRawValue()+" C°");
			}

			panel.repaint();
			
		}
		
		/**
		 * The wait and the sensor read run in the background; success and exception receive their
		 * result or error afterwards.
		 */
		private void updateCalibrationData(int sensorId, CoffeeMaker.Calibration calibration) {
			Main.logger.debug("Updating calibration data {} ", calibration);
			BackgroundOperation.runBackground(new BackgroundOperation<List<CoffeeSensorValue>>() {
				
				@Override
				public List<CoffeeSensorValue> run() throws Exception {
					// Waits 180000 ms, which is three minutes, before reading the sensors again.
					Thread.sleep(180000);
					return coffeeMaker.getSensorValues();
				}
				
				@Override
				public void success(List<CoffeeSensorValue> values) {
					Integer receivedValue = null;
					// The save happens only after the wait. A non-null result is the new
					// calibration value, shown in a notification under marker 10 that replaces any
					// earlier one with that marker. A null result shows an error box.
					receivedValue = coffeeMaker.saveCalibration(sensorId, calibration);
					if (receivedValue != null) {
						noteMan.replaceNotification(new NotificationManager.Notification(new NotificationManager.Marker(10, false)
								, TextResources.getString("msg.new.calibrate.value","(sensorId "+sensorId+") "+receivedValue), false));
					} else {
						MessageBox.show("", TextResources.getString("msg.cant.calibrate.sensor"), BoxButton.getBtnOk());
					}
					Main.logger.debug("Received new sensor value {} {} {}", sensorId, receivedValue, calibration);
					
					// Refreshes all rows with CHANGED_STATE so the labels pick up the new limits.
					modelDataChanged(new ModelChangedEvent(1, ModelChangedEvent.CHANGED_STATE));
				}
				
				@Override
				public void exception(Exception e) {
					MainFrame.displayErrorMessage(TextResources.getString("msg.cant.calibrate.sensor"),e);					
					Main.logger.error("Somterhing was wrong {}", e);
				}
			});
		}

		@Override
		public void updateComponentState(final int nItem, UiComponent component) {
			
			Main.logger.debug("updateComponentState component CoffeeCalibrationModel");
			
			TsoPanel panel = (TsoPanel) component;

			UiLabel labelCalibrMinValue = (UiLabel) panel.getById("label.calibr.min.value");
			UiButton btnCalibrMinimum = (UiButton) panel.getById("label.calibr.min");
			UiLabel labelCalibrValue = (UiLabel) panel.getById("label.calibr.value");
			UiLabel labelCalibrMaxValue = (UiLabel) panel.getById("label.calibr.max.value");
			UiButton btnCalibrMaximum = (UiButton) panel.getById("label.calibr.max");
			
			final CoffeeSensorValue sensorValue = values.get(nItem);
			
			Main.logger.debug("nItem "+nItem+" sensorValue "+sensorValue);
			
			if (sensorValue.getId() != 10) {
				switch (sensorValue.getType()) {
				case COFFEE:
				case CACAO:
				case MILK:
				case WATER:
				case GLASS_COUNT:
					labelCalibrValue.setText(sensorValue.getRawValue()+" ("+sensorValue.getValue()+"%)");
					break;
				default:
					labelCalibrValue.setText(sensorValue.getRawValue()+" ("+sensorValue.getValue()+"%)");
				}

				labelCalibrMinValue.setText(""+sensorValue.getMin());
				labelCalibrMaxValue.setText(""+sensorValue.getMax());
				
				if (sensorValue.getValue() == 0 && sensorValue.isCalibrated() && !sensorValue.isValid()) {
					labelCalibrMinValue.setText(TextResources.getString("captions.calibr.not.corrected"));
					labelCalibrMaxValue.setText(TextResources.getString("captions.calibr.not.corrected"));
				}
			} else {
				
				btnCalibrMinimum.setEnabled(false);
				btnCalibrMaximum.setEnabled(false);
				
				labelCalibrMinValue.setText(TextResources.getString("captions.calibr.calibrated"));
				labelCalibrMaxValue.setText(TextResources.getString("captions.calibr.calibrated"));
				labelCalibrValue.setText(sensorValue.getRawValue()+" C°");
			}

			panel.repaint();
			
		}
		
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			System.out.println("CoffeeCalibrationModel modelDataChanged");
			values = coffeeMaker.getSensorValues();
			Collections.sort(values, valuesSorter);
			
			fireModelChanged(e.getWhatChanged());
		}
		
	}
	
}
