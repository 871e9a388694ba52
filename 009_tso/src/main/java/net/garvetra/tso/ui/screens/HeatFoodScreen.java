/*
 * Drives a food heater from a scanned barcode in two steps. onEnterPressed looks the barcode up;
 * if the item carries non-zero microwave time and power, it stores them and enables the heat
 * button and the step-2 panel. A click on the button or its panel starts heatMan.heatFood on a new
 * thread, with this screen as listener. heatTick then counts down in the caption and shrinks the
 * button border, and heatFinished resets the controls. The isHeating flag, power, seconds and
 * timerFraction are shared state across these callbacks.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.HeaterManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.heater.FoodHeater;
import net.garvetra.tso.hw.heater.HeaterException;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.screens.context.HeatFoodContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Экран разогрева еды
 *
 */
@UiTsoPanel("screen.heat.food")
public class HeatFoodScreen extends BaseScreen<HeatFoodContext> implements
		MainFrame.ServiceMenuListener, ActionListener, FoodHeater.HeaterListener {

	@UiModel 
	protected BasketModel basket;
	@UiPanelComponent(id = "btn.heat.item")
	protected UiButton btnHeatItem;
	@UiPanelComponent(id = "panel.btn.heat")
	TsoPanel panelHeatBtn;
	@UiPanelComponent(id = "btn.return.catalog")
	protected UiButton btnReturn;
	@UiPanelComponent(id = "panel.step.2")
	protected TsoPanel panelStep2;
	@UiPanelComponent(id = "panel.step.1")
	protected TsoPanel panelStep1;
	

	/**
	 * Border width removed per tick, equal to 100 / (seconds * 15 / 10); 6.67 is that value for
	 * the default 10 seconds (10*15/10 = 15, and 100/15 ≈ 6.67).
	 */
	double timerFraction = 6.66666666666666666666666666666;
	/**
	 * Set on a click before the heating thread starts and again by heatStarted, and cleared in
	 * refreshControls. It blocks a second start and keeps showScreen from resetting a running
	 * countdown.
	 */
	boolean isHeating = false;
	final MiniMarketTrustScreen.BtnRedBlueBorder heatBtnBorder = new MiniMarketTrustScreen.BtnRedBlueBorder(Color
			.decode("#5CBC4D"));

	@UiAutowire
	HeaterManager heatMan;

	/**
	 * Default power and duration, replaced by each valid scanned item.
	 */
	Integer power = 100;
	Integer seconds = 10;

	public HeatFoodScreen() {
		this(TsoScreen.heatFood);
	}

	protected HeatFoodScreen(TsoScreen screen) {
		super(screen);
		inactivityGoHomePeriod = 0;
		panelHeatBtn.setBorder(heatBtnBorder);
		ActionListener action = (e) -> {
			if (power == null || seconds == null) {
					return;
			}
			Main.logger.debug("Click for start heating");
			// The flag is set below on the click itself, before the thread starts, so a second
			// click arriving while heating returns here.
			if (isHeating) {
				Main.logger.debug("Double started. Return");
				return;
			}
			isHeating = true;
			btnHeatItem.setText(TextResources.getString("btn.heat.preparing.item"));
			// Запуск разогрева
			new Thread(() -> {
				Main.logger.debug("Start heating thread");
				// This runs on the new thread: heatFood receives this screen as its listener, and
				// a HeaterException is logged and reported in a message box from this thread.
				try {
					heatMan.heatFood(power, seconds,HeatFoodScreen.this);
				} catch (HeaterException e1) {
					Main.logger.error("Error {}", e1);
					MessageBox.show("Error!","Ошибки при разогреве еды "+e1.getMessage(),	BoxButton.getBtnOk());

				}
				
			}).start();
		};
		panelHeatBtn.addClickListener(action);
		btnHeatItem.addActionListener(action);
		// create Image borders
		initPanels();
		btnReturn.setOpaque(true);
		btnReturn.setBorderPainted(true);
		btnReturn.setBorder(CustomBordersFactory.createRoundBorder(
				Color.decode("#F2F2F2"), 15, 1));
		btnReturn.addActionListener((e) -> {
			navigator.navigateHome();
		});
	}

	public void initPanels() {
		UiResources resources = UiResources.getInstance();
		panelStep1.setBorder(new MiniMarketTrustScreen.BackgroundStepNumberBorder(resources
				.loadImage("symbol_1"), resources.loadImage("symbol_1_l")));
		panelStep2.setBorder(new MiniMarketTrustScreen.BackgroundStepNumberBorder(80, resources
				.loadImage("symbol_2"), resources.loadImage("symbol_2_l")));
	}

	@Override
	public void showScreen(HeatFoodContext context) {
		super.showScreen(context);
		if (!isHeating) {
			//Рисуем обычное состояние
			refreshControls();
		}

	}

	@Override
	public void enterServiceMenu() {
		navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
	}

	

	@Override
	public HeatFoodContext getCurrentContext() {
		return context;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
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
	protected boolean isBackAndHomeExists(){
		return false;
	}
	
	@Override
	public void onEnterPressed() {
		if (barcode.length() == 0) {
			return;
		}
		UiUtils.checkRussianQRText(barcode);
		String bc = barcode.toString();
		
		
		
		DtoShopItemDetails item = shopManager.getItemByBarcode(bc, true);
		if(item!=null){
		Integer mag = item.getMicrowaveTime();
		Integer magDuty = item.getMicrowavePower();
		
			Main.logger.debug("Info for heater mag/sec {}, magDuty/power {}",mag, magDuty);
			// Missing or zero time or power leaves the controls as they are, and so does a scan
			// while heating is in progress.
			if (mag == null
					|| magDuty == null
					|| mag.intValue()==0
					|| magDuty.intValue()==0) {
			} else if (!isHeating) {
				try {
					power = magDuty;
					seconds = mag;
					// The integer arithmetic happens before the double division. With seconds 7,
					// 7*15/10 = 10, so each tick takes 10 off the width; with seconds 10 there are
					// 15 steps of about 6.67.
					timerFraction = 100d / (seconds * 15 / 10);
					btnHeatItem.setEnabled(true);
					panelStep2.setEnabled(true);
				} catch (Exception e) {
					Main.logger.error("Error {}", e);
					MessageBox.show("Error","Неверно указаны параметры для печки. Проверьте данные",BoxButton.getBtnOk());
					power = 100;
					seconds = 10;
					timerFraction = 100d / (seconds * 15 / 10);
				}
			}
		}else{
			Main.logger.debug("Item not found");
		}
		// The buffer is cleared on every path past the empty check, so the next scan starts fresh.
		barcode.delete(0, barcode.length());
	}
	
	@Override
	protected boolean isBarcodeListener(){
		return true;
	}
	
	@Override
	public void heatTick(int secondsLeft) {
		if (secondsLeft != 0) {
			btnHeatItem.setText(TextResources.getString("btn.heat.item") + " " + secondsLeft + " s");
			// Width shrinks by timerFraction and is truncated to int: from 100 with 6.67 it
			// becomes 93, then 86.
			heatBtnBorder
					.setCurrentWidth((int) (heatBtnBorder.getCurrentWidth() - timerFraction));
			panelHeatBtn.repaint();
		} else {
			heatBtnBorder.setCurrentWidth(100);
			btnHeatItem.setText(TextResources.getString("captions.heat.item"));
			btnHeatItem.repaint();
		}
	}

	/**
	 * Returns to the idle state: full border and idle caption, heat button and step 2 disabled
	 * until another valid scan, and isHeating cleared.
	 */
	private void refreshControls(){
		heatBtnBorder.setCurrentWidth(100);
		btnHeatItem.setText(TextResources.getString("captions.heat.item"));
		panelHeatBtn.repaint();
		btnHeatItem.setEnabled(false);
		panelStep2.setEnabled(false);
		isHeating = false;
		
	}
	@Override
	public void heatFinished(boolean wasErrors) {
		refreshControls();
		// The ready message appears only after an error-free run; the controls are reset either
		// way.
		if(!wasErrors){
			MessageBox.show("Done!","Еда готова",BoxButton.getBtnOk());
		}
	}

	@Override
	public void heatStarted() {
		isHeating = true;
	}
	
}
