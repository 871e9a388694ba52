/*
 * Lets a cashier type an amount and have it split into a random basket of shop items whose prices
 * add up to exactly that amount, then passes that basket on to cashier input. The amount is kept
 * as a long in minor currency units, edited digit by digit through the keyboard listener methods
 * and redisplayed by updateAmount. recalculateItems picks items with randomPick and stores them in
 * RandomizerModel, whose two parallel lists feed both the cloned item rows and goForward.
 * showScreen restores the amount, the size and any earlier picks from the context, and
 * getCurrentContext packs them back up.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.RandomizerContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

@UiTsoPanel(value="screen.randomizer")
public class RandomizerScreen extends BaseScreen<RandomizerContext> implements KeyboardListener {
	/**
	 * Floor added to each random quantity; it is also the remaining count at or below which the
	 * whole rest goes to a single item.
	 */
	private final static long MIN_QUANTITY = 3;
	
	@UiPanelComponent(id="btn.recalc")
	private UiButton btnRecalc;
	@UiPanelComponent(id="btn.goForward")
	private UiButton btnGoForward;
	@UiPanelComponent(id="btn.size.minus")
	private UiButton btnLessSize;
	@UiPanelComponent(id="btn.size.plus")
	private UiButton btnMoreSize;
	
	@UiPanelComponent(id="label.size")
	private UiLabel labelRndSize;
	@UiPanelComponent(id="edit.amount")
	private UiTextField textAmount;

	@UiModel
	private RandomizerModel randomizerModel;
	@UiModel
	private BasketModel basketModel;

	@UiAutowire
	private ShopManager shopManager;

	@UiAutowire
	private CurrencyManager currencyManager;
	
	/**
	 * Amount in minor units; with two fraction digits, 1234 means 12.34.
	 */
	private long amount;
	private Random random = new Random(System.currentTimeMillis());

	public RandomizerScreen() {
		super(TsoScreen.randomizer);

		new KeypadHelper(this, getPanel("pays.keypad"));
		
		btnMoreSize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int n = Integer.parseInt(labelRndSize.getText());
				// The size label holds the number of item kinds and is parsed again on every
				// click. Plus stops at the configured maximum, and minus below stops at the
				// configured minimum.
				if (n < config.getRandomizer().getMax()) {
					n++;
					labelRndSize.setText(Integer.toString(n));
					labelRndSize.repaint();
				}
			}
		});
		btnLessSize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int n = Integer.parseInt(labelRndSize.getText());
				if (n > config.getRandomizer().getMin()) {
					n--;
					labelRndSize.setText(Integer.toString(n));
					labelRndSize.repaint();
				}
			}
		});
		btnRecalc.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				recalculateItems();
			}
		});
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
		btnGoForward.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goForward();
			}
		});
	}

	/**
	 * Replaces the entire basket content with the current picks, pairing index i of items with
	 * index i of quantities.
	 */
	protected void goForward() {
		basketModel.clear();
		for (int i=0; i<randomizerModel.items.size(); i++)
			basketModel.addItem(randomizerModel.items.get(i), randomizerModel.quantities.get(i));
		
		navigator.navigateTo(TsoScreen.cashierInput, new CashierContext(new PayBasketContext(basketModel)));
	}

	protected void recalculateItems() {
		int kinds = Integer.parseInt(labelRndSize.getText());
		// Loads the whole catalog, from index 0 to the total count, and caps the requested kind
		// count at its size.
		List<DtoShopItemDetails> allItems = shopManager.getAllItems(0, shopManager.getTotalItems());
		if (allItems.size() < kinds)
			kinds = allItems.size();
		Map<DtoShopItemDetails, Integer> items = randomPick(allItems, kinds);
		
		// A null pick means no exact split was found. The list is emptied and Forward is disabled
		// so that an earlier pick cannot be sent.
		if (items == null) {
			MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.cannot_randomize"), BoxButton.ok);
			randomizerModel.clearItems();
			btnGoForward.setEnabled(false);
			getPanel("panel.itemsList").revalidateRecursive();
			getPanel("panel.itemsList").revalidate();
			return;
		} 
		
		randomizerModel.setItems(items);
		btnGoForward.setEnabled(true);
		getPanel("panel.itemsList").revalidateRecursive();
		getPanel("panel.itemsList").revalidate();
	}

	/**
	 * Sorts items into two pools: "big" items priced exactly one whole unit and "small" items
	 * priced exactly kopeyka; all other prices are ignored. Big quantities cover the whole units
	 * and one small item covers the fraction, so the total price equals amount. Returns null when
	 * the pools cannot do that.
	 */
	private Map<DtoShopItemDetails, Integer> randomPick(List<DtoShopItemDetails> allItems, int itemsCount) {
		Map<DtoShopItemDetails, Integer> result = new HashMap<DtoShopItemDetails, Integer>();
		List<DtoShopItemDetails> big = new ArrayList<DtoShopItemDetails>();
		List<DtoShopItemDetails> small = new ArrayList<DtoShopItemDetails>();
		Currency currency = currencyManager.getMainCurrency();  
		// kopeyka is 1 / 10^digits, for example 0.01 with two digits. compareTo ignores scale, so
		// a price of 1.00 matches ONE.
		BigDecimal kopeyka = BigDecimal.ONE.divide(BigDecimal.TEN.pow(currency.getDefaultFractionDigits()));
		for (DtoShopItemDetails item : allItems) {
			if (item.getPrice().compareTo(BigDecimal.ONE) == 0)
				big.add(item);
			else if (item.getPrice().compareTo(kopeyka) == 0)
				small.add(item);
		}
		Collections.shuffle(big);
		Collections.shuffle(small);
		
		if (big.isEmpty())
			return null;
		
		// Example with two fraction digits: amount 12345 gives integerAmount 123 and
		// fractionAmount 45.
		long integerAmount   = amount/(long)Math.pow(10, currency.getDefaultFractionDigits()); 
		long fractionAmount  = amount - integerAmount*(long)Math.pow(10, currency.getDefaultFractionDigits()); 
		if (small.isEmpty() && fractionAmount != 0) // no small items but have fractional amount
			return null;
		
		// A non-zero fraction reserves one of the requested kinds for a small item. For example,
		// itemsCount 4 with fraction 45 leaves 3 big slots, and fewer than one slot leaves nothing
		// to carry the whole units.
		int intGoodsCount = Math.min(itemsCount, big.size()) - (fractionAmount == 0 ? 0 : 1); // one kopeyka is fraction
		if (intGoodsCount < 1)
			return null;

		long restAmount = integerAmount; 
		for (int i=0; i<intGoodsCount; i++) {
			// The last slot, or a remainder of MIN_QUANTITY or less, takes the whole rest on
			// big.get(0), which is the first item not yet removed. So fewer kinds than requested
			// can appear, and a rest of 0 adds nothing.
			if (i == intGoodsCount-1 || restAmount <= MIN_QUANTITY) {
				if (restAmount > 0)
					result.put(big.get(0), (int)restAmount);
				break;
			}
			// Each earlier slot gets a random share: the nextInt bound is the rest divided by the
			// slots left (at least 1), plus MIN_QUANTITY, capped at the rest. For example, rest
			// 123 with 3 slots gives bound 41, so n falls between 3 and 43.
			int n = (int) Math.min(restAmount, random.nextInt(Math.max(1, (int)restAmount/(intGoodsCount-i))) + MIN_QUANTITY);
			restAmount -= n;
			// remove(0) keeps an item from being picked twice.
			result.put(big.remove(0), n);
		}
		// The small item's quantity equals the fraction, so 45 items of one minor unit each make
		// 0.45.
		if (fractionAmount > 0)
			result.put(small.remove(0), (int)fractionAmount);
		
		return result;
	}

	@Override
	public RandomizerContext getCurrentContext() {
		return new RandomizerContext(getCurrentAmount(), randomizerModel.getBasketItems(), Integer.parseInt(labelRndSize.getText()));
	}
	
	@Override
	public void showScreen(RandomizerContext context) {
		super.showScreen(context);
		btnGoForward.setEnabled(false);
		// The context amount is converted to minor units of the main currency by the currency
		// manager.
		amount = currencyManager.toMPE(currencyManager.getMainCurrency(), context.getAmount());
		updateAmount();
		// A size of -1 means none is stored, so a size is drawn uniformly from min to max
		// inclusive. For example, min 2 and max 5 give nextInt(4) + 2, which is 2 to 5.
		if (context.getSize() != -1)
			labelRndSize.setText(Integer.toString(context.getSize()));
		else
			labelRndSize.setText(Integer.toString(random.nextInt(config.getRandomizer().getMax() - config.getRandomizer().getMin() + 1) + config.getRandomizer().getMin()));
		
		if (!context.getBasket().isEmpty()) {
			randomizerModel.setItems(context.getBasket());
			btnGoForward.setEnabled(true);
		} else
			randomizerModel.clearItems();

		revalidateRecursive();
	}
	
	private BigDecimal getCurrentAmount() {
		Currency currency = currencyManager.getMainCurrency();
		// Unscaled value with scale equal to the fraction digits, so 1234 with scale 2 is 12.34.
		return new BigDecimal(BigInteger.valueOf(amount), currency.getDefaultFractionDigits());
	}

	private void updateAmount() {
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		Currency c = currencyManager.getMainCurrency();
		fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());
		fmt.setCurrency(c);
		// The minor units are divided back to a double only for display.
		String txt = fmt.format(amount/(Math.pow(10, c.getDefaultFractionDigits()))); 
		textAmount.setText(txt);
		textAmount.repaint();
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}
	
	@Override
	protected boolean isBarcodeListener() {
		return false;
	}

	// BEGIN RANDOMIZER LIST MODEL IMPLEMENTATION
	public static class RandomizerModel extends DefaultUiModel implements ComponentsCloningModel {
		/**
		 * items and quantities are parallel lists, so the same index is one pick, and every
		 * mutator changes both together.
		 */
		private List<DtoShopItemDetails> items = new ArrayList<DtoShopItemDetails>();
		private List<Integer> quantities = new ArrayList<Integer>();
		private ShopManager shopManager = Main.findService(ShopManager.class);
		public Map<DtoShopItemDetails, Integer> getBasketItems() {
			Map<DtoShopItemDetails, Integer> res = new HashMap<DtoShopItemDetails, Integer>();
			for (int i=0; i<items.size(); i++)
				res.put(items.get(i), quantities.get(i));
			return res;
		}
		
		public void clearItems() {
			items.clear();
			quantities.clear();
			fireModelChanged(1);
		}
		
		/**
		 * Row order follows the map's iteration order.
		 */
		public void setItems(Map<DtoShopItemDetails, Integer> items) {
			this.items.clear();
			quantities.clear();
			for (Map.Entry<DtoShopItemDetails, Integer> e : items.entrySet()) {
				this.items.add(e.getKey());
				quantities.add(e.getValue()); 
			}
			fireModelChanged(1);
		}

		@Override
		public int getCloneCount() {
			return items.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			int q = quantities.get(nItem);
			DtoShopItemDetails item = items.get(nItem);
			((UiLabel)panel.getById("item.logo")).setImageIcon(shopManager.getItemPicture(item, ShopManager.PictureResolution.low));
			((UiLabel)panel.getById("label.itemName")).setText(item.getName());
			((UiLabel)panel.getById("label.amount")).setText(Integer.toString(q));
			panel.revalidateRecursive();
		}

		@Override
		public void updateComponentState(int item, UiComponent component) {
		}
	}
	// END RANDOMIZER LIST MODEL IMPLEMENTATION

	@Override
	public void onCharacterTyped(char ch) {
		if (!Character.isDigit(ch))
			return;
		// A typed digit shifts the amount one place left: 123 (1.23) followed by '4' gives 1234
		// (12.34). Non-digits are ignored.
		amount = amount*10 + (ch - '0');
		updateAmount();
	}

	@Override
	public void onBackspace() {
		// Backspace drops the last digit, so 1234 becomes 123.
		amount = amount/10;
		updateAmount();
	}

	@Override
	public void onEnterPressed() {
		// nothing to do
	}
}
