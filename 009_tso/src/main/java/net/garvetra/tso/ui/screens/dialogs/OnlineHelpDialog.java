/*
 * Collects a phone number on a popup keypad. Once the number passes the configured phone pattern
 * check, it closes the popup with true and posts the shop item and the phone as JSON to the online
 * help webhook. init wires the panel widgets by id and reads the webhook URL from configuration.
 * The keyboard callbacks edit the phone field, and Enter goes into the same actionPerformed as the
 * send button. OnlineOrderDialog reuses these protected fields and init, so the widget ids and the
 * setup order matter to it.
 */
package net.garvetra.tso.ui.screens.dialogs;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.SimpleHttpSender;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class OnlineHelpDialog extends UiPopupBox<Boolean> implements KeyboardListener, EscapeKeyListener, ActionListener{
	protected KeypadHelper khelper;
	protected ScreenNavigator navi;
	protected UiTextField textPhone;
	protected UiButton btnSend;
	protected UiLabel labelWarning, labelClose, labelHeader, labelInstruction;
	protected PosConfiguration config;
	protected String whUrl;
	protected DtoShopItem dsi;
	String cellNumber;
	/**
	 * Read from CurrencyManager when the instance is created, after the superclass constructor and
	 * before init; only the validity check in actionPerformed uses it.
	 */
	String phonePattern = CurrencyManager.getPhoneStartsWithPattern();
	
	/**
	 * Base constructor for subclasses; init runs here, so every widget field and whUrl are set
	 * before any subclass constructor body executes.
	 */
	public OnlineHelpDialog(XmlPanel xmlPanel, int time) {
		super(xmlPanel, time);
		init();
	}
	
	/**
	 * Uses the online actions popup layout with 30 as the time argument; dsi must be non-null
	 * before the send action, which reads its id, offer id, name and price.
	 */
	public OnlineHelpDialog(DtoShopItem dsi, String cellNumber) {	
		this(UiResources.getPanel("popup.online.actions"), 30);
		this.dsi = dsi;
		this.cellNumber = cellNumber;

	}
	
	protected void init() {
		navi = Main.findService(ScreenNavigator.class);
		// Alpha 85 of 255 gives a semi-transparent black backdrop.
		panel.setBackground(new Color(0,0,0,85));
		// config has to be found before the next line reads the online help webhook URL from it; a
		// null or empty URL later just skips the POST.
		this.config = Main.findService(PosConfiguration.class);
		whUrl = config.getConfig().getCommonVending().getWebHookOnlineHelp();
		khelper = new KeypadHelper(this, panel.getPanel("panel.keypad"));	
		textPhone = (UiTextField) panel.getById("edit.e-receipt");
		// Cleared so that the first typed character gets the leading plus added in
		// onCharacterTyped.
		textPhone.setText("");		
		textPhone.setDefaultText(TextResources.getString("captions.your.phone"));
		btnSend = (UiButton) panel.getById("btn.continue");
		btnSend.addActionListener(this);
		labelWarning = (UiLabel) panel.getById("label.promo.warning");
		labelClose = (UiLabel) panel.getById("label.close");
		// Tapping close ends the popup with false and sends nothing.
		labelClose.addActionListener(e->endModal(false));
		labelHeader = (UiLabel) panel.getById("label.header");
		labelHeader.setText(TextResources.getString("captions.shopwindow.online.help"));
		labelInstruction = (UiLabel) panel.getById("label.instruction");
		labelInstruction.setText(TextResources.getString("captions.shopwindow.send.phone"));
	}

	@Override
	public void onEscapePressed() {
		
	}

	@Override
	public void onBackspace() {
		// Guards substring against an empty field; the plus added on the first key is removed like
		// any other character, so "+7" becomes "+" and then "".
		if (!textPhone.getText().isEmpty()) {
			textPhone.setText(textPhone.getText().substring(0, textPhone.getText().length()-1));
		}	
	}

	@Override
	public void onCharacterTyped(char ch) {
		// A leading plus is inserted only when the field is empty, so typing 7 then 9 yields
		// "+79".
		if (textPhone.getText().isEmpty()) textPhone.setText("+");
		textPhone.setText(textPhone.getText() + ch);
	}
	
	@Override
	public void onEnterPressed() {
		 // Synthesizes a click on the send button so Enter goes through the same validation and
		 // send path; the event itself is never inspected.
		 actionPerformed(new ActionEvent(this.btnSend, 0, "command"));
	}
	
	/**
	 * Serializer for the webhook body; OnlineOrderDialog declares its own field of the same name.
	 */
	Gson gson = new Gson();
	@Override
	public void actionPerformed(ActionEvent e) {
 		// Accepts the number only when it is non-empty and the second element returned by
 		// Utils.splitPatternText for the configured pattern is empty; otherwise the warning label
 		// is shown and the popup stays open.
 		if (textPhone.getText() != null && !textPhone.getText().isEmpty() && Utils.splitPatternText(phonePattern, textPhone.getText(), "")[1].isEmpty()) {
			// The popup is closed with true before the payload is built and sent, so a failed
			// request below is only logged and the caller still sees true.
			endModal(true);
			// orderNumber is left null here; only the date, the phone and a single item taken from
			// dsi are filled.
			OnlineOrderDialog.OrderData orderData = new OnlineOrderDialog.OrderData();
			orderData.date = new Date();
			orderData.phone = textPhone.getText();
			List<OnlineOrderDialog.OrderData.Item> items = new ArrayList<OnlineOrderDialog.OrderData.Item>();
			items.add(new OnlineOrderDialog.OrderData.Item(dsi.getId(), dsi.getOfferId(), dsi.getName(), dsi.getPrice()));
			orderData.items = items;
 			if (whUrl!=null && !whUrl.isEmpty()) {							
				Main.logger.debug("Send phone {} to url {}", textPhone.getText(), whUrl);
				try {
					// The JSON carries the phone, the date, a null order number and a one-element
					// items list; the response is not used.
					SimpleHttpSender.sendRequest(whUrl, gson.toJson(orderData), null, "POST");
				} catch (IOException e1) {
					Main.logger.error(e1.getLocalizedMessage());
				}
			}
						
		} else {
			labelWarning.setVisible(true);
		}
		
	}

}
