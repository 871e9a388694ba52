/*
 * Yes/No popup asking whether a cup is in place; one shared instance is created lazily and
 * reconfigured on each request. Yes ends with true, No with false, and a null result becomes
 * false.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.IlluminationManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;

/**
 * Dialog asking the customer to confirm that a cup is placed.
 *
 */
public class SetupCupDialog extends UiPopupBox<Boolean> implements MouseInterceptor {

    protected CoffeeMaker coffeeMaker;
    protected IlluminationManager illumination;
    /**
     * Single instance reused by every getSetupCupDialog call, so label and button state carries
     * over from one use to the next.
     */
    private static SetupCupDialog dialog;

    UiButton btnNo;
    UiButton btnYes;
    
    UiLabel labelCheckCup;
    UiLabel labelSetupCup;

    public static SetupCupDialog getSetupCupDialog(boolean isOwnCup, boolean cupIsDispensed) {
	if(dialog == null) {
	    dialog = new SetupCupDialog();
	}
	
	dialog.initData(isOwnCup, cupIsDispensed);
	return dialog;
    }
    
    /**
     * For the customer's own cup, only the No button is hidden and both labels keep their previous
     * text; otherwise the cup-check texts are set and No is shown, with its caption depending on
     * whether a cup was already dispensed.
     */
    private void initData(boolean isOwnCup, boolean cupIsDispensed) {
	
	Main.logger.debug("Check cup owning {}", isOwnCup);

        if(!isOwnCup) {

            labelCheckCup.setText(TextResources.getString("captions.check.cup"));
            labelSetupCup.setText(TextResources.getString("captions.cup.is.setted"));
            btnNo.setVisible(true);
            
            //если стакан уже выдан, "нет" означает возврат заказа
        	if(!cupIsDispensed)
        		btnNo.setText(TextResources.getString("btn.cup.is.not.setted"));
        	else
        		btnNo.setText(TextResources.getString("captions.order.refund"));
        }
        else {
        	btnNo.setVisible(false);
        }
    }
    
    private SetupCupDialog() {
	
	super(UiResources.getPanel("popup.set.cup.to"), 0);
	panel.setBackground(new Color(0, 0, 0, 80));

	coffeeMaker = Main.findService(CoffeeMaker.class);
	illumination = Main.findService(IlluminationManager.class);

	btnNo = (UiButton) panel.getById("btn.no");
	btnYes = (UiButton) panel.getById("btn.ok");
	labelCheckCup = (UiLabel) panel.getById("label.check.cup");
	labelSetupCup = (UiLabel) panel.getById("label.setup.cup");
	

	btnYes.addActionListener((e) -> {
	    endModal(true);
	});

	btnNo.addActionListener((e) -> {
	    endModal(false);
	});
    }
    
    @Override
    public void endModal(Boolean result) {
	// Null becomes false, so callers always receive a Boolean they can unbox.
	if(result == null)
	    result = false;
	super.endModal(result);
    }
}
