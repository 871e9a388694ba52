/*
 * Shows a read-only summary of the field values entered for a payment provider and, when the user
 * confirms, adds the payment to the basket model. showScreen must run first, because it stores the
 * context that every button handler and addPaymentToBasket read, and it fills the nested
 * FieldsListModel that renders one row per field. addPaymentToBasket adds the payment at once when
 * the context already carries an amount and a commission. Otherwise it asks for any missing
 * amount, fetches two commission figures in a background operation and lets the user choose how
 * the commission is charged. After a payment is added, the navigation history is cleared and the
 * pays catalog opens.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.Utils.Pair;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class ProviderFieldsConfirmScreen extends BaseScreen<ProviderEditContext> {

	/**
	 * Assigned by showScreen and null until the screen has been shown, so the handlers below
	 * depend on showScreen having run.
	 */
	private ProviderEditContext context;
	private ContentManager contentManager = Main.findService(ContentManager.class);
	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
	
	private XmlProvidersGroup provGroup;
	
	@UiAutowire
	private TransactionManager transactionManager;
	@UiAutowire
	private ShopManager shopManager;
	
	public ProviderFieldsConfirmScreen() {
		super(UiResources.getPanel("screen.provider.edit.confirm"), TsoScreen.providerConfirm);
		
		((UiButton)getById("btn.goBack")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		((UiButton)getById("btn.toBasket")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addPaymentToBasket();
			}
		});
		((UiButton)getById("btn.payNow")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Outside kiosk mode this button does nothing, and showScreen also hides it in
				// that case.
				if (config.getRunMode() == XmlRunMode.kiosk)
					navigator.navigateTo(TsoScreen.choosePayMethod, context);
			}
		});

		((UiLabel)getById("crumbs.group")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
	}

	/**
	 * Used by the basket button and the default Enter action. If the context has both an amount
	 * and a commission, the payment is added directly with the context's commission flag and the
	 * screen does not change. Otherwise the commission is computed in the background first.
	 */
	protected void addPaymentToBasket() {
		final BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");

		BigDecimal amount = context.getAmount();
		// With no preset amount the user is asked for one, and closing the dialog without a value
		// (null) abandons the whole operation.
		if (amount == null) {
			AskAmountDialog dlg = new AskAmountDialog(context.getCurrency());
			AmountValue amountValue = dlg.showModal();
			if (amountValue == null)
				return;
			amount = amountValue.getValue();
		} else if (context.getCommission() != null) {
			basketModel.addPayment(context.getProvider(), context.getFieldMap(), context.getAmount(), context.getCommission(), context.isCommissionAdded());
			return;
		}
		
		// Effectively-final copy so that the anonymous background operation can capture the chosen
		// amount.
		final BigDecimal payAmount = amount;
		BackgroundOperation.runBackground(new BackgroundOperation<Pair<BigDecimal>>() {
			@Override
			public Pair<BigDecimal> run() throws Exception {
				CommissionResponse resp;
				resp = (CommissionResponse)transactionManager.sendRequest(new CalcBackwardCommissionRequest(shopManager.getChannelId(), context.getProvider().getId(), payAmount));
				
				// The added commission is the backward request's result, rounded HALF_EVEN to the
				// provider currency's default fraction digits, minus the amount. For example,
				// amount 100.00 with result "102.5" gives 102.50 − 100.00 = 2.50.
				BigDecimal addedCommission = new BigDecimal(resp.result).setScale(Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN).subtract(payAmount);

				resp = (CommissionResponse) transactionManager.sendRequest(new CalcForwardCommisionRequest(shopManager.getChannelId(), context.getProvider().getId(), payAmount));
				// The subtracted commission is the amount minus the rounded forward result. For
				// example, amount 100.00 with result "97.554" rounds to 97.55 and gives 2.45. The
				// two requests run one after the other, and if either throws, exception() runs and
				// nothing is added.
				BigDecimal substractedCommission = payAmount.subtract(new BigDecimal(resp.result).setScale(Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
				return new Pair<BigDecimal>(addedCommission, substractedCommission);
			}
			
			@Override
			public void success(Pair<BigDecimal> commissions) {
				// compareTo treats 0 and 0.00 as equal, so any zero scale counts as no commission,
				// and the payment is added without asking.
				if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 && commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
					basketModel.addPayment(context.getProvider(), context.getFieldMap(), payAmount, BigDecimal.ZERO, true); // zero commission
				} else {
					// Uses the default locale's currency layout but the provider's currency.
					NumberFormat fmt = NumberFormat.getCurrencyInstance();
					fmt.setCurrency(Currency.getInstance(context.getProvider().getCurrency()));
					BoxButton userResponse = MessageBox.show(TextResources.getString("captions.commission"), 
							TextResources.getString("msg.commission.choose", fmt.format(commissions.getFirst()), fmt.format(payAmount), fmt.format(commissions.getSecond())),
							BoxButton.yes, BoxButton.no, BoxButton.cancel);
					// Yes charges the amount plus the added commission (flag true). No keeps the
					// amount and records the subtracted commission (flag false). Cancel or any
					// other answer returns before the history is cleared, so the user stays on
					// this screen.
					if (userResponse == BoxButton.yes)
						basketModel.addPayment(context.getProvider(), context.getFieldMap(), payAmount.add(commissions.getFirst()), commissions.getFirst(), true); // added comm
					else if (userResponse == BoxButton.no)
						basketModel.addPayment(context.getProvider(), context.getFieldMap(), payAmount, commissions.getSecond(), false); // substracted comm
					else
						return; // cancel
				}
				// Reached only after a payment has been added.
				navigator.clearHistory();
				navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(provGroup ));
			}
			
			@Override
			public void exception(Exception e) {
				// A failure in either commission request ends here, and the basket stays
				// unchanged.
				MainFrame.displayErrorMessage("Calculate commission", e);
			}
		});
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}
	
	@Override
	protected boolean isSearchActive() {
		return false;
	}

	

	@Override
	protected void doDefaultEnterOperation() {
		addPaymentToBasket();
	}
	
	@Override
	public void showScreen(final ProviderEditContext context) {
		super.showScreen(context);
		
		this.context = context;
		getById("btn.payNow").setVisible(config.getRunMode() == XmlRunMode.kiosk);
		
		((UiLabel)getById("crumbs.group")).setText(TextResources.getPaysString("group." + this.context.getProvider().getGroup().getId()));
		((UiLabel)getById("crumbs.name")).setText(TextResources.getPaysString("provider." + this.context.getProvider().getId() + ".full"));
		((UiLabel)getById("crumbs.logo")).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(this.context.getProvider().getId())));

		// The list model is found by its registered name. setValues fires a change so that the
		// cloned rows are rebuilt for this provider.
		FieldsListModel mdl = (FieldsListModel) MainFrame.findModel("pays.provider.fieldsList");
		mdl.setValues(this.context.getProvider(), this.context.getFieldMap());

		revalidateRecursive();
	}

// BEGIN FIELDS LIST MODEL IMPLEMENTATION
	public static class FieldsListModel extends DefaultUiModel implements ComponentsCloningModel {
		private Map<XmlProviderField, String> values;
		private List<XmlProviderField> list;
		private XmlProvider provider;

		public void setValues(XmlProvider provider, Map<XmlProviderField, String> values) {
			this.values = values;
			this.provider= provider;
			// Row n corresponds to index n of this key snapshot, in the map's iteration order.
			// Values are looked up in the stored map itself when each row is prepared.
			list = new ArrayList<XmlProviderField>(values.keySet());
			fireModelChanged(1);
		}

		@Override
		public int getCloneCount() {
			// Before the first setValues there are no rows.
			if (values == null)
				return 0;
			return values.size();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			XmlProviderField field = list.get(n);
			String value = values.get(list.get(n));
			UiCompositePanel panel = (UiCompositePanel) component;
			UiLabel labelName = (UiLabel) panel.getById("labelName");
			UiLabel labelValue = (UiLabel) panel.getById("labelValue");
			labelValue.setSelected(true);
			
			labelName.setText(TextResources.getPaysString(field.getNameStringKey()) + ":");
			
			// Amount values are stored as integer minor units. With two fraction digits, "12345"
			// becomes 12345 / 10^2 = 123.45 and is then formatted in the provider's currency.
			if (field.getFieldType() == FieldType.amount) {
				NumberFormat fmt = NumberFormat.getCurrencyInstance();
				Currency currency = Currency.getInstance(provider.getCurrency());
				fmt.setCurrency(currency);
				labelValue.setText(fmt.format((Integer.parseInt(value))/Math.pow(10, currency.getDefaultFractionDigits())));
			} else if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
				labelValue.setText(Utils.mergePatternAndValue(field.getPattern(), value));
			} else if (field.getFieldType() == FieldType.select) {
				XmlFieldValueOption option = field.getOption(value);
				// If the stored value matches no option, the value label's text is left unset.
				if (option != null)
					labelValue.setText(PaysManager.getOptionCaption(option));
			}
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}
		
	}
	// END FIELDS LIST MODEL IMPLEMENTATION

	@Override
	public ProviderEditContext getCurrentContext() {
		return context;
	}
}
