/*
 * Shows a list of incoming stock items, each with a quantity and an income price. The operator can
 * remove entries, type an optional comment on a popup keyboard, and accept the whole list. The
 * screen's list model holds ItemInfo entries and fires change code 1 on every edit. The count and
 * amount models listen to it and re-fire those events, so their text labels recompute the total
 * quantity and the total converted into the main currency. Accepting sums the list, asks for
 * confirmation, and then sends an AcceptOfferItemsRequest in a background operation. On success
 * the list is cleared and the screen navigates back.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.AcceptOfferItemsRequest;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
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
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("screen.itemIncomeList")
@UiHeadlessScreen
public class ItemIncomeItemsScreen extends BaseScreen<NullContext> {
	@UiPanelComponent(id = "label.back")
	private UiLabel labelBack;

	/**
	 * Uses the same model id as the nested ItemIcomeListModel, so the screen and the total models
	 * share one list.
	 */
	@UiModel("itemIncome.items")
	private ItemIcomeListModel itemsListModel;

	@UiPanelComponent(id = "btn.accept")
	private UiButton btnAccept;

	@UiPanelComponent(id = "label.comments")
	private UiLabel labelComments;

	@UiAutowire
	private TransactionManager transactionManager;

	@UiAutowire
	private PaysManager paysManager;

	@UiAutowire
	private CurrencyManager currencyManager;

	/**
	 * The comment keyboard popup; it is only handed to KeyboardHelper.
	 */
	private TsoPanel popupComments;

	public ItemIncomeItemsScreen() {
		// The annotated fields are read immediately below and have no initializers of their own,
		// so they must be filled in during the base constructor.
		super(TsoScreen.itemIncomeList);

		labelBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		itemsListModel.addModelDataListener(new ModelDataListener() {
			@Override
			public void modelDataChanged(ModelChangedEvent e) {
				// Only bit 1 of the change mask matters here, and it is the code that add, remove
				// and clear fire; Accept stays disabled while the list is empty.
				if ((e.getWhatChanged() & 1) != 0)
					btnAccept.setEnabled(!itemsListModel.isEmpty());
			}
		});
		btnAccept.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				acceptItems();
			}
		});
		labelComments.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.showPopup("popup.income.comments_keyboard");
			}
		});

		// The screen passes itself as the KeyboardListener, so popup key presses arrive in
		// onCharacterTyped and onBackspace; true offers every configured locale language plus
		// English.
		popupComments = (TsoPanel)navigator.getPopup("popup.income.comments_keyboard");
		new KeyboardHelper(this, popupComments, config.getMainLanguage(), true);
	}

	/**
	 * Each line total is incomePrice × quantity, converted from the item's own currency into the
	 * main currency and summed; for example, 3 at 2.50 adds the converted value of 7.50. If the
	 * operator answers anything but yes, nothing is sent.
	 */
	protected void acceptItems() {
		int totalNum = 0;
		BigDecimal totalSum = BigDecimal.ZERO;
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		fmt.setCurrency(currencyManager.getMainCurrency());
		for (ItemInfo i : itemsListModel.items) {
			totalNum += i.getQuantity();
			totalSum = totalSum.add(currencyManager.convert(Currency.getInstance(i.getItem().getCurrency()), currencyManager.getMainCurrency(), i.getIncomePrice().multiply(new BigDecimal(i.getQuantity()))));
		}
		if (BoxButton.yes != MessageBox.show(
				TextResources.getString("captions.warn"),
				TextResources.getString("msg.income_accept", totalNum, fmt.format(totalSum)),
					BoxButton.yes, BoxButton.no))
			return;
		BackgroundOperation.runBackground(new BackgroundOperation<BaseResponse>() {

			@Override
			public BaseResponse run() throws Exception {
				// The request is built from the list as it stands when the background task runs,
				// not from the totals that were confirmed.
				List<AcceptOfferItemsRequest.AcceptItem> items = new ArrayList<>();
				for (ItemInfo i : itemsListModel.items)
					items.add(new AcceptOfferItemsRequest.AcceptItem(
						i.getItem().getOfferId(),
						i.getQuantity(),
						i.getIncomePrice()));

				// An empty comment is sent as null rather than an empty string; the timestamp is
				// taken at send time.
				return transactionManager.sendRequest(new AcceptOfferItemsRequest(
					paysManager.getChannelId(), paysManager.getProfileId(),
					paysManager.getCurrentEmployee().id,
					labelComments.getText().isEmpty() ? null : labelComments.getText(),
					new Date(), items));
			}
			@Override
			public void success(BaseResponse value) {
				MessageBox.show(TextResources.getString("captions.income.title"),
					TextResources.getString("msg.income_ok"), BoxButton.ok);
				// Clearing fires change code 1, which disables Accept through the listener set up
				// in the constructor.
				itemsListModel.clear();
				navigator.navigateBack();
			}
			@Override
			public void exception(Exception e) {
				// On failure the list is kept, so the operator can retry.
				MainFrame.displayErrorMessage(TextResources.getString("captions.income.title"), e);
			}
		});
	}

	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// Only the comment is reset on each visit; list entries persist until they are accepted.
		labelComments.setText("");
	}

	@Override
	public NullContext getCurrentContext() {
		return null;
	}

	@Override
	protected void doDefaultEnterOperation() {
		// Enter accepts only when the list is non-empty, the same rule that enables the button.
		if (btnAccept.isEnabled())
			acceptItems();
	}

	@Override
	public void onCharacterTyped(char ch) {
		labelComments.setText(labelComments.getText() + ch);
		labelComments.repaint();
	}

	@Override
	public void onBackspace() {
		// This guard keeps substring from being called with an end index of -1.
		if (labelComments.getText().isEmpty()) return;
		labelComments.setText(labelComments.getText().substring(0,
				labelComments.getText().length() - 1));
		labelComments.repaint();
	}

	@UiModel("itemIncome.items")
	public static class ItemIcomeListModel extends DefaultScrollableModel {
		private List<ItemInfo> items = new ArrayList<ItemInfo>();

		public boolean isEmpty() {
			return items.isEmpty();
		}

		public void clear() {
			// Replaces the list reference instead of clearing it in place.
			items = new ArrayList<ItemInfo>();
			fireModelChanged(1);
		}

		@Override
		public int getTotalItems() {
			return items.size();
		}

		@Override
		public void prepareComponent(final int n, UiComponent component) {
			UiLabel labelName = (UiLabel)((TsoPanel)component).getById("label.itemName");
			UiLabel labelCnt = (UiLabel)((TsoPanel)component).getById("label.itemCount");
			ItemInfo i = items.get(n);
			labelName.setText(i.getItem().getName());
			Currency c = Currency.getInstance(i.getItem().getCurrency());
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(c);
			fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());
			fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
			labelCnt.setText(String.format("%d * %s = %s", i.getQuantity(),
				fmt.format(i.getIncomePrice()),
				fmt.format(i.getIncomePrice().multiply(new BigDecimal(i.getQuantity())))));

			UiLabel labelDelete = (UiLabel)((TsoPanel)component).getById("label.delete");
			// Deleting removes the entry at index n, the index captured when this row was
			// prepared.
			labelDelete.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					remove(n);
				}
			});
		}

		public void remove(int n) {
			// This is List.remove(int), so later entries shift down one index.
			items.remove(n);
			fireModelChanged(1);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}

		public void add(ItemInfo item) {
			items.add(item);
			fireModelChanged(1);
		}
	}

	@UiModel("itemIncome.items.count")
	public static class ItemIncomeTotalCountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		private ItemIcomeListModel itemsModel;

		public ItemIncomeTotalCountModel(ItemIcomeListModel itemsModel) {
			this.itemsModel = itemsModel;
			itemsModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public String getText() {
			int total = 0;
            // Sums quantities, not entries: two entries of 3 and 4 give 7.
            for (ItemInfo i : itemsModel.items)
				total += i.getQuantity();
			return TextResources.getString("captions.income.totalIncome", total);
		}
	}

	@UiModel("itemIncome.items.amount")
	public static class ItemIncomeTotalAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		private ItemIcomeListModel itemsModel;

		@UiAutowire
		private CurrencyManager currencyManager;

		public ItemIncomeTotalAmountModel(ItemIcomeListModel itemsModel) {
			this.itemsModel = itemsModel;
			itemsModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public String getText() {
			Currency currency = currencyManager.getMainCurrency();
			// The sum starts at zero scaled to the currency's fraction digits; an empty list
			// therefore shows zero, for example 0.00.
			BigDecimal amount = BigDecimal.ZERO.setScale(
				currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
			for (ItemInfo i : itemsModel.items)
				amount = amount.add(currencyManager.convert(
					Currency.getInstance(i.getItem().getCurrency()), currency,
					i.getIncomePrice().multiply(new BigDecimal(i.getQuantity()))));
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(currency);
			fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
			fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
			return TextResources.getString("captions.income.totalIncomeAmount", fmt.format(amount));
		}
	}

	/**
	 * Holds one list entry; the line total is not stored but computed as incomePrice × quantity
	 * wherever it is needed.
	 */
	public static class ItemInfo {
		private DtoShopItem item;
		private int quantity;
		private BigDecimal incomePrice;

		public ItemInfo(DtoShopItem item, int quantity, BigDecimal incomePrice) {
			this.item = item;
			this.quantity = quantity;
			this.incomePrice = incomePrice;
		}

		public DtoShopItem getItem() {
			return item;
		}

		public int getQuantity() {
			return quantity;
		}

		public BigDecimal getIncomePrice() {
			return incomePrice;
		}
	}
}
