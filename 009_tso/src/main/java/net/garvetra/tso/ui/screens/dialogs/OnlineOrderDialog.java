/*
 * Turns the phone popup into an online order form that reuses the parent layout and keypad input
 * but swaps the webhook, header and instruction text. On a valid number it registers an order
 * through CreateTempOrderManager before posting it. The returned order number travels in the JSON
 * body, and a message box confirms the order after the popup closes.
 */
package net.garvetra.tso.ui.screens.dialogs;

import com.google.gson.Gson;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CreateTempOrderManager;
import net.garvetra.tso.core.SimpleHttpSender;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;

public class OnlineOrderDialog extends OnlineHelpDialog {
	/**
	 * Looked up once when the class is initialized, so the CreateTempOrderManager service must
	 * already be registered by then.
	 */
	static CreateTempOrderManager orderMan = Main.findService(CreateTempOrderManager.class);
	
	public OnlineOrderDialog(DtoShopItem dsi) {
		// The parent's init has already run, so config and the labels exist when the lines below
		// override them; cellNumber stays null on this path.
		super(UiResources.getPanel("popup.online.actions"), 30);
		

		this.dsi = dsi;
		// Replaces the help webhook URL read in init with the new online order URL.
		this.whUrl = config.getConfig().getCommonVending().getWebHookNewOnlineOrder();
		this.labelHeader.setText(TextResources.getString("captions.shopwindow.create.online.order"));
		this.labelInstruction.setText(config.getConfig().getCommonVending().getHowToBuyOnline());
	}

	Gson gson = new Gson();
	
	/**
	 * Gson-serialized payload shared with OnlineHelpDialog; its public fields become the JSON
	 * keys.
	 */
	public static class OrderData {
		public String phone;
		public Date date;
		public String orderNumber;
		public List<OrderData.Item> items = new ArrayList<OrderData.Item>();

		public static class Item {
			public Item(String id, String offerId, String name, BigDecimal price) {
				this.id = id;
				this.offerId = offerId;
				this.name = name;
				this.price = price;
			}

			public String id;
			public String offerId;
			public String name;
			public BigDecimal price;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (textPhone.getText() != null && !textPhone.getText().isEmpty() && Utils.splitPatternText(phonePattern, textPhone.getText(), "")[1].isEmpty()) {
			OrderData orderData = new OrderData();
			orderData.date = new Date();
			orderData.phone = textPhone.getText();
			List<OrderData.Item> items = new ArrayList<OrderData.Item>();
			items.add(new OrderData.Item(dsi.getId(), dsi.getOfferId(), dsi.getName(), dsi.getPrice()));
			orderData.items = items;
			// The order is created first so that its number is included in the webhook payload;
			// this happens before the popup closes.
			orderData.orderNumber = orderMan.createOnlineOrder(orderData.phone, dsi);
 			endModal(true);

			if (whUrl != null && !whUrl.isEmpty()) {
				Main.logger.debug("Send phone {} to url {} about online order", textPhone.getText(), whUrl);
				try {
					SimpleHttpSender.sendRequest(whUrl, gson.toJson(orderData), null, "POST");
				} catch (IOException e1) {
					Main.logger.error(e1.getLocalizedMessage());
				}
			}
			
			// Shown after the POST attempt, whether or not the request succeeded.
			MessageBox.show("","Заказ создан", BoxButton.getBtnOk());

		} else {
			labelWarning.setVisible(true);
		}

	}

}
