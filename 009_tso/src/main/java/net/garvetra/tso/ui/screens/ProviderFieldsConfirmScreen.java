/*
 * Displays the provider field values the user entered, read-only, so they can be confirmed, then
 * either adds the payment to the basket or starts payment directly. showScreen stores the
 * ProviderEditContext and the provider's group, fills the breadcrumbs, and hands the provider and
 * field map to FieldsListModel, which formats one cloned row per field. addPaymentToBasket reads
 * that stored context. If no commission is known yet, it asks the server in the background for
 * added and subtracted commissions and lets the user pick one. After a successful add, it returns
 * to the catalog of the stored group.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/**
 * Confirmation screen with provider field values
 */
public class ProviderFieldsConfirmScreen extends BaseScreen<ProviderEditContext> implements PaymentHeaderScreen {
	/**
	 * Title logo picture in breadcrumbs
	 */
	private static final String CRUMBS_LOGO = "crumbs.logo";
	/**
	 * Title name in breadcrumbs 
	 */
	private static final String CRUMBS_NAME = "crumbs.name";
	/**
	 * Provide group in breadcrumbs
	 */
	private static final String CRUMBS_GROUP = "crumbs.group";
	/**
	 * Button "Pay now"
	 */
	private static final String BTN_PAY_NOW = "btn.payNow";
	/**
	 * Button "To basket"
	 */
	private static final String BTN_TO_BASKET = "btn.toBasket";
	/**
	 * Holds information about payment 
	 */
	private ProviderEditContext context;
	/**
	 * Accessor to resource files
	 */
	@UiAutowire
	private ContentManager contentManager;
	/**
	 * Payment group
	 */
	private XmlProvidersGroup provGroup;
	/**
	 * Server requests accessor
	 */
	@UiAutowire
	private TransactionManager transactionManager;
	
	/**
	 * UI model for fields list 
	 */
	public static class FieldsListModel extends DefaultUiModel implements ComponentsCloningModel {
		/**
		 * Value in field
		 */
		private static final String LABEL_VALUE = "labelValue";
		/**
		 * Name in field
		 */
		private static final String LABEL_NAME = "labelName";
		/**
		 * Payment field values
		 */
		private Map<XmlProviderField, String> values;
		
		/**
		 * Snapshot of the map's keys in its iteration order, so a row index maps to the same field
		 * in prepareComponent.
		 */
		private List<XmlProviderField> list;

		private XmlProvider provider;

		/**
		 * Set screen fields values
		 * @param values values to set
		 */
		public void setValues(XmlProvider provider, Map<XmlProviderField, String> values) {
			this.values = values;
			this.provider = provider;
			list = new ArrayList<>(values.keySet());
			// Notifies listeners that the data changed, so the cloned row panels are rebuilt for
			// the new field count.
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		
		@Override
		public int getCloneCount() {
			if (values == null) {
				return 0;
			}
			return values.size();
		}

		@Override
		public void updateComponentState(int index, UiComponent component) {
			// nothing do do here, all fields are read-only
		}

		@Override
		public void prepareComponent(int index, UiComponent component) {
			System.out.println("FieldsListModel prepareComponent");
			// index is a position in list, so it must be below getCloneCount, the map size at the
			// last setValues.
			XmlProviderField field = list.get(index);
			String value = values.get(list.get(index));
			// Each clone is expected to be a composite panel holding labels with the ids labelName
			// and labelValue.
			UiCompositePanel panel = (UiCompositePanel) component;
			UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
			UiLabel labelValue = (UiLabel) panel.getById(LABEL_VALUE);
			labelValue.setSelected(true);
			labelName.setText(TextResources.getPaysString(field.getNameStringKey())+":");
			
			if (field.getFieldType() == FieldType.amount) {
				Currency currency = Currency.getInstance(provider.getCurrency());
				NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
				// The stored amount is an integer string in minor units, scaled by the currency's
				// fraction digits. For example, "12345" in a two-digit currency is 12345 / 10^2 =
				// 123.45 before formatting.
				labelValue.setText(fmt.format(Integer.parseInt(value)/Math.pow(10, currency.getDefaultFractionDigits())));
			} else if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
				// Digits and text values are merged into the field's display pattern; other field
				// types except select get no value text here.
				labelValue.setText(Utils.mergePatternAndValue(field.getPattern(), value));
			} else if (field.getFieldType() == FieldType.select) {
				XmlFieldValueOption option = field.getOption(value);
				// If the value matches no option of the field, the value label's text is left
				// unchanged.
				if (option != null) {
					labelValue.setText(PaysManager.getOptionCaption(option));
				}
			}
		}
	}

	public ProviderFieldsConfirmScreen() {
		// Builds the screen from the panel resource "screen.provider.edit.confirm" and registers
		// it as the providerConfirm screen type.
		super(UiResources.getPanel("screen.provider.edit.confirm"), TsoScreen.providerConfirm);
		((UiButton)getById(BTN_TO_BASKET)).addActionListener(e -> addPaymentToBasket());
		((UiButton)getById(BTN_PAY_NOW)).addActionListener(e -> {
			// The pay-now action does nothing unless the terminal is configured for self-service,
			// matching the button's visibility set in showScreen.
			if (config.isYourselfService()) {
				CheckPaymentAndGo.goPayment(context);
			}
		});
		((UiLabel)getById(CRUMBS_GROUP)).addActionListener(e -> navigator.navigateBack());
	}
	
	/**
	 * Add new payment to user's basket
	 */
	protected void addPaymentToBasket() {
		// The shared basket model is looked up by its model id each time, not held as a field.
		BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");
		BigDecimal amount = context.getAmount();
		// amount can be null if provider doesn't have amount as one of its fields
		if (amount == null) {
			AskAmountDialog dlg = new AskAmountDialog(context.getCurrency());
			AmountValue enteredAmount = dlg.showModal();
			// A null result from the dialog ends the action with nothing added.
			if (enteredAmount == null) { // user did't enter amound or pressed cancel
				return;
			}
			amount = enteredAmount.getValue();
		} else if (context.getCommission() == null) { // commission not calculated yet
		} else { // commission already calculated
			basketModel.addPayment(context.getProvider(), context.getFieldMap(), context.getAmount(), context.getCommission(),
					context.isCommissionAdded());
			return;
		}
		
		// An effectively final copy, so the anonymous background operation can capture the amount.
		BigDecimal finalAmount = amount;
		BackgroundOperation.runBackground(new BackgroundOperation<Utils.Pair<BigDecimal>>() {
			
			@Override
			public Utils.Pair<BigDecimal> run() throws Exception {
				// calculate commissions for commission added (as is) & subtracted scenarios 
				CommissionResponse resp = (CommissionResponse) transactionManager.sendRequest(
						new CalcBackwardCommissionRequest(shopManager.getChannelId(), context.getProvider().getId(),
								finalAmount));
				// The backward request's result is scaled to the currency's fraction digits with
				// HALF_EVEN rounding, and the entered amount is subtracted. For example, with
				// amount 100.00 and result 102.5, this gives 102.50 - 100.00 = 2.50 added on top.
				BigDecimal addedCommission = new BigDecimal(resp.result).setScale(
						Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(),
						RoundingMode.HALF_EVEN).subtract(finalAmount);
				resp = (CommissionResponse)transactionManager.sendRequest(new CalcForwardCommisionRequest(shopManager.getChannelId(),
						context.getProvider().getId(), finalAmount));
				// The forward request's result is scaled the same way and subtracted from the
				// amount. For example, 100.00 - 97.50 = 2.50 taken out of the amount.
				BigDecimal substractedCommission = finalAmount.subtract(new BigDecimal(resp.result).setScale(
						Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(),
						RoundingMode.HALF_EVEN));
				return new Utils.Pair<BigDecimal>(addedCommission, substractedCommission);
			}
			
			// Runs after run() succeeds, with the pair ordered as added commission first and
			// subtracted commission second.
			@Override
			public void success(Utils.Pair<BigDecimal> commissions) {
				// if commission is equal to zero
				if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 &&
						commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
					// When neither variant carries a commission, the user is not asked, and the
					// payment is added with zero commission flagged as added.
					basketModel.addPayment(context.getProvider(), context.getFieldMap(), finalAmount, BigDecimal.ZERO, true);
				} else {
					NumberFormat fmt = CurrencyManager.getCurrencyFormat(
							Currency.getInstance(context.getProvider().getCurrency()));
					// ask user which variant to use
					BoxButton.BoxButtonType userResponse = MessageBox.show(TextResources.getString("captions.commission"),
							TextResources.getString("msg.commission.choose",
									fmt.format(commissions.getFirst()),
									fmt.format(finalAmount),
									fmt.format(commissions.getSecond())),
							BoxButton.getBtnYes(), BoxButton.getBtnNo(), BoxButton.getBtnCancel()
									);
					// commission added to payment
					if (userResponse == BoxButton.BoxButtonType.yes) {
						// Yes: the basket amount becomes the amount plus the added commission, for
						// example 100.00 + 2.50 = 102.50, flagged as commission added.
						basketModel.addPayment(context.getProvider(), context.getFieldMap(),
								finalAmount.add(commissions.getFirst()), commissions.getFirst(), true);
						// commission subtracted from payment
					} else if (userResponse == BoxButton.BoxButtonType.no) {
						// No: the amount stays as entered and the commission is flagged as not
						// added.
						basketModel.addPayment(context.getProvider(), context.getFieldMap(), finalAmount,
								commissions.getSecond(), false);
						// cancelled, stay on this screen
					} else {
						return;
					}
				}
				// Reached only after a payment was added. History is cleared so back cannot return
				// to this confirmation, and the catalog opens on the provider's group stored in
				// showScreen.
				navigator.clearHistory();
				navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(provGroup));
			}
			
			@Override
			public void exception(Exception e) {
				// On a failed commission request nothing is added, and the user stays on this
				// screen.
				MainFrame.displayErrorMessage("Calculate commission", e);
			}
		});
	}

	@Override
	protected void doDefaultEnterOperation() {
		// The default enter action behaves like the To basket button.
		addPaymentToBasket();
	}
	
	@Override
	public void showScreen(ProviderEditContext context) {
		super.showScreen(context);
		this.context = context;
		// Kept in a field so the background success callback can navigate back to this group.
		provGroup = this.context.getProvider().getGroup();
		// The pay-now button is shown only for self-service configurations.
		getById(BTN_PAY_NOW).setVisible(config.isYourselfService());
		((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getPaysString("group."+this.context.getProvider().getGroup().getId()));
		((UiLabel)getById(CRUMBS_NAME)).setText(TextResources.getPaysString("provider."+this.context.getProvider().getId()+".full"));
		((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers,
				Integer.toString(this.context.getProvider().getId())));
		((FieldsListModel)MainFrame.findModel("pays.provider.fieldsList")).setValues(
				this.context.getProvider(), this.context.getFieldMap());
		// Layout is revalidated after the breadcrumb texts, the logo and the field rows have
		// changed.
		revalidateRecursive();
	}
	
	@Override
	public ProviderEditContext getCurrentContext() {
		return context;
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
		return true;
	}
}
