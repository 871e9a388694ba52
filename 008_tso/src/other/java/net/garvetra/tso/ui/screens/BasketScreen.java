/*
 * Drives the basket screen: a shared basket model, found by name, notifies the screen, which then
 * updates the pay buttons, the total and the discount label, while barcode reads add items and
 * buttons lead to payment, discount, back or home. The basket and the recommendations each exist
 * as a wide and a narrow scrolling list; setExpandMode shows one wide panel and the other list's
 * narrow panel and copies scroll positions across, and getCurrentContext reads back the visible
 * ones so showScreen can restore them on a later visit. Tab toggles the mode and Enter acts like
 * the pay button.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class BasketScreen extends BaseScreen<BasketContext> implements ModelDataListener, TabKeyListener, MainFrame.ServiceMenuListener
{
	private BasketModel basketModel;
	private UiLabel labelTotalAmount;
	/**
	 * Null until the first setExpandMode call, so that first call never takes the early return.
	 */
	private BasketContext.ExpandMode currentMode;
	private UiVScrollPanel basketScroller;
	private UiVScrollPanel basketNarrowScroller;
	private UiVScrollPanel recommendScroller;
	private UiVScrollPanel recommendNarrowScroller;
	private ScreenNavigator navigator;
	private StringBuilder barcode = new StringBuilder();
	private ShopManager shopManager;
	@UiPanelComponent(id = "label.totalDiscount") private UiLabel labelTotalDiscount;
	@UiPanelComponent(id = "btn.set_discount") private UiButton btnSetDiscount;
	/**
	 * Kept in a field because both pay buttons share it and doDefaultEnterOperation calls it
	 * directly.
	 */
	private ActionListener payListener;
	@UiAutowire private PaysManager paysManager;

	public BasketScreen()
	{
		super(UiResources.getPanel("screen.basket"), TsoScreen.basket);

		navigator = Main.findService(ScreenNavigator.class);
		shopManager = Main.findService(ShopManager.class);

		// Registered once for the screen's lifetime; nothing in this class removes the listener.
		basketModel = (BasketModel) MainFrame.findModel("app.basket");
		basketModel.addModelDataListener(this);

		// Amount label on bottom
		labelTotalAmount = (UiLabel) getById("label.totalAmount");

		// Basket and recommendation lists, wide and narrow variants
		basketScroller = (UiVScrollPanel) getById("panel.basket.list");
		basketNarrowScroller = (UiVScrollPanel) getById("panel.basket.narrow.list");
		recommendScroller = (UiVScrollPanel) getById("panel.recommend.list");
		recommendNarrowScroller = (UiVScrollPanel) getById("panel.recommend.narrow.list");

		((UiLabel) getById("label.collapse.basket")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setExpandMode(BasketContext.ExpandMode.recommendations);
			}
		});

		((UiLabel) getById("label.expand.basket")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setExpandMode(BasketContext.ExpandMode.basket);
			}
		});

		payListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// An empty basket does nothing, which also covers the Enter key path, where the
				// event is null.
				if (!basketModel.isEmpty())
					navigator.navigateTo(TsoScreen.choosePayMethod, new PayBasketContext(basketModel));
			}
		};

		((UiButton) getById("btn.pay")).addActionListener(payListener);
		((UiButton) getById("btn.pay.narrow")).addActionListener(payListener);

		((UiButton) getById("btn.clear")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				basketModel.clear();
			}
		});

		// In kiosk mode the discount button is only hidden; its listener is still attached and
		// updateBottom still toggles its enabled state.
		if (config.getRunMode() == XmlRunMode.kiosk)
			btnSetDiscount.setVisible(false);
		btnSetDiscount.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				navigator.navigateTo(TsoScreen.setDiscount, new DiscountContext());
			}
		});

		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				navigator.navigateBack();
			}
		});

		((UiButton) getById("btn.goHome")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				navigator.navigateHome();
			}
		});


		((UiButton) ((TsoPanel) getById("panel.recommend")).getById("btn.scrollUp")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				recommendScroller.scrollLess();
			}
		});

		((UiButton) ((TsoPanel) getById("panel.recommend")).getById("btn.scrollDown")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				recommendScroller.scrollMore();
			}
		});

		((UiButton) ((TsoPanel) getById("panel.basket")).getById("btn.scrollUp")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				basketScroller.scrollLess();
			}
		});

		((UiButton) ((TsoPanel) getById("panel.basket")).getById("btn.scrollDown")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				basketScroller.scrollMore();
			}
		});
	}

	private void setExpandMode(BasketContext.ExpandMode mode)
	{
		// Skipping a repeat keeps scroll positions from being copied onto themselves and avoids a
		// needless relayout.
		if (currentMode == mode)
			return;
		// Halts all four lists before their top item numbers are read and copied below.
		basketScroller.stopScrolling();
		basketNarrowScroller.stopScrolling();
		recommendScroller.stopScrolling();
		recommendNarrowScroller.stopScrolling();
		// Basket mode shows the wide basket next to the narrow recommendations, and the other mode
		// swaps both. Each newly shown list starts at the top item of its hidden twin: if the
		// narrow basket showed item 7 first, the wide basket scrolls to item 7.
		if (mode == BasketContext.ExpandMode.basket)
		{
			((TsoPanel) getById("panel.basket")).setVisible(true);
			((TsoPanel) getById("panel.recommend.narrow")).setVisible(true);
			((TsoPanel) getById("panel.basket.narrow")).setVisible(false);
			((TsoPanel) getById("panel.recommend")).setVisible(false);
			basketScroller.scrollToItem(basketNarrowScroller.getTopItemNumber());
			recommendNarrowScroller.scrollToItem(recommendScroller.getTopItemNumber());
		}
		else
		{
			((TsoPanel) getById("panel.basket")).setVisible(false);
			((TsoPanel) getById("panel.recommend.narrow")).setVisible(false);
			((TsoPanel) getById("panel.basket.narrow")).setVisible(true);
			((TsoPanel) getById("panel.recommend")).setVisible(true);
			basketNarrowScroller.scrollToItem(basketScroller.getTopItemNumber());
			recommendScroller.scrollToItem(recommendNarrowScroller.getTopItemNumber());
		}
		// Recorded only after the panels switch; revalidateRecursive then lays out the changed
		// visibility.
		currentMode = mode;
		revalidateRecursive();
	}

	@Override
	public void showScreen(BasketContext context)
	{
		super.showScreen(context);
		// Hidden up front; the model refresh below shows it again only when there is a positive
		// discount.
		getById("label.totalDiscount").setVisible(false);

		// Restore scroll positions and expand mode from context
		basketScroller.scrollToItem(context.getnCurrentBasketItem());
		basketNarrowScroller.scrollToItem(context.getnCurrentBasketItem());
		recommendNarrowScroller.scrollToItem(context.getnCurrentRecommendedItem());
		recommendScroller.scrollToItem(context.getnCurrentRecommendedItem());
		setExpandMode(context.getMode());

		// Refresh bottom panel from current basket state
		basketModel.fireModelChanged(-1);
		revalidateRecursive();
		// Empties the barcode buffer on each visit.
		barcode.delete(0, barcode.length());
	}

	@Override
	public void onTabPressed(boolean shift)
	{
		// Shift is ignored; Tab in either direction toggles between the two modes.
		setExpandMode(currentMode == BasketContext.ExpandMode.recommendations ?
			BasketContext.ExpandMode.basket : BasketContext.ExpandMode.recommendations);
	}

	@Override
	protected void doDefaultEnterOperation()
	{
		// Same action as the pay buttons; the listener never reads its event, so null is
		// acceptable.
		payListener.actionPerformed(null);
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e)
	{
		// Only changes with either of the two lowest mask bits set refresh the bottom: a mask of 4
		// is ignored, while 1 or 2 refreshes.
		if ((e.getWhatChanged() & 3) != 0)
			updateBottom();
	}

	private void updateBottom()
	{
		((UiButton) getById("btn.pay")).setEnabled(!basketModel.isEmpty());
		((UiButton) getById("btn.pay.narrow")).setEnabled(!basketModel.isEmpty());

		// A currency formatter for the default locale, switched to the basket's default currency,
		// so the symbol and decimals follow that currency instead of the locale's own.
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		fmt.setCurrency(basketModel.getDefaultCurrency());
		labelTotalAmount.setText(fmt.format(basketModel.getTotalAmount(basketModel.getDefaultCurrency())));
		labelTotalAmount.revalidate();
		labelTotalAmount.repaint();

		// A null, zero or negative discount hides the label; for example, a total discount of 0.00
		// compares equal to ZERO and stays hidden.
		BigDecimal totalDiscount = basketModel.getTotalDiscount(basketModel.getDefaultCurrency());
		if (totalDiscount != null && totalDiscount.compareTo(BigDecimal.ZERO) > 0)
		{
			labelTotalDiscount.setVisible(true);
			labelTotalDiscount.setText(TextResources.getString("captions.shop.discount", fmt.format(totalDiscount)));
			labelTotalDiscount.revalidate();
			labelTotalDiscount.repaint();
		}
		else
			labelTotalDiscount.setVisible(false);

		// Like the pay buttons, discount is disabled while the basket is empty.
		btnSetDiscount.setEnabled(!basketModel.isEmpty());
	}

	@Override
	public BasketContext getCurrentContext()
	{
		// Saves positions from whichever variant is visible. In basket mode that is the wide
		// basket and the narrow recommendations; otherwise it is the narrow basket and the wide
		// recommendations, matching what showScreen restores.
		return new BasketContext(
			currentMode,
			currentMode == BasketContext.ExpandMode.basket ?
				basketScroller.getTopItemNumber() : basketNarrowScroller.getTopItemNumber(),
			currentMode == BasketContext.ExpandMode.basket ?
				recommendNarrowScroller.getTopItemNumber() : recommendScroller.getTopItemNumber());
	}

	@Override
	protected boolean isBasketActive()
	{
		return false;
	}

	@Override
	protected boolean isBarcodeListener()
	{
		return true;
	}

	@Override
	protected void shopItemBarcodeRead(String bc, DtoShopItem item)
	{
		// A null item means no shop item matched the code, and the code is shown in the error box.
		// A match adds the item with quantity 1.
		if (item != null)
		{
			basketModel.addItem(item, 1);
		}
		else
		{
			MessageBox.show(TextResources.getString("captions.error"),
				TextResources.getString("msg.item_w_bc_not_found", bc),
				BoxButton.ok);
		}
	}

	@Override
	public void enterServiceMenu()
	{
		// Both branches go home first and then open the target. Kiosk mode opens the service menu
		// access screen with no context; otherwise the cashier dashboard gets the current employee
		// from the pays manager.
		if (config.getRunMode() == XmlRunMode.kiosk)
		{
			navigator.navigateHome();
			navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
		}
		else
		{
			navigator.navigateHome();
			navigator.navigateTo(TsoScreen.cashierDashboard, new ServiceMenuContext(paysManager.getCurrentEmployee()));
		}
	}
}
