/*
 * Shows an issued bill while its payment status is polled. showScreen fills breadcrumbs from the
 * kind of payment context, starts a one-second elapsed timer and a background OrderCheckThread,
 * then prints an order document. The thread queries the server every five seconds, and on status 2
 * or 6 it updates the icon and buttons and either dispenses items or enables the home button.
 * leaveScreen stops the timer and interrupts and detaches the thread, which checks that it is
 * still the current poller after every response. Leaving while polling needs the user's
 * confirmation.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;

@UiTsoPanel("screen.billIssued")
public class BillIssuedScreen extends BaseFinalPaymentScreen<IssueBillContext> implements ActionListener
{
	private ScreenNavigator navigator;
	private ContentManager contentManager;
	private String billNumber;
	private Timer timer;
	private int seconds;
	private OrderCheckThread checkThread;
	private UiLabel labelTimer;
	private UiLabel labelCheckingText;
	private UiLabel labelStatusIcon;
	private TransactionManager transactionManager;
	private AlcoholManager alcoManager;

	public BillIssuedScreen()
	{
		super(TsoScreen.orderIssued);
		inactivityGoHomePeriod = 5 * 60 * 1000; // 5 minutes

		contentManager = Main.findService(ContentManager.class);
		navigator = Main.findService(ScreenNavigator.class);
		transactionManager = Main.findService(TransactionManager.class);
		alcoManager = Main.findService(AlcoholManager.class);

		((UiButton) getById("btn.goHome")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				navigator.navigateHome();
			}
		});

		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// With vending enabled, going back needs a yes in the confirmation box; any other
				// answer keeps the screen.
				if (vendingManager.isVendingEnabled())
				{
					BoxButton choice = MessageBox.show(
						TextResources.getString("captions.warn"),
						TextResources.getString("msg.cancel_check_bill_session"),
						BoxButton.yes, BoxButton.no);
					// Exit confirmation
					if (choice != BoxButton.yes)
						return;
				}
				navigator.navigateBack();
			}
		});

		labelStatusIcon = (UiLabel) getById("label.status");
		labelTimer = (UiLabel) getById("label.timer");
		labelCheckingText = (UiLabel) getById("label.checkingText");
		// Visibility follows the vending setting as read at construction.
		labelDispensing.setVisible(vendingManager.isVendingEnabled());
	}

	@Override
	public void showScreen(IssueBillContext context)
	{
		super.showScreen(context);

		// Fill breadcrumbs depending on what is being paid
		if (context.getPaymentContext() instanceof ProviderEditContext)
		{
			ProviderEditContext pCtx = (ProviderEditContext) context.getPaymentContext();
			((UiLabel) getById("crumbs.group")).setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
			((UiLabel) getById("crumbs.name")).setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
			((UiLabel) getById("crumbs.logo")).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers,
				Integer.toString(pCtx.getProvider().getId())));
		}
		else if (context.getPaymentContext() instanceof PayBasketContext)
		{
			((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.basket"));
			((UiLabel) getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
			((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
		}
		else if (context.getPaymentContext() instanceof QuickBuyContext)
		{
			((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy"));
			((UiLabel) getById("crumbs.name")).setText(((QuickBuyContext) context.getPaymentContext()).getItem().getName());
		}

		// Stores only the digits, so "A-12 3" becomes "123", while the label below shows the bill
		// number unchanged.
		billNumber = context.getBillNumber().replaceAll("\\D", "");
		((UiLabel) getById("label.billNumber")).setText(context.getBillNumber());
		// Reset for each visit: back is shown, and home stays disabled until the poller reaches
		// status 2 without vending, or status 6.
		btnGoBack.setVisible(true);
		btnGoHome.setEnabled(false);
		getPanel("panel.check").setVisible(true);
		// The counter restarts at zero and a new Timer is created on each visit; leaveScreen stops
		// it.
		seconds = 0;
		updateTimer();
		timer = new Timer(1000, this);
		timer.start();

		// Start polling order status
		checkThread = new OrderCheckThread(context.getBillNumber());
		checkThread.start();
		labelStatusIcon.setImageIcon(UiResources.getInstance().loadImage("icon_hourglass"));
		revalidateRecursive();

		// Fields come from the payment context, plus alcohol fields only when the context has
		// alcohol, and they fill the order.issued document.
		Map<String, String> fields = new HashMap<>();
		paysManager.fillPaymentContextFields(context, fields);
		if (context.hasAlcohol())
			alcoManager.fillAlcoholFields(context, fields);
		printManager.printDocument("order.issued", fields);
	}

	@Override
	public void leaveScreen()
	{
		// Stops the timer here because an interrupted poller exits without stopping it.
		if (timer != null)
			timer.stop();
		if (checkThread != null && checkThread.isAlive())
		{
			checkThread.interrupt();
			checkThread = null;
		}
		super.leaveScreen();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		seconds++;
		updateTimer();
	}

	private void updateTimer()
	{
		// Shows minutes and seconds, so 125 seconds reads 02:05; past 99 minutes the minutes field
		// grows to three digits.
		labelTimer.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		labelTimer.repaint();
	}

	@Override
	protected boolean canExitFromScreen()
	{
		if (!super.canExitFromScreen())
			return false;

		// While polling, the user is asked; answering yes keeps the screen, and any other answer
		// lets them leave.
		if (checkThread != null && checkThread.isAlive())
			return MessageBox.show(TextResources.getString("captions.warn"),
				TextResources.getString("msg.need_more_time"),
				BoxButton.yes, BoxButton.no) != BoxButton.yes;

		return true;
	}

	@Override
	protected void dispenseItems()
	{
		super.dispenseItems();
		// Both navigation buttons stay disabled once dispensing starts.
		btnGoHome.setEnabled(false);
		btnGoBack.setEnabled(false);
	}

	/**
	 * Thread checks for order status
	 */
	private class OrderCheckThread extends Thread
	{
		private String orderShortId;

		public OrderCheckThread(String orderNumber)
		{
			// As a daemon, the poller does not keep the JVM running if the application exits while
			// polling.
			setDaemon(true);
			orderShortId = PaysManager.encodeNewOrder(orderNumber);
		}

		@Override
		public void run()
		{
			try
			{
				while (!isInterrupted())
				{
					labelCheckingText.setText(TextResources.getString("captions.cashier.checkingStatusInAction"));
					labelCheckingText.repaint();
					try
					{
						// The query uses the encoded id without its first character.
						ShopOrdersResponse searchResponse = (ShopOrdersResponse) transactionManager.sendRequest(
							new GetShopOrdersRequest(paysManager.getProfileId(), config.getShop().getId(),
								null, orderShortId.substring(1), null));
						// A poller whose screen visit has ended leaves without touching the screen.
						if (checkThread != this)
							return;
						// With no matching order the status stays 0 and "?" is shown, so polling
						// continues; only the first returned order is read.
						int statusId = 0;
						String payStatusStr = "?";
						if (searchResponse.result.count > 0)
						{
							statusId = searchResponse.result.orders.get(0).paymentStatus.id;
							payStatusStr = searchResponse.result.orders.get(0).paymentStatus.title;
						}

						labelCheckingText.setText(TextResources.getString("captions.cashier.checkingStatus", payStatusStr));

						// Only statuses 2 and 6 end the loop; any other value, and any server
						// error, waits five seconds and polls again. In the status 6 branch the
						// back button stays visible.
						if (statusId == 2)
						{
							// Payment completed; start vending sequence
							labelStatusIcon.setImageIcon(UiResources.getInstance().loadImage("icon_order_paid"));
							btnGoBack.setVisible(false);
							if (vendingManager.isVendingEnabled())
								dispenseItems();
							else
								btnGoHome.setEnabled(true);

							break;
						}
						else if (statusId == 6)
						{
							labelStatusIcon.setImageIcon(UiResources.getInstance().loadImage("icon_order_cancelled"));
							btnGoHome.setEnabled(true);

							break;
						}
					}
					catch (TransactionException e)
					{
						// A failed request is logged and shown, but it does not stop polling.
						Main.logger.warn("Server error while checking order status", e);
						labelCheckingText.setText(TextResources.getString("captions.cashier.checkingStatus", "Server error"));
					}
					labelCheckingText.repaint();
					revalidateRecursive();
					Thread.sleep(5000);
				}

				// Check finished: refresh status and stop the elapsed time counter
				labelStatusIcon.repaint();
				labelCheckingText.repaint();
				timer.stop();
			}
			catch (InterruptedException e)
			{
				// Screen was left; stop checking
			}
		}
	}
}
