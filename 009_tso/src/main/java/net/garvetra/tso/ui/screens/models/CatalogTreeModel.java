/*
 * Builds a flat, depth-first list of shop categories up to three levels deep and serves it as a
 * cloning model, where each list entry drives one cloned panel. prepareComponent fills a clone
 * once: it picks the sub-panel for the entry's level, sets its label and wires a click handler.
 * updateComponentState later decides visibility from the parent entry's expansion flag. The
 * CategoryItem objects are shared state: the handler flips their flags, opens the category screen
 * and fires a state-change event, and later updates read those flags. Clone index and list index
 * must match.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Dynamically modifies and prepares visibility, handlers for a catalog tree.
 *
 */
public class CatalogTreeModel extends DefaultUiModel implements ComponentsCloningModel {    
    /**
     * Ids of components looked up inside each cloned panel.
     */
    private static final String BTN_EXPAND = "btn.expand";
    private static final String LABEL_CATEGORY = "label.category";
    
    /**
     * Ids of the three level sub-panels; every clone contains all three, and only one is used per
     * entry.
     */
    private static final String CAT_LOW = "cat.low";
    private static final String CAT_MIDDLE = "cat.middle";
    private static final String CAT_HIGH = "cat.high";

    private ShopManager shop = Main.findService(ShopManager.class);
    private ScreenNavigator navi = Main.findService(ScreenNavigator.class);
    /**
     * Order is depth-first, so each category is directly followed by its subcategories, e.g. top A
     * with A1 (child A1a) and A2 gives [A/0, A1/1, A1a/2, A2/1].
     */
    private List<CategoryItem> menu;
    
    public CatalogTreeModel() {
        menu = new ArrayList<>();
                  
        // The tree is fetched once here, so later catalog changes are not reflected in this model.
        List<DtoShopCategory> topCat = shop.getTopLevelCategories();
        for(DtoShopCategory cat: topCat) {
            // Level 0 entries start collapsed and have no parent.
            CategoryItem catItem = new CategoryItem(0, cat.getName(), cat.getId(), false, null);
            menu.add(catItem);
            
            List<DtoShopCategory> childs = shop.getSubcategories(cat);
            for(DtoShopCategory child: childs ) {
                CategoryItem childItem = new CategoryItem(1, child.getName(), child.getId(), false, catItem);
                menu.add(childItem);
                
                // Deeper levels are not fetched, so level 2 entries never have children in the
                // list.
                List<DtoShopCategory> secChilds = shop.getSubcategories(child);
                
                for(DtoShopCategory secChild: secChilds) {
                    CategoryItem secChildItem = new CategoryItem(2, secChild.getName(), secChild.getId(), false, childItem);
                    menu.add(secChildItem);
                }
            }
            
        }                
    }
    
    @Override
    public void prepareComponent(int nItem, UiComponent component) {
        System.out.println("CatalogTreeModel prepareComponent");
        // nItem must lie in 0..getCloneCount()-1.
        CategoryItem item = menu.get(nItem);
        
        TsoPanel parent = (TsoPanel)component;
        TsoPanel catHighLevel = (TsoPanel)parent.getById(CAT_HIGH);
        TsoPanel catMiddleLevel = (TsoPanel)parent.getById(CAT_MIDDLE);
        TsoPanel catLowLevel = (TsoPanel)parent.getById(CAT_LOW);
        
        // All three are hidden first so that exactly the level-matching sub-panel can be turned on
        // below.
        catHighLevel.setVisible(false);
        catMiddleLevel.setVisible(false);
        catLowLevel.setVisible(false);
        
        // The lambda captures this clone's item, so each clone toggles its own entry in the shared
        // list.
        ActionListener expandCategory = e -> {            
            System.out.println("expandCategory is called");
            item.isExpanded = !item.isExpanded;
            // Collapsing clears the flag only on direct children; because level 2 visibility
            // checks its level 1 parent's flag, collapsing A also hides A1a on the next update.
            if(!item.isExpanded) {
                for(CategoryItem rItem: menu) {
                    if(rItem.parent == item) rItem.isExpanded = false;                    
                }
            }            
            
            // A null lookup skips navigation, but the state-change event is still fired.
            DtoShopCategory cat = Main.findService(ShopManager.class).getCategory(item.catId);
            if (cat != null) {
                navi.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(cat));
            }
            
            this.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        };        
        UiUtils.setActionForControls(parent, expandCategory, "");

        // Only level 0 is shown at preparation; levels 1 and 2 stay hidden until
        // updateComponentState sees an expanded parent. Any other level leaves the clone blank.
        switch (item.level) {
            case 0:                
                updateCategoryItem(catHighLevel, item, true);
                break;
            case 1:
                updateCategoryItem(catMiddleLevel, item, false);
                break;
            case 2:
                updateCategoryItem(catLowLevel, item, false);
                break;
        }
                
        parent.revalidate();
        parent.repaint();
    }
    
    /**
     * Shows or hides the given level panel and writes the entry name into its category label.
     */
    private void updateCategoryItem(TsoPanel panel, CategoryItem item, boolean isVisible) {
        panel.setVisible(isVisible);
        UiLabel category = (UiLabel) panel.getById(LABEL_CATEGORY);
        category.setText(item.name);
    }
    
    @Override
    public void updateComponentState(int nItem, UiComponent component) {
        System.out.println("CatalogTreeModel updateComponentState");
        TsoPanel parent = (TsoPanel)component;
        TsoPanel catHighLevel = (TsoPanel)parent.getById(CAT_HIGH);
        TsoPanel catMiddleLevel = (TsoPanel)parent.getById(CAT_MIDDLE);
        TsoPanel catLowLevel = (TsoPanel)parent.getById(CAT_LOW);
        
        CategoryItem item = menu.get(nItem);
        // Null only for level 0 entries, which are built without a parent.
        CategoryItem parentItem = item.parent;
                
        // Example: after A is expanded, A1 and A2 become visible, while A1a stays hidden until A1
        // is expanded too.
        switch(item.level) {
            case 0:
                catHighLevel.setVisible(true);
                ((UiButton)catHighLevel.getById(BTN_EXPAND)).setSelected(item.isExpanded);
                break;
                
            case 1:
                catMiddleLevel.setVisible(parentItem != null && parentItem.isExpanded);
                ((UiButton)catMiddleLevel.getById(BTN_EXPAND)).setSelected(item.isExpanded);
                break;
            
            case 2:                
                catLowLevel.setVisible(parentItem != null && parentItem.isExpanded);                
                break;
        }
        
        System.out.println("visibility " + catHighLevel.isVisible() + " " + catMiddleLevel.isVisible() + " " + catLowLevel.isVisible());
        
        parent.revalidate();
        parent.repaint();
    }
    
    @Override
    public int getCloneCount() {
        // One clone per entry, including those currently hidden.
        return menu.size();
    }
    
    /**
     * Node of the flattened tree; its fields are public because the click handler and updates
     * change them directly.
     */
    static class CategoryItem {
        public int level = 0;
        public String name;
        public String catId;
        public boolean isExpanded = false;
        public CategoryItem parent;
        
        public CategoryItem(int level, String name, String catId, boolean isExpanded, CategoryItem parent) {
            this.level = level;
            this.name = name;
            this.catId = catId;
            this.isExpanded = isExpanded;
            this.parent = parent;            
        }
        
        @Override
        public String toString() {
            return "CategoryItem [level=" + level + ", name=" + name + ", isExpanded=" + isExpanded + "]";
        }
    }
}
