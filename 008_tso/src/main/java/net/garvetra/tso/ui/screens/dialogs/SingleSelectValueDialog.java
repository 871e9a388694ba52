/*
 * A modal popup that shows items as a list under letter headings, lets the user pick one, and
 * offers alphabet strips to jump to a letter. The constructor takes a list model registered in
 * MainFrame as "dlg.selection.list", wires the close and scroll buttons, fills the model and
 * installs a click listener that ends the modal with the chosen object. ListModel sorts the
 * entries, inserts heading items, renders each grid slot and sends scroll requests to listeners;
 * the dialog's listener turns a request into ensureItemVisible on the grid. Each PagingModel
 * renders one alphabet as clickable labels, highlights the letter of the section in view as the
 * grid scrolls, and asks ListModel to scroll to a clicked letter. Every exit path (close, Escape,
 * item click) detaches the scroll listener before endModal, because the model is looked up rather
 * than owned by the dialog.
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
import net.garvetra.tso.ui.components.UiButton;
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

/**
 * Popup component that shows a list of hyperlinks for the user to select one.
 * Available as "popup.selection.list" panel.
 * @param <T> type of items displayed.
 */
public class SingleSelectValueDialog<T> extends UiPopupBox<T> implements EscapeKeyListener
{
    /**
     * Kept so releaseScrollListener removes scrollListener from the same model it was added to.
     */
    private ListModel listModel;
    private ActionListener scrollListener;
    
    public SingleSelectValueDialog(String title, List<T> variants)
    {
        super(UiResources.getPanel("popup.selection.list"), 0);
        // The model is fetched by name instead of being created here, so its earlier contents are
        // replaced by setList further down.
        ListModel model = (ListModel) MainFrame.findModel("dlg.selection.list");
        listModel = model;
        
        ((UiButton) panel.getById("scroll.left")).addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ((UiScrollGridPanel) panel.getPanel("grid.items")).scrollLess();
            }            
        });
        
        ((UiButton) panel.getById("scroll.right")).addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ((UiScrollGridPanel) panel.getPanel("grid.items")).scrollMore();
            }            
        });
        
        ((UiButton) panel.getById("btn.close")).addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Detach first so a later scroll request on the model no longer reaches this
                // closed dialog's grid.
                releaseScrollListener();
                endModal(null);
            }         
        });
        
        // Scroll requests carry the target list index as their action command; for example "3"
        // makes the grid bring item 3 into view.
        scrollListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ((UiScrollGridPanel) panel.getPanel("grid.items")).ensureItemVisible(
                        Integer.parseInt(e.getActionCommand()), true);
            }
        };
        model.addScrollRequestListener(scrollListener);
        
        ((UiLabel) panel.getById("label.name")).setText(title);
        // The raw cast passes the List<T> where setList expects Collection<Object>; values stay
        // the original objects and are cast back to T when clicked.
        model.setList((Collection) variants);
        // The listener receives the value of the clicked ListItem, which is the object taken from
        // variants, not its display text.
        model.setClickListener(new ItemClickListener()
        {
            @Override
            public void itemClicked(Object o)
            {
                releaseScrollListener();
                endModal((T) o);
            }
        });
        
        // Each strip is hidden when none of its letters heads a section; this reads usedLetters,
        // so it must run after setList has filled the model.
        panel.getById("paging.english").setVisible(((ListModel.PagingModel) MainFrame.findModel("dlg.selection.list.paging.en")).shouldBeDisplayed());
        panel.getById("paging.natural").setVisible(((ListModel.PagingModel) MainFrame.findModel("dlg.selection.list.paging.natural")).shouldBeDisplayed());
        panel.getById("paging.digits").setVisible(((ListModel.PagingModel) MainFrame.findModel("dlg.selection.list.paging.digits")).shouldBeDisplayed());
    }
    
    /**
     * Escape acts like the close button and ends the modal with a null result.
     */
    @Override
    public void onEscapePressed()
    {
        releaseScrollListener();
        endModal(null);
    }
    
    /**
     * Guarded by a null check because listModel is only set inside the constructor.
     */
    private void releaseScrollListener()
    {
        if (listModel != null) listModel.removeScrollRequestListener(scrollListener);
    }

    /**
     * Either a heading (letterTitle true, one-character text, no value) or an entry holding the
     * normalized display text and the original object.
     */
    private static class ListItem implements Comparable<ListItem>
    {
        private boolean letterTitle;
        private String text;
        private Object value;
        
        public ListItem(String text, Object value)
        {
            this.letterTitle = false;
            this.text = text;
            this.value = value;
        }
        
        public ListItem(char ch)
        {
            this.letterTitle = true;
            this.text = "" + ch;            
        }
        
        @Override
        public int compareTo(ListItem o)
        {
            // Ordering ignores case, so "apple" sorts before "Banana".
            return text.compareToIgnoreCase(o.text);
        }        
    }
    
    /**
     * Holds a flat list where headings are interleaved with entries; an index into items is the
     * grid slot number and is what action commands and scroll requests carry.
     */
    public static class ListModel extends DefaultFlipModel implements ActionListener
    {
        private List<ListItem> items = new ArrayList<>();
        /**
         * Uppercase letters that have a heading item; the paging strips read it to enable labels
         * and to decide whether to show at all.
         */
        private Set<Character> usedLetters = new HashSet<>();
        /**
         * Being a HashSet, adding the same listener twice still gives one notification per
         * request.
         */
        private Set<ActionListener> scrollRequestListeners = new HashSet<>();
        private ShopManager shop = Main.findService(ShopManager.class);
        private ItemClickListener clickListener;
        
        public void setClickListener(ItemClickListener clickListener)
        {
            this.clickListener = clickListener;
        }
        
        /**
         * Trims and uppercases the first character, so "  apple " becomes "Apple"; setList skips
         * blank strings, so charAt(0) always exists here.
         */
        private String normalizeString(String s)
        {
            s = s.trim();
            return String.format("%c%s", Character.toUpperCase(s.charAt(0)), s.substring(1));
        }
        
        /**
         * Headings and normalized entries both have non-empty text, so the first character is
         * always there; uppercasing lets "apple" and "Apple" share the heading "A".
         */
        private static char getFirstLetter(String text)
        {
            return Character.toUpperCase(text.charAt(0));
        }
        
        public void setList(Collection<Object> newItems)
        {
            items.clear();
            usedLetters.clear();
            for (Object o: newItems)
            {
                // Blank entries are dropped, which also keeps normalizeString from reading an
                // empty string.
                if (o.toString().trim().isEmpty()) continue;
                items.add(new ListItem(normalizeString(o.toString()), o));                
            }
            
            // Sorting happens before headings exist, since a one-letter heading would otherwise be
            // ordered among the entries.
            Collections.sort(items);
            
            // add title symbols
            Character lastChar = null;
            // Inserting at i grows the list and shifts the current entry to i + 1, where its
            // letter now equals lastChar. Example: [Apple, Avocado, Banana] becomes [A, Apple,
            // Avocado, B, Banana], with B inserted at index 3.
            for (int i = 0; i < items.size(); i ++)
            {
                // The char on the left is compared with the unboxed value of lastChar, so letters
                // are compared by value.
                if ((lastChar == null) || (getFirstLetter(items.get(i).text) != lastChar))
                {
                    lastChar = getFirstLetter(items.get(i).text);
                    items.add(i, new ListItem(lastChar));
                    usedLetters.add(lastChar);
                }
            }
            
            // CHANGED_DATA makes the grid and every PagingModel listening to this model rebuild
            // their components.
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
        
        @Override
        public int getTotalItems()
        {            
            return items.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component)
        {
            UiCompositePanel panel = (UiCompositePanel) component;
            // The grid can have more slots than there are items; extra slots are hidden.
            if (nItem >= items.size())
            {
                panel.setVisible(false);
                return;
            }
            
            ListItem item = items.get(nItem);
            // A slot shows only the letter label for a heading, or only the button for an entry.
            if (item.letterTitle)
            {
                panel.getById("item.button").setVisible(false);
                ((UiLabel) panel.getById("item.letter")).setText(item.text);
            }
            else
            {
                panel.getById("item.letter").setVisible(false);
                UiButton btn = (UiButton) panel.getById("item.button");
                btn.setText(item.text);
                // The slot index becomes the action command so actionPerformed can map the click
                // back to the item's value.
                btn.setActionCommand(Integer.toString(nItem));
                btn.addActionListener(this);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only entries get a button with this listener, so the index always points at an item
            // that has a value.
            if (clickListener != null) clickListener.itemClicked(items.get(Integer.parseInt(e.getActionCommand())).value);
        }

        
        /**
         * Items carry no changing state, so there is nothing to refresh.
         */
        @Override
        public void updateComponentState(int nItem, UiComponent component)
        {
        }

        /**
         * All items are already held in memory, so nothing is fetched ahead.
         */
        @Override
        public void preFetchPage(int nItemFrom, int nItemTo)
        {
        }

        /**
         * Finds the first heading whose letter equals ch exactly and broadcasts its index; if no
         * heading matches, no request is sent. The id 1001 equals ActionEvent.ACTION_PERFORMED.
         */
        private void scrollToLetter(char ch)
        {
            int nItem = -1;
            for (int i = 0; i < items.size(); i ++)
            {
                if (items.get(i).letterTitle && (getFirstLetter(items.get(i).text) == ch))
                {
                    nItem = i;
                    break;
                }
            }
            
            if (nItem != -1)
            {
                ActionEvent e = new ActionEvent(this, 1001, Integer.toString(nItem));
                for (ActionListener l: scrollRequestListeners)
                {
                    l.actionPerformed(e);
                }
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
         * Renders one alphabet as a row of cloned labels bound to a ListModel; subclasses differ
         * only in the alphabet string passed in.
         */
        public static abstract class PagingModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener, ItemScrollListener, ActionListener
        {
            protected ListModel model;
            protected String letters = "";
            protected Character visibleLetter;
            
            /**
             * Listening to both data and scroll events keeps enabled and highlighted letters in
             * step with the list.
             */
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
            
            @Override
            public void modelDataChanged(ModelChangedEvent e)
            {
                // Only data changes are forwarded, so the strip's labels are prepared again
                // against the new usedLetters.
                if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            }
               
            /**
             * Highlights the first heading inside the visible window; if the window has none, it
             * walks back from the top item to the heading of its section. With [A, Apple, Avocado,
             * B, Banana], top 1 and 2 visible gives A by the backward walk, while top 2 gives B.
             */
            @Override
            public void itemScrolled(ItemScrollEvent e)
            {
                int nItem = e.getNewItem();
                // Also keeps the backward walk from reading past the end of the list.
                if (nItem >= model.items.size()) return;
                Character found = null;
                for (int i = 0; i < e.getVisibleItems(); i ++)
                {
                    if (i + nItem < model.items.size())
                    {
                        ListItem item = model.items.get(nItem + i);
                        if (item.letterTitle)
                        {
                            found = ListModel.getFirstLetter(item.text);
                            break;
                        }
                    }
                }
                
                if (found == null)
                {
                    for (int i = nItem; i >= 0; i --)
                    {
                        ListItem item = model.items.get(i);
                        if (item.letterTitle)
                        {
                            found = ListModel.getFirstLetter(item.text);
                            break;
                        }                        
                    }
                }
                        
                visibleLetter = found;
                fireModelChanged(ModelChangedEvent.CHANGED_STATE);
            }

            /**
             * One label is cloned for each character of the alphabet.
             */
            @Override
            public int getCloneCount()
            {
                return letters.length();
            }

            @Override
            public void prepareComponent(int n, UiComponent component)
            {
                UiLabel label = (UiLabel) component;
                if ((n >= 0) && (n < letters.length()))
                {
                    char c = letters.charAt(n);
                    label.setText("" + c);
                    // A letter is enabled only if some heading uses exactly that character.
                    label.setEnabled(model.usedLetters.contains(c));
                    // The letter itself is the action command, passed to scrollToLetter on click.
                    label.setActionCommand("" + c);
                    label.addActionListener(this);
                }
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                model.scrollToLetter(e.getActionCommand().charAt(0));
            }

            @Override
            public void updateComponentState(int n, UiComponent component)
            {
                UiLabel label = (UiLabel) component;                
                if ((n >= 0) && (n < letters.length()))
                {
                    // The char from letters is boxed for equals, so the match is by value.
                    label.setSelected((visibleLetter != null) && (visibleLetter.equals(letters.charAt(n))));
                }
                else
                {
                    label.setSelected(false);
                }
            }
            
            /**
             * True if any alphabet character, uppercased, heads a section; for example the digits
             * strip appears only when some item starts with a digit.
             */
            public boolean shouldBeDisplayed()
            {
                for (int i = 0; i < letters.length(); i ++)
                {
                    if (model.usedLetters.contains(Character.toUpperCase(letters.charAt(i)))) return true;
                }
                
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
                // The alphabet key is built from the shop language, for example
                // "language.xx.alphabet" for language code "xx".
                super(model, TextResources.getString("language." + model.shop.getShopLanguage() + ".alphabet"), true);
            }
        }
        
        public static class PagingDigitsModel extends PagingModel
        {
            public PagingDigitsModel(ListModel model)
            {
                // Digits are fixed rather than read from text resources.
                super(model, "0123456789", false);
            }
        }
    }
    
    /**
     * Receives the raw stored object; the dialog casts it back to T.
     */
    private interface ItemClickListener
    {
        public void itemClicked(Object item);
    }
}
