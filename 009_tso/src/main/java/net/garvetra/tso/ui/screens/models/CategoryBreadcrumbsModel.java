/*
 * Keeps the path from the root category to the current category of a ShopCategoryModel and renders
 * one label per step. The constructor subscribes to that model; each data change rebuilds the
 * chain and fires a data-change event so the labels are rebuilt. Clicking an earlier crumb sets
 * that category as current, and an empty action command moves up to the parent.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class CategoryBreadcrumbsModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener {
    
    @UiAutowire private ShopManager shop;
    @UiAutowire private PosConfiguration config;
    
    ShopCategoryModel catListModel;
    /**
     * Root first, current category last; empty until the first data change, so getCloneCount
     * starts at 0.
     */
    List<DtoShopCategory> catChain;
    
    ActionListener goToCategory;
       
    
    public CategoryBreadcrumbsModel(ShopCategoryModel catListModel) {
        this.catListModel = catListModel;
        this.catChain = new ArrayList<>();
        catListModel.addModelDataListener(this);
        
        goToCategory = e -> {
            DtoShopCategory cat = null;
            // An empty command means one level up: the parent of the current category, or null
            // when the current one is top level.
            if(e.getActionCommand().isEmpty()) {
                if(catListModel.getCategory().getParentId() != null) {
                    cat = shop.getCategory(catListModel.getCategory().getParentId());
                }
            }
            else {
                cat = shop.getCategory(e.getActionCommand());
            }
            
            // Setting the category presumably makes the list model fire a data change, which
            // reaches modelDataChanged and rebuilds the chain.
            catListModel.setCurrentCategory(cat);
        };
    }
    
    @Override
    public int getCloneCount() {
        return catChain.size();
    }

    @Override
    public void prepareComponent(int nItem, UiComponent component) {
        System.out.println("CategoryBreadcrumbsModel prepareComponent");        
        DtoShopCategory category = catChain.get(nItem);
        
        UiLabel breadcrumb = (UiLabel) component;
        
        // The last crumb is the current category: green border and equal padding on both sides.
        if (nItem == (catChain.size() - 1)) {
            System.out.println("current catalog");
            breadcrumb.setBorder(CustomBordersFactory.createBorder("greenBreadCrumbButtonBorder"));
            breadcrumb.setText("     " + category.getName() + "     ");                        
        }
        else {                
            breadcrumb.setBorder(CustomBordersFactory.createBorder("whiteBreadCrumbButtonBorder"));
            breadcrumb.setText("     " + category.getName() + "   ");
            
            breadcrumb.setFontScheme("breadcrumb.name");
            breadcrumb.setBackground(Color.white);
            breadcrumb.setForeground(Color.white);
        }
        
        // Only earlier crumbs get their category id as action command and the navigation handler.
        if(nItem != (catChain.size()-1)) {
            breadcrumb.setActionCommand(category.getId());
            breadcrumb.addActionListener(goToCategory);
        }
        
        breadcrumb.revalidate();
        breadcrumb.repaint();
    }

    @Override
    public void updateComponentState(int nItem, UiComponent component) {
        System.out.println("CategoryBreadcrumbsModel updateComponentState");
        
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // Cleared first because the whole chain is rebuilt, not patched.
        catChain.clear();
        
        DtoShopCategory currentCat = catListModel.getCategory();
        setParentChain(currentCat);
        
        catChain.add(currentCat);
        
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }
    
    /**
     * Recursively prepends ancestors: for C with parent B whose parent is A, B is inserted at 0,
     * then A at 0, giving [A, B]; the caller then appends C.
     */
    public void setParentChain(DtoShopCategory category) {
        if(category.getParentId() != null) {
            DtoShopCategory parentCat = shop.getParentCategory(category);                          
            catChain.add(0, parentCat);
                        
            setParentChain(parentCat);
        }
    }
}
