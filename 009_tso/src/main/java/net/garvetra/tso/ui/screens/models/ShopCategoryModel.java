package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.DynamicItemsModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;

/**
 * 
 * <br/>
 * <strong>Description/Usage</strong>
 * <br/>
 * The <b>ShopCategoryModel</b> is used for selecting the category. It lists 
 * the subcategories of the current category (or its siblings when it has 
 * none), marks the current category in the list and handles clicks on the 
 * category buttons.
 * 
 * <br/> 
 * <strong>Low & High Level Interactions</strong>
 * <table style="font-size:75%; margin-inside:auto;">
 * <tr><th align="left">Method Signature </th><th align="left">Description</th></tr>
 * <tr><td align="left">prepareComponent(int nItem, UiComponent component)</td>
 * <td>The method fills a button of the category list with the category name 
 * and id, marks it selected if it is the current category and sets this model
 * as its action listener.</td></tr>
 * <tr><td align="left">actionPerformed(ActionEvent e)</td>
 * <td>The method selects a clicked deepest category or navigates 
 * to the clicked category.</td></tr>
 * <tr><td align="left">getCategory()</td>
 * <td>The method returns the current category.</td></tr>
 * </table>
 */
public class ShopCategoryModel extends DefaultUiModel implements DynamicItemsModel, ActionListener{
	
	private DtoShopCategory category;
	private ShopManager shop = Main.findService(ShopManager.class);
		/**
	 *  The list of categories which are currently displayed
	 */
	public List<DtoShopCategory> list;
	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class); 
	/**
	 * The category whose children are shown: the current category, or its parent when the current
	 * one has no subcategories.
	 */
	private DtoShopCategory listingCategory; 
	
	public void setCurrentCategory( DtoShopCategory category ){
		this.category = category;
		this.list = this.shop.getSubcategories( category );

		// If current category has no child categories then we have to display it's parent's children list
		if( list.isEmpty() ){
			this.list = this.shop.getSiblingCategories( category );
			this.listingCategory = this.shop.getParentCategory( category );
			// A null parent means the category is at the top level. The listing category then
			// falls back to the category itself, so it is never null after this method.
			if( this.listingCategory == null ){
				this.listingCategory = category;
			}
		} else {
			this.listingCategory = category;
		}
		
		// Code 5 sets bits 1 and 4 of the change code at once.
		fireModelChanged( 5 );
	}
	/**
	 * Returns parent of child categories
	 * @return parent category
	 */
	public DtoShopCategory getListingCategory(){
		return this.listingCategory;
	}
	/**
	 * The total number of categories in the displayed list
	 * @return Total items number
	 */
	@Override
	public int getTotalItems(){
		// Zero until setCurrentCategory has filled the list.
		return list==null?0:list.size();
	}

	/**
	 * Tells the model to prepare the component's content
	 * (set the text, etc.).
	 * @param nItem Element index
	 * @param component The category button to fill
	 */
	@Override
	public void prepareComponent( int nItem, UiComponent component ){
		UiToggleButton b = (UiToggleButton)component;
		b.setText(list.get(nItem).getName());
		b.setSelected( Objects.equals( list.get(nItem).getShopCatId(), category.getShopCatId() ) );
		b.setActionCommand( list.get(nItem).getShopCatId());
		// Buttons are refilled when the list changes, so this model is removed before it is added
		// again. It stays registered once, and a click calls actionPerformed only once.
		b.removeActionListener( this );
		b.addActionListener( this );
	}
	/**
	 * Updates the component's view (without resetting its content)
	 * @param nItem Element index
	 * @param component The category button to update
	 */
	@Override
	public void updateComponentState( int nItem, UiComponent component ){		
		UiToggleButton b = (UiToggleButton)component;
		// A button that is still selected but no longer holds the current category clears the
		// selection of its whole button group.
		if( b.isSelected() && !Objects.equals( list.get(nItem).getShopCatId(), category.getShopCatId() ) ){
			((JToggleButton.ToggleButtonModel)b.getModel()).getGroup().clearSelection();
		}
	}

	// Do nothing since we're not interested in events
	@Override
	public void addItemScrollListener(ItemScrollListener l) {}
	@Override
	public void removeItemScrollListener(ItemScrollListener l) {}
	@Override
	public void fireItemsScrolled(JComponent source, int nOldItem, int nNewItem, int visibleItems) {}

	// This happen when someone presses the category button 
	@Override
	public void actionPerformed(ActionEvent e) {		
		// The action command holds the category id set in prepareComponent. A non-numeric command
		// makes parseInt throw NumberFormatException.
		DtoShopCategory clickedCategory = shop.getCategory( Integer.parseInt( e.getActionCommand() ));
		
		// If clicked category is the deepest category then it has no subcategories (page become empty if we'll navigate there)
		if( shop.isDeepestCategory( clickedCategory ) ){
			// A deepest category is selected in place with change code 6 instead of navigating to
			// a screen of its own.
			category = clickedCategory;			
			((UiToggleButton)e.getSource()).setSelected( true );			
			fireModelChanged( 6 );
		} else {
			navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext( clickedCategory  ));
		}
	}
	
	public DtoShopCategory getCategory(){
		return category;
	}
	
	public void displayListingCategory(){
		// Fires only when the current category differs from the listing category, so repeated
		// calls change nothing.
		if( !listingCategory.getShopCatId().equals(category.getShopCatId()) ){
			category = listingCategory;
			fireModelChanged( 6 );
		}
	}
	public void displayParentCategory(){
		if( !listingCategory.getShopCatId().equals(category.getShopCatId()) ){
			displayListingCategory();
		} else {
			// A top-level category has no parent, and then nothing changes.
			DtoShopCategory parent = shop.getParentCategory( category );
			if( parent != null ){
				setCurrentCategory( parent );
			}
		}
	}
	
}
