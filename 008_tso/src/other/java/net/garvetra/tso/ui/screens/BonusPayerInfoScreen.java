/*
 * Shows a loyalty customer's profile for the current payment and lets them pay from their bonus
 * balance. showScreen resets every label to a placeholder and checks the loyalty phone. It then
 * fetches the bonus info and photo on a background task. Success hands the response to
 * updateClientInfo, and failure shows an error and navigates back. updateClientInfo fills the
 * labels, loads the last orders into LastOrdersModel and enables Pay only when the balance in the
 * payment's currency exceeds the amount due. The context field set in showScreen is shared by the
 * background task, updateClientInfo and doPayment, so showScreen must run before any of them.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetBonusInfoRequest;
import net.garvetra.tso.core.server.resp.BonusInfoResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;

@UiTsoPanel("screen.bonusPayerInfo")
public class BonusPayerInfoScreen extends BaseScreen<PaymentMethodContext> {
    
    @UiPanelComponent(id = "label.foto")
    private UiLabel labelPhoto;
    
    @UiPanelComponent(id = "label.lastOrders")
    private UiLabel labelExpandLabel;

    @UiPanelComponent(id = "icon.lastOrders")
    private UiLabel labelExpandIcon;
    
    @UiPanelComponent(id = "panel.lastOrders")
    private TsoPanel panelOrders;
    
    @UiPanelComponent(id = "label.payerName")
    private UiLabel labelName;
    
    @UiPanelComponent(id = "label.payerAccount")
    private UiLabel labelAccount;
    
    @UiPanelComponent(id = "label.totalOrders")
    private UiLabel labelTotalOrders;
    
    @UiPanelComponent(id = "label.balance")
    private UiLabel labelBalance;
    
    @UiPanelComponent(id = "label.msg")
    private UiLabel labelMessage;
    
    /**
     * Set on each showScreen call; the background task, updateClientInfo and doPayment all read
     * this field rather than keeping their own copy.
     */
    private PaymentMethodContext context;
    
    @UiAutowire
    private ScreenNavigator navigator;

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private PaysManager paysManager;

    @UiAutowire
    private TransactionManager transactionManager;

    @UiAutowire
    private ContentManager contentManager;

    @UiAutowire
    private CurrencyManager currencyManager;
    
    /**
     * Feeds the collapsible last-orders panel; it is emptied on each showScreen and refilled from
     * the server response.
     */
    @UiModel("userInfo.lastOrders")
    private LastOrdersModel lastOrdersModel;
    
    @UiPanelComponent(id = "btn.goBack")
    private UiButton btnBack;

    @UiPanelComponent(id = "btn.goHome")
    private UiButton btnHome;
    
    @UiPanelComponent(id = "btn.pay")
    private UiButton btnPay;
    
    public BonusPayerInfoScreen() {
        super(TsoScreen.bonusPayerInfo);
        ((UiLabel)getById("crumbs.group")).setText(TextResources.getString("captions.payment"));
        ((UiLabel)getById("crumbs.name")).setText(TextResources.getString("captions.profile"));
        ((UiLabel)getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_crumb_logo"));
        
        // One listener serves both the caption and the icon, so clicking either toggles the panel;
        // the icon's selected flag is the only record of whether the panel is open.
        ActionListener expandAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                expand(!labelExpandIcon.isSelected());
                revalidateRecursive();
            }
        };
        labelExpandLabel.addActionListener(expandAction);
        labelExpandIcon.addActionListener(expandAction);
        
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });

        btnHome.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateHome();
            }
        });
        
        btnPay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doPayment();
            }
        });
    }
    
    @Override
    public PaymentMethodContext getCurrentContext() {
        return context;
    }
    
    /**
     * Keeps the panel's visibility and the icon's selected flag in step, because the toggle reads
     * the flag back to choose the next state.
     */
    private void expand(boolean expand) {
        panelOrders.setVisible(expand);
        labelExpandIcon.setSelected(expand);
    }
    
    @Override
    public void showScreen(PaymentMethodContext context) {
        super.showScreen(context);
        this.context = context;

        // Every field is reset to a placeholder first, so the previous payer's data never shows
        // while the new request is in flight.
        labelMessage.setVisible(false);
        labelTotalOrders.setText(TextResources.getString("captions.bonus.avg", "-"));
        labelBalance.setText(TextResources.getString("captions.bonus.balance", "-"));
        labelAccount.setText("-");
        labelName.setText("-");

        labelPhoto.setImageIcon(contentManager.getNoImage());
        lastOrdersModel.clear();
        
        expand(false);
        // Pay stays disabled until updateClientInfo finds a large enough balance.
        btnPay.setEnabled(false);
        
        // A null or empty phone leaves the screen at once, without starting the background task.
        if(context.getPaymentContext().getLoyaltyPhone() == null || context.getPaymentContext().getLoyaltyPhone().isEmpty()) {
            navigator.navigateBack();
            return;
        }
        
        BackgroundOperation.runBackground(new BackgroundOperation<BonusInfoResponse>() {
            @Override
            public BonusInfoResponse run() throws Exception {
                // Reads the screen field when the task runs, not the showScreen parameter.
                PaymentMethodContext context = BonusPayerInfoScreen.this.context;
                // This check is stricter than the one in showScreen: a phone like "1234" passes
                // there but fails here with a TransactionException, which exception() turns into
                // an error message and a step back.
                if(context.getPaymentContext().getLoyaltyPhone() == null || context.getPaymentContext().getLoyaltyPhone().length() < 5) {
                    throw new TransactionException("Loyalty phone not specified");
                }

                BonusInfoResponse response = (BonusInfoResponse) transactionManager.sendRequest(new GetBonusInfoRequest(paysManager.getChannelId(), context.getPaymentContext().getLoyaltyPhone()));
                // A response without a result body is reported as an I/O error, so
                // updateClientInfo can rely on result being present.
                if(response.result == null) {
                    throw new TransactionException.IoException("Parsing error", null);
                }
                // The photo is downloaded and decoded on the background thread, so success only
                // has to set the finished image.
                if(response.result.photo != null) {
                    try {
                        response.result.photoBinary = ImageIO.read(new ByteArrayInputStream(transactionManager.getFile(response.result.photo)));
                    } catch (IOException e) {
                        // a missing photo is not fatal, the placeholder image stays
                        Main.logger.warn("Error downloading/parsing photo at {}", response.result.photo);
                    }
                }
                return response;
            };

            @Override
            public void success(BonusInfoResponse value) {
                updateClientInfo(value);
            }

            @Override
            public void exception(Exception e) {
                // Any failure from run, including the phone and parsing checks, ends on the
                // previous screen after the message is shown.
                MainFrame.displayErrorMessage("Check user info", e);
                navigator.navigateBack();
            }
        });
        
    }

    /**
     * Called from success with a response whose result is non-null, as run ensures.
     */
    protected void updateClientInfo(BonusInfoResponse info) {
        if(info.result.photoBinary != null) {
            labelPhoto.setImageIcon(info.result.photoBinary);
        }
        labelName.setText(info.result.name);
        labelAccount.setText(context.getPaymentContext().getLoyaltyPhone() == null ? "" : context.getPaymentContext().getLoyaltyPhone());
        
        // The average check is shown in the main currency; the same formatter is then switched to
        // the payment's currency for the balance.
        NumberFormat defMoneyFormat = NumberFormat.getCurrencyInstance();
        defMoneyFormat.setCurrency(currencyManager.getMainCurrency());
        defMoneyFormat.setMinimumFractionDigits(currencyManager.getMainCurrency().getDefaultFractionDigits());
        labelTotalOrders.setText(TextResources.getString("captions.bonus.avg", defMoneyFormat.format(info.result.average_check)));
        
        // Reset to the placeholder so that, when no account matches, the balance reads "-" and
        // userBalance stays null.
        labelBalance.setText(TextResources.getString("captions.bonus.balance", "-"));

        BigDecimal userBalance = null;
        Currency contextCurrency = context.getPaymentContext().getCurrency();
        defMoneyFormat.setCurrency(contextCurrency);
        defMoneyFormat.setMinimumFractionDigits(contextCurrency.getDefaultFractionDigits());
        // The first account whose code matches the payment currency, ignoring case, sets both the
        // label and userBalance, and the labelled break stops the search there. For example,
        // accounts "eur" 12.50 and "EUR" 3 with a EUR payment show 12.50.
        findAccount:
        if(info.result.accounts != null) {
            for(BonusInfoResponse.Account account: info.result.accounts) {
                if(account.currency.equalsIgnoreCase(contextCurrency.getCurrencyCode())) {
                    labelBalance.setText(TextResources.getString("captions.bonus.balance", defMoneyFormat.format(account.amount)));
                    userBalance = account.amount;
                    
                    break findAccount;
                }
            }
        }
        
        // An order whose date fails to parse is logged and left out, and the remaining orders are
        // still listed.
        List<BonusOrderItem> orderItems = new ArrayList<BonusOrderItem>();
        for(BonusInfoResponse.Order order: info.result.orders) {
            try {
                orderItems.add(new BonusOrderItem(Utils.parseServerDate(order.time_create), TextResources.getString("captions.order.orderNo", Integer.toString(order.id)), order.sum, Utils.getCurrency(order.currency_id)));
            } catch (ParseException e) {
                Main.logger.error("Error parsing server date time: "+order.time_create, e);
            }
        }
        lastOrdersModel.setItems(orderItems);

        // Pay is enabled only when the balance is strictly greater than the amount: a balance of
        // 100 against an amount of 100 leaves it disabled, while 100.01 enables it.
        if(userBalance != null && userBalance.compareTo(context.getPaymentContext().getAmount()) > 0) {
            btnPay.setEnabled(true);
        }
        
        revalidateRecursive();
    }
    
    private void doPayment() {
        BackgroundOperation.runBackground(new BackgroundOperation<IssueBillContext>() {
            @Override
            public IssueBillContext run() throws Exception {
                return null;
            }
            
            @Override
            public void success(IssueBillContext bill) {
                // Only basket payments have a basket to clear; it is emptied after success and
                // before moving to the order-issued screen.
                if(context.getPaymentContext() instanceof PayBasketContext) {
                    ((PayBasketContext)context.getPaymentContext()).clearBasket();
                }

                navigator.navigateTo(TsoScreen.orderIssued, bill);
            }
            
            @Override
            public void exception(Exception e) {
                // A failure returns to the home screen rather than back to this profile.
                MainFrame.displayErrorMessage("Issue bill", e);
                navigator.navigateHome();
            }
        });
    }
    
    @Override
    protected boolean isBasketActive() {
        return true;
    }

    @Override
    protected boolean isSearchActive() {
        return true;
    }

    @Override    
    protected boolean isWalletActive() {
        return false;
    }
    
    /**
     * Holds one past order's row data; LastOrdersModel reads the fields directly because there are
     * no getters.
     */
    public static class BonusOrderItem {
        private Date date;
        private String title;
        private BigDecimal amount;
        private Currency currency;
        
        public BonusOrderItem(Date date, String title, BigDecimal amount, Currency currency) {
            this.date = date;
            this.title = title;
            this.amount = amount;
            this.currency = currency;
        }
    }    
    
    /**
     * Owns its item list: setItems copies the given list, so later changes by the caller don't
     * reach the shown rows. Each change fires a model-changed event.
     */
    public static class LastOrdersModel extends DefaultScrollableModel {
        private List<BonusOrderItem> items = new ArrayList<BonusOrderItem>();
        
        public void clear() {
            items.clear();
            fireModelChanged(1);
        }
        
        public void setItems(List<BonusOrderItem> items) {
            this.items.clear();
            this.items.addAll(items);
            fireModelChanged(1);            
        }
        
        @Override
        public int getTotalItems() {
            return items.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            UiCompositePanel panel = (UiCompositePanel)component;
            BonusOrderItem item = items.get(nItem);
            
            UiLabel labelDate = (UiLabel) panel.getById("label.itemDate");
            UiLabel labelName = (UiLabel) panel.getById("label.itemName");
            UiLabel labelPrice = (UiLabel) panel.getById("label.itemPrice");

            // Dates use the default locale's short style. Each price is formatted in its own
            // order's currency with that currency's usual fraction digits, for example two for
            // euros.
            labelDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(item.date));
            labelName.setText(item.title);
            
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            fmt.setCurrency(item.currency);
            fmt.setMinimumFractionDigits(item.currency.getDefaultFractionDigits());
            labelPrice.setText(fmt.format(item.amount));
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }
    }
}
