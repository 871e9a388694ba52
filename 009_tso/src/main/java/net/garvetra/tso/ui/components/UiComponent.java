/*
 * Contract for scheme-built components, covering id lookup, scheme access, add and remove
 * callbacks, focus and the dirty flag that cached panels check.
 */
package net.garvetra.tso.ui.components;

import net.garvetra.tso.config.jaxb.ui.XmlElement;

public interface UiComponent {
	String getId();
	
	void componentAdded(UiCompositePanel container);
	
	void componentRemoved(UiCompositePanel container);
	
	XmlElement getScheme(); 
	
	void onFocus(boolean focus);
	
	boolean isVisible();
	
	boolean isEnabled();
	
	/**
	 * The defaults report dirty forever and ignore clearing.
	 */
	default boolean isUiDirty(){
		return true;
	}
	
	default void setUiDirty(boolean dirty){
	}
}
