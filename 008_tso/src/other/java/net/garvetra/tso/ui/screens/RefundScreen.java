/*
 * Lets a cashier refund a paid order in full from a list of its lines, with every line
 * preselected. The refund button and the line count and amount texts all read the same selection
 * held by RefundOrderModel. A refund runs only when every line is selected. In non-fiscal mode it
 * prints a refund document and then refunds at once. In fiscal mode it prints a fiscal refund
 * receipt first, and the refund runs only if that print succeeds. The refund itself runs in the
 * background, then the refund order is committed and the screen returns to the orders screen.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.RefundContext;

public class RefundScreen extends BaseScreen<RefundContext> implements ModelDataListener {

	/**
	 * Holds the order lines and the set of selected line indices that the refund button and the
	 * count and amount models all read.
	 */
	@UiModel
	private RefundOrderModel refundModel;

	@UiPanelComponent(id = "btn.goBack")
	private UiButton btnBack;
	@UiPanelComponent(id = "btn.refund")
	private UiButton btnRefund;
	@UiPanelComponent(id = "label.orderId")
	private UiLabel labelOrderId;
	
	@UiAutowire
	private PaysManager paysManager;
	@UiAutowire
	private ShiftManager shiftManager;
	@UiAutowire
	private PrintManager printManager;
	
	/**
	 * Copied from the context in showScreen, so showScreen must run before refundOrder uses these
	 * values.
	 */
	private String orderId;
	private XmlPayMethod method;
	
	public RefundScreen() {
		super(UiResources.getPanel("screen.refundOrder"), TsoScreen.refundOrder);
		
		btnBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		btnRefund.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refundOrder();
			}
		});
		// Listens to the refund list model so the refund button follows changes to the selection.
		MainFrame.findModel("refund.list").addModelDataListener(this);
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Only events carrying bit 2 update the button: a mask of 3 passes, but the mask of 1
		// fired by setItems does not.
		if ((e.getWhatChanged() & 2) != 0) {
			updateGoButton();
		}
	}

	private void updateGoButton() {
		// The button is enabled while at least one line is selected; an empty item list leaves it
		// disabled.
		btnRefund.setEnabled(!refundModel.selected.isEmpty());
	}
	
	@Override
	protected void doDefaultEnterOperation() {
		// Enter refunds only under the same condition that enables the button.
		if (btnRefund.isEnabled()) {
			refundOrder();
		}
	}
	
	@Override
	public void showScreen(RefundContext context) {
		super.showScreen(context);
		refundModel.setItems(context.getItems());
		labelOrderId.setText(TextResources.getString("captions.refund_order_id", context.getOrderId()));
		
		orderId = context.getOrderId();
		method = context.getPayMethod();
		
		// Called directly because the change event from setItems carries only bit 1, which
		// modelDataChanged ignores.
		updateGoButton();
		revalidateRecursive();
		
		// A closed or expired shift blocks refunds: the error is shown and the back navigation is
		// queued on the Swing event queue.
		if (!shiftManager.isShiftOpened() || shiftManager.isShiftExpired()) {
			MessageBox.show(TextResources.getString("captions.error"), 
					TextResources.getString("msg.shift_closed"), BoxButton.ok);
			SwingUtilities.invokeLater(() -> navigator.navigateBack());
		}

	}

	@Override
	public RefundContext getCurrentContext() {
		return null;
	}

	private void refundOrder() {
		// Partial refunds are rejected: with 3 lines and 2 selected, the error is shown and
		// nothing is printed or refunded.
		if (refundModel.selected.size() != refundModel.items.size()) {
			MessageBox.show(TextResources.getString("captions.error"), 
					TextResources.getString("msg.cashier.refund_not_complete"), BoxButton.ok);
			return;
		}
		
		// Loads the locally stored order and fills the template fields shared by both print paths.
		final SyncOrdersRequest.OrderInfo order = paysManager.getLocalOrder(orderId);
		Map<String, String> fields = new HashMap<String, String>();
		paysManager.fillOrderFields(order, fields);
		
		if	(!printManager.isInFiscalMode()) {
			// Non-fiscal path: the pay method title is added for the template, and the refund runs
			// with a null receipt, so no fiscal fields are stored.
			fields.put("order.paytype", method.getTitle());
			printManager.printDocument("order.refund", fields);
			doRefund(order, null);
		} else {
			// Fiscal path: the whole order sum is refunded with the cash payment type. doRefund
			// runs only from the success callback; on a print error nothing is refunded and the
			// error is shown on the Swing event thread.
			printManager.printRefund(order.sum, FiscalPrinter.PaymentType.cash, 
					paysManager.createRefundReceipt(order), fields, 
					new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
				@Override
				public void success(PrintManager.ReceiptResult payload) {
					doRefund(order, payload);
				}
				@Override
				public void error(PrintException exception) {
					SwingUtilities.invokeLater(() -> MainFrame.displayErrorMessage("Refund", exception));
				}
			});
		}
	}

	/**
	 * Runs the refund off the UI thread and gets back the refund order number. On success, any
	 * receipt fiscal fields are stored before the order is committed, and then the screen returns
	 * to the orders screen.
	 */
	private void doRefund(final SyncOrdersRequest.OrderInfo order, final PrintManager.ReceiptResult receipt) {
		BackgroundOperation.runBackground(new BackgroundOperation<String>() {
			@Override
			public String run() throws Exception {
				return paysManager.refundOrder(order, method);
			}

			@Override
			public void success(String refundOrderNumber) {
				if (receipt != null) {
					paysManager.setOrderKKMFields(refundOrderNumber, receipt.getReceiptNumber(), 
							receipt.getFiscalDocument(), receipt.getFiscalSign());
				}
				paysManager.commitOrder(refundOrderNumber);
				navigator.navigateBack(TsoScreen.orders);
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Refund", e);
			}
		});
	}

	@UiModel("refund.list")
	public static class RefundOrderModel extends DefaultScrollableModel {

		/**
		 * Supplies the low-resolution pictures for the list rows.
		 */
		private ShopManager shopManager;
		
		private List<CheckOrderScreen.OrderProductItem> items;
		/**
		 * Indices into items, not item objects; they become stale if items is replaced without
		 * going through setItems.
		 */
		private Set<Integer> selected = new HashSet<>();
		
		
		public RefundOrderModel() {
			shopManager = Main.findService(ShopManager.class);
		}

		/**
		 * Replaces the lines and selects every index: 3 items give {0, 1, 2}. It then fires change
		 * mask 1 for the count and amount models.
		 */
		public void setItems(List<CheckOrderScreen.OrderProductItem> items) {
			this.items = items;
			selected.clear();
			for (int i = 0; i < items.size(); i++) {
				selected.add(i);
			}
			fireModelChanged(1);
		}

		@Override
		public int getTotalItems() {
			// Zero until setItems has supplied a list.
			return items == null ? 0 : items.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			UiToggleButton btnCheck = (UiToggleButton)panel.getById("btn.check");
			UiLabel labelPicture = (UiLabel)panel.getById("label.itemImage");
			UiLabel labelName = (UiLabel)panel.getById("label.itemName");
			UiLabel labelPrice = (UiLabel)panel.getById("label.price");
			
			CheckOrderScreen.OrderProductItem item = items.get(nItem);
			labelPicture.setImageIcon(shopManager.getItemPicture(item.getOfferId(), ShopManager.PictureResolution.low));
			labelName.setText(item.getName());
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(item.getCurrency());
			// With quantity 2 and price 1.50 the text reads "2 x 1.50 = 3.00", with currency
			// symbols formatted by the default locale for the item's currency.
			labelPrice.setText(String.format("%d x %s = %s", item.getQuantity(), 
					fmt.format(item.getPrice()), fmt.format(item.getPrice().multiply(new BigDecimal(item.getQuantity())))));
			
			btnCheck.setSelected(selected.contains(nItem));
			// The check toggle mirrors the selection but is hidden.
			btnCheck.setVisible(false);
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}
	}

	@UiModel("refund.list.count")
	public static class RefundItemsModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

		/**
		 * Counts the total quantity of the selected lines and re-fires mask 1 on every change of
		 * the list model.
		 */
		private RefundOrderModel model;
		
		public RefundItemsModel(RefundOrderModel model) {
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(1);
		}

		@Override
		public String getText() {
			int total = 0;
			for (int selectedIndex : model.selected) {
				CheckOrderScreen.OrderProductItem item = model.items.get(selectedIndex);
				// Sums quantities, not lines: selected lines with quantities 2 and 3 give 5.
				total += item.getQuantity();
			}
			return TextResources.getString("captions.order.refund_goods", total);
		}
	}
	
	@UiModel("refund.list.amount")
	public static class RefundAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

		/**
		 * Text holds an empty string until the first change event triggers a recalculation.
		 */
		private RefundOrderModel model;
		private String text = "";
		private CurrencyManager currencyManager;
		
		public RefundAmountModel(RefundOrderModel model) {
			currencyManager = Main.findService(CurrencyManager.class);
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Recalculates before firing, so listeners that call getText see the new amount.
			recalcAmount();
			fireModelChanged(1);
		}

		private void recalcAmount() {
			BigDecimal amount = BigDecimal.ZERO;
			for (int selectedIndex : model.selected) {
				CheckOrderScreen.OrderProductItem item = model.items.get(selectedIndex);
				
				// Each line total is converted from its own currency into the main currency before
				// it is added, so lines in different currencies sum correctly.
				amount = amount.add(currencyManager.convert(item.getCurrency(), currencyManager.getMainCurrency(), 
						item.getPrice().multiply(new BigDecimal(item.getQuantity()))));
			}
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(currencyManager.getMainCurrency());
			text = TextResources.getString("captions.order.refund_amount", fmt.format(amount));
		}

		@Override
		public String getText() {
			return text;
		}
	}

}
