/*
 * Modal picker for several values of an enumerated shop item parameter, returning the checked set
 * as a FilterListedValue or null when closed. The dialog wires the buttons of "popup.filter.list"
 * to a ListModel that sorts the values, puts one title row before each first letter and tracks
 * which values are checked. PagingModel strips show alphabet letters: clicking one makes ListModel
 * find that letter's title row and notify scroll-request listeners, which the dialog turns into a
 * grid scroll, while grid scrolling flows back to highlight the current letter. setList must run
 * before the strips' visibility is decided.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.EnumedShopItemParameter;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCheckBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.ItemScrollEvent;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class MultiSelectValueDialog extends UiPopupBox<FilterListedValue> implements EscapeKeyListener
{
	private final ListModel      listModel;
	private final ActionListener scrollRequestListener;

	public MultiSelectValueDialog(EnumedShopItemParameter parameter, FilterListedValue initialValue)
	{
		super(UiResources.getPanel("popup.filter.list"), 0);
		// Kept in a field so closeWith can detach this dialog's scroll listener; the anonymous
		// handlers below use the local variable.
		ListModel model = (ListModel)MainFrame.findModel("dlg.filter.list");
		listModel = model;

		((UiButton)panel.getById("scroll.left")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				((UiScrollGridPanel)panel.getPanel("grid.items")).scrollLess();
			}
		});
		((UiButton)panel.getById("scroll.right")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				((UiScrollGridPanel)panel.getPanel("grid.items")).scrollMore();
			}
		});
		((UiButton)panel.getById("btn.clear")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Fires flag 2, which PagingModel ignores, so only checkbox state is refreshed.
				model.clearSelection();
			}
		});
		((UiButton)panel.getById("btn.close")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				closeWith(null);
			}
		});
		((UiButton)panel.getById("btn.apply")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				closeWith(new FilterListedValue(model.getSelected()));
			}
		});

		// The action command is the index of a letter title row, sent by scrollToLetter.
		scrollRequestListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				((UiScrollGridPanel)panel.getPanel("grid.items")).ensureItemVisible(Integer.parseInt(ev.getActionCommand()), true);
			}
		};
		model.addScrollRequestListener(scrollRequestListener);


		((UiLabel)panel.getById("label.name")).setText(parameter.getName());
		// A null initial value means nothing starts checked.
		model.setList(((FilterListedValue)parameter.getAvailableValues()).getValues(), initialValue == null ? new ArrayList<String>() : initialValue.getValues());
		// A strip shows only if some listed value starts with one of its characters, which needs
		// usedLetters from the setList call above.
		panel.getById("paging.english").setVisible(((ListModel.PagingModel)MainFrame.findModel("dlg.filter.list.paging.en")).shouldBeDisplayed());
		panel.getById("paging.natural").setVisible(((ListModel.PagingModel)MainFrame.findModel("dlg.filter.list.paging.natural")).shouldBeDisplayed());
		panel.getById("paging.digits").setVisible(((ListModel.PagingModel)MainFrame.findModel("dlg.filter.list.paging.digits")).shouldBeDisplayed());
	}

	@Override
	public void onEscapePressed()
	{
		closeWith(null);
	}

	/**
	 * Close, apply and Escape all pass through here so the model stops calling back into this
	 * dialog's grid once the modal ends.
	 */
	private void closeWith(FilterListedValue value)
	{
		listModel.removeScrollRequestListener(scrollRequestListener);
		endModal(value);
	}

	/**
	 * Either a value row, whose originalText is the selection key, or a letter title whose text is
	 * one character and whose originalText stays null.
	 */
	private static class ListItem implements Comparable<ListItem>
	{
		private boolean letterTitle;
		private String  text;
		private String  originalText;

		public ListItem(String text, String originalText)
		{
			letterTitle = false;
			this.text = text;
			this.originalText = originalText;
		}

		public ListItem(char ch)
		{
			letterTitle = true;
			this.text = "" + ch;
		}

		@Override
		public int compareTo(ListItem o)
		{
			return text.compareToIgnoreCase(o.text);
		}
	}

	/**
	 * items holds rows in display order, selected holds the original strings of checked values,
	 * and usedLetters holds the uppercase first letters that got a title row.
	 */
	public static class ListModel extends DefaultFlipModel implements ActionListener
	{
		private List<ListItem>         items              = new ArrayList<ListItem>();
		private Set<String>            selected           = new HashSet<String>();
		private Set<Character>         usedLetters        = new HashSet<Character>();
		private ShopManager            shop;
		private Set<ActionListener>    scrollRequestListeners = new HashSet<ActionListener>();

		public ListModel()
		{
			shop = Main.findService(ShopManager.class);
		}

		public void clearSelection()
		{
			selected.clear();
			fireModelChanged(2);
		}

		/**
		 * Trims and uppercases the first character, e.g. "  apple " becomes "Apple"; blank input
		 * would make charAt(0) throw.
		 */
		private String normalizeString(String s)
		{
			s = s.trim();
			return String.format("%c%s", Character.toUpperCase(s.charAt(0)), s.substring(1));
		}

		private static char getFirstLetter(String text)
		{
			return Character.toUpperCase(text.charAt(0));
		}

		/**
		 * Blank strings are dropped, the rest sorted by normalized text, then a title row goes
		 * before each run sharing a first letter. Example: apple, Banana, avocado sort to Apple,
		 * Avocado, Banana; i=0 inserts A giving A, Apple, Avocado, Banana; i=1 and i=2 match A;
		 * i=3 inserts B before Banana; i=4 matches B. Since the insert happens at i, the next
		 * index is the value that caused it, so no title is added twice.
		 */
		public void setList(Collection<String> strings, Collection<String> selected)
		{
			items.clear();
			usedLetters.clear();
			for (String s : strings)
			{
				if (s.trim().isEmpty())     // there should be no empty strings
					continue;
				items.add(new ListItem(normalizeString(s), s));
			}
			Collections.sort(items);
			Character lastChar = null;
			for (int i = 0; i < items.size(); i++)
				if (lastChar == null || getFirstLetter(items.get(i).text) != lastChar)
				{
					lastChar = getFirstLetter(items.get(i).text);
					items.add(i, new ListItem(lastChar));
					usedLetters.add(lastChar);
				}

			// Flag 1 tells listeners, including the paging strips, that the list changed.
			this.selected.clear();
			this.selected.addAll(selected);
			fireModelChanged(1);
		}

		@Override
		public int getTotalItems()
		{
			return items.size();
		}

		public Set<String> getSelected()
		{
			return selected;
		}

		/**
		 * Slots past the list are hidden. A value row's checkbox carries the original string as
		 * its action command, so actionPerformed updates selected by that key.
		 */
		@Override
		public void prepareComponent(int nItem, UiComponent component)
		{
			UiCompositePanel panel = (UiCompositePanel)component;
			if (nItem >= items.size())
			{
				panel.setVisible(false);
				return;
			}

			ListItem item = items.get(nItem);
			if (item.letterTitle)
			{
				panel.getById("item.check").setVisible(false);
				((UiLabel)panel.getById("item.letter")).setText(item.text);
			}
			else
			{
				panel.getById("item.letter").setVisible(false);
				UiCheckBox btn = (UiCheckBox)panel.getById("item.check");
				btn.setText(item.text);
				btn.setSelected(selected.contains(item.originalText));
				btn.setActionCommand(item.originalText);
				btn.addActionListener(this);
			}
		}

		/**
		 * The checkbox's new state decides whether its original string is added to or removed from
		 * selected.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			boolean sel = ((UiCheckBox)e.getSource()).isSelected();
			if (sel)
				selected.add(e.getActionCommand());
			else
				selected.remove(e.getActionCommand());
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component)
		{
			UiCompositePanel panel = (UiCompositePanel)component;
			if (nItem >= items.size())
				return;
			ListItem item = items.get(nItem);
			if (!item.letterTitle)
			{
				UiCheckBox btn = (UiCheckBox)panel.getById("item.check");
				btn.setSelected(selected.contains(item.originalText));
			}
		}

		@Override
		public void preFetchPage(int nItemFrom, int nItemTo)
		{
		}

		/**
		 * A letter without a title row sends nothing; otherwise every scroll-request listener gets
		 * the row index as a string.
		 */
		private void scrollToLetter(char ch)
		{
			int nItem = -1;
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).letterTitle && getFirstLetter(items.get(i).text) == ch)
				{
					nItem = i;
					break;
				}
			if (nItem != -1)
			{
				ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(nItem));
				for (ActionListener l : scrollRequestListeners)
					l.actionPerformed(e);
			}
		}

		public void addScrollRequestListener(ActionListener l)
		{
			scrollRequestListeners.add(l);
		}

		public void removeScrollRequestListener(ActionListener l)
		{
			scrollRequestListeners.remove(l);
		}

		/**
		 * One label per alphabet character; it listens to the ListModel for list changes and grid
		 * scrolls, and its label clicks call scrollToLetter.
		 */
		public abstract static class PagingModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener, ItemScrollListener, ActionListener
		{
			protected ListModel   model;
			protected String      letters = "";
			protected Character   visibleLetter;

			protected PagingModel(ListModel model, String language, boolean main)
			{
				this.model = model;
				model.addModelDataListener(this);
				model.addItemScrollListener(this);
				setLanguage(language, main);
			}

			protected void setLanguage(String alphabet, boolean main)
			{
				letters = alphabet;
			}

			/**
			 * Only flag 1, a new list, is forwarded.
			 */
			@Override
			public void modelDataChanged(ModelChangedEvent e)
			{
				if ((e.getWhatChanged() & 1) != 0)
					fireModelChanged(1);
			}

			/**
			 * Highlights the first title row inside the visible window starting at the new top
			 * item, else the nearest title row above it. Example: rows A, Apple, Avocado, B,
			 * Banana with top item 1 and two visible rows hold no title, so the backward search
			 * from 1 reaches A at 0.
			 */
			@Override
			public void itemScrolled(ItemScrollEvent e)
			{
				int nItem = e.getNewItem();
				if (nItem >= model.items.size())
					return;
				Character found = null;
				for (int i = 0; i < e.getVisibleItems() && i + nItem < model.items.size(); i++)
				{
					ListItem item = model.items.get(nItem + i);
					if (item.letterTitle)
					{
						found = getFirstLetter(item.text);
						break;
					}
				}
				if (found == null)
					for (int i = nItem; i >= 0; i--)
					{
						ListItem item = model.items.get(i);
						if (item.letterTitle)
						{
							found = getFirstLetter(item.text);
							break;
						}
					}
				visibleLetter = found;
				fireModelChanged(2);
			}

			@Override
			public int getCloneCount()
			{
				return letters.length();
			}

			@Override
			public void prepareComponent(int n, UiComponent component)
			{
				UiLabel label = (UiLabel)component;
				if (n >= 0 && n < letters.length())
				{
					char c = letters.charAt(n);
					label.setText("" + c);
					label.setEnabled(model.usedLetters.contains(c));
					label.setActionCommand("" + c);
					label.addActionListener(this);
				}
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				model.scrollToLetter(e.getActionCommand().charAt(0));
			}

			/**
			 * Highlights the label equal to the letter itemScrolled found; with none, no label is
			 * selected.
			 */
			@Override
			public void updateComponentState(int n, UiComponent component)
			{
				UiLabel label = (UiLabel)component;
				if (n >= 0 && n < letters.length())
				{
					label.setSelected(visibleLetter != null && visibleLetter.equals(letters.charAt(n)));
				}
				else
					label.setSelected(false);
			}

			/**
			 * Uppercases each character before lookup because usedLetters holds uppercase letters.
			 */
			public boolean shouldBeDisplayed()
			{
				for (int i = 0; i < letters.length(); i++)
					if (model.usedLetters.contains(Character.toUpperCase(letters.charAt(i))))
						return true;
				return false;
			}
		}

		public static class PagingEnModel extends PagingModel
		{
			public PagingEnModel(ListModel model)
			{
				super(model, TextResources.getString("language.en.alphabet"), false);
			}
		}

		public static class PagingNaturalModel extends PagingModel
		{
			public PagingNaturalModel(ListModel model)
			{
				super(model, TextResources.getString("language." + model.shop.getShopLanguage() + ".alphabet"), true);
			}
		}

		public static class PagingDigitsModel extends PagingModel
		{
			public PagingDigitsModel(ListModel model)
			{
				// Digits are unchanged by toUpperCase, so values starting with a digit get digit
				// title rows this strip can reach.
				super(model, "0123456789", false);
			}
		}
	}
}
