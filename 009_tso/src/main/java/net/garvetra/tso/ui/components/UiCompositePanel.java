/*
 * Builds a Swing panel tree from an XmlPanel scheme. The constructor sets a MigLayout from the
 * scheme, creates one child per scheme element through createComponent, registers each child by id
 * and binds @UiPanelComponent fields to children found anywhere in the tree. It then injects
 * services into @UiAutowire fields and models into @UiModel fields. Id and panel lookups first
 * check this panel, then recurse into nested composite panels. When the scheme is marked cached,
 * paint renders the subtree into an offscreen image that is reused until this panel or a child
 * reports dirty, and a resize drops that image.
 */
package net.garvetra.tso.ui.components;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.DisplayType;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.ui.XmlButton;
import net.garvetra.tso.config.jaxb.ui.XmlCards;
import net.garvetra.tso.config.jaxb.ui.XmlCarousel;
import net.garvetra.tso.config.jaxb.ui.XmlCheckBox;
import net.garvetra.tso.config.jaxb.ui.XmlClonePanel;
import net.garvetra.tso.config.jaxb.ui.XmlComboBox;
import net.garvetra.tso.config.jaxb.ui.XmlCustomGridPanel;
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlGridPVPanel;
import net.garvetra.tso.config.jaxb.ui.XmlGridPanel;
import net.garvetra.tso.config.jaxb.ui.XmlHtmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlInclude;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlProgressBar;
import net.garvetra.tso.config.jaxb.ui.XmlScrollPanel;
import net.garvetra.tso.config.jaxb.ui.XmlScroller;
import net.garvetra.tso.config.jaxb.ui.XmlTabs;
import net.garvetra.tso.config.jaxb.ui.XmlTextField;
import net.garvetra.tso.config.jaxb.ui.XmlToggleButton;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;

public class UiCompositePanel extends JPanel implements UiComponent {

	private static final long serialVersionUID = 1L;
	
	public XmlPanel scheme;
	
	private static PosConfiguration config = Main.findService(PosConfiguration.class);
	
	/**
	 * Direct children keyed by their UiComponent id; a repeated id replaces the map entry, but
	 * both components stay added to the panel.
	 */
	private Map<String, JComponent> components = new HashMap<String, JComponent>();	

	/**
	 * Arbitrary key/value data stored per panel instance.
	 */
	private Map<Object, Object> attributes = new HashMap<Object, Object>();
	
	/**
	 * The dirty flag and uiCache work together: the cache is redrawn only when it is missing or
	 * isUiDirty() reports true.
	 */
	protected boolean uiDirty = true;
	private BufferedImage uiCache;
	
	private boolean focused;
	
	/**
	 * Static, so every panel that asks for the same group id gets the same ButtonGroup.
	 */
	protected static Map<String, ButtonGroup> buttonGroups = new HashMap<>();

	/**
	 * Used by subclasses annotated with UiTsoPanel; the scheme is loaded by the annotation value,
	 * and a subclass without the annotation fails here.
	 */
	public UiCompositePanel() {
		UiTsoPanel tsoPanel = this.getClass().getAnnotation(UiTsoPanel.class);
		if (tsoPanel == null)
			throw new UiSchemeErrorException("Panel class "+getClass()+"is not annotated");
		scheme = UiResources.getPanel(tsoPanel.value());
		init();
	}
	
	public UiCompositePanel(XmlPanel scheme){
		this.scheme = scheme;
		init();
	}

	/**
	 * Runs from the constructor, so subclass fields with explicit initializers are assigned again
	 * after it returns and can overwrite what layout and injection set. A null scheme gives
	 * absolute positioning and no children.
	 */
	private void init() {
		if (scheme != null){
			setLayout(new MigLayout(getPanelConstraint(scheme), scheme.getColumns(),scheme.getRows()));
			
			layoutComponents();
		} else {
			setLayout(null); // absolute positioning
		}
		setOpaque(false);
		
		// Walks from the runtime class up to but excluding UiCompositePanel, so only fields
		// declared in subclasses are injected.
		for (Class<?> clazz = this.getClass(); clazz != UiCompositePanel.class; clazz = clazz.getSuperclass()){
			// fields
			for (Field field : clazz.getDeclaredFields()) {
				
				UiAutowire autowire = field.getAnnotation(UiAutowire.class);
				
				if (autowire != null) {
					// Void.class as the annotation value means the field's declared type is used
					// as the service type; a missing service aborts construction.
					Object service = Main.findService((Class<?>) (autowire.value() == Void.class ? field.getType() : autowire.value()));
					if (service == null)
						throw new UiSchemeErrorException(String.format("Couldn't find service of type '%s' for field %s.%s",field.getType().getName(), clazz.getSimpleName(),field.getName()));
					try {
						Utils.setPrivelegedValue(this, field, service);
					} catch (IllegalArgumentException e) {
						throw new UiSchemeErrorException("Error autowiring service into variable " + getClass().getName() + "."+field.getName(), e);
					}
				}
				
				UiModel modelAnnotation = field.getAnnotation(UiModel.class);
				
				if (modelAnnotation != null) {
					// An empty annotation value looks the model up by the field type, otherwise by
					// the given name.
					net.garvetra.tso.ui.model.UiModel model = modelAnnotation.value().isEmpty() ? Models.findModel((Class) field.getType()) : Models.findModel(modelAnnotation.value());
					try {
						// Non-public fields are made accessible inside a privileged block before
						// the model is set; any failure is wrapped in UiSchemeErrorException.
						AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
							
							@Override
							public Void run() throws Exception {
								if (!Modifier.isPublic(field.getModifiers())) field.setAccessible(true);
								field.set(UiCompositePanel.this, model);
								return null;
							}
						});
						
					} catch (PrivilegedActionException e) {
						throw new UiSchemeErrorException("Error autowiring model into variable " + getClass().getName() + "."+field.getName(), e);
					}
				}
				
			}
		}
	}
	
	@Override
	public XmlPanel getScheme() {
		return scheme;
	}

	/**
	 * The child must implement UiComponent because of the casts; it is registered, added with its
	 * element constraint, and only then told it was added.
	 */
	protected void addUiComponent(JComponent c, XmlElement element){
		components.put(((UiComponent)c).getId(), c);
		
		add(c, getElementConstraint(element));
		((UiComponent)c).componentAdded(this);
	}
	
	/**
	 * Each registered child is notified before the map and the Swing children are cleared.
	 */
	protected void removeUiComponents(){
		for (JComponent c : components.values()){
			((UiComponent)c).componentRemoved(this);
		}
		components.clear();
		removeAll();		
	}
	
	
	/**
	 * The old value passed to the property change is the negation of the new one, so a listener
	 * always sees a change.
	 */
	@Override
	public void onFocus(boolean focused) {
		setFocused(focused);
		firePropertyChange("focused",!focused, focused);
		repaint();
	}
	
	/**
	 * Branches are tested in order and the first instanceof match wins, so a more specific element
	 * type must be checked before any type it extends; unknown types throw.
	 */
	protected JComponent createComponent(XmlElement element) {
		
		
		if (element instanceof XmlTextField){
			return new UiTextField((XmlTextField)element);
		} else if (element instanceof XmlComboBox){
			return new UiComboBox((XmlComboBox)element);
		} else if (element instanceof XmlLabel){			
			// A label with a class name is built by reflection and needs a public constructor
			// taking XmlLabel; any reflection failure becomes UiSchemeErrorException.
			String className = element.getClassName();
			if (className == null) 
				return new UiLabel((XmlLabel)element);
			else {
				Class<UiLabel> clazz;
				try {
					clazz = (Class<UiLabel>) Class.forName(className);
					return (JComponent)clazz.getConstructor(XmlLabel.class).newInstance(element);
				} catch (ClassNotFoundException | InstantiationException
						| IllegalAccessException | IllegalArgumentException
						| InvocationTargetException | NoSuchMethodException
						| SecurityException e) {
					throw new UiSchemeErrorException("Error creating panel "+className+" class instance", e);
				}
				
			}
			
		}
		if (element instanceof XmlCheckBox) {
			return new UiCheckBox((XmlCheckBox) element);
		} 
		if (element instanceof XmlToggleButton) {
			return new UiToggleButton((XmlToggleButton) element);
		} 
		else if (element instanceof XmlButton) {
			return new UiButton((XmlButton)element);
			
		} else if (element instanceof XmlCustomGridPanel){
			return new UiScrollGridPanel((XmlCustomGridPanel)element);
		} else if (element instanceof XmlGridPVPanel){
			return new UiScrollGridPVPanel((XmlGridPVPanel)element);
		} else if (element instanceof XmlGridPanel){
			return new UiScrollGridPanel((XmlGridPanel)element);
		} else if (element instanceof XmlClonePanel){
			return new UiClonePanel((XmlClonePanel)element);
		} else if (element instanceof XmlCarousel){
			return new UiCarouselPanel((XmlCarousel)element);
		} else if (element instanceof XmlHtmlPanel){
			return new UiHtmlPanel((XmlHtmlPanel)element);
		} else if (element instanceof XmlScroller){
			return new UiVScroller((XmlScroller)element);
		} else if (element instanceof XmlScrollPanel){
			return new UiVScrollPanel((XmlScrollPanel)element);
		} else if (element instanceof XmlTabs){
			return new UiTabPanel((XmlTabs)element);
		} else if (element instanceof XmlCards){
			return new UiCardPanel((XmlCards)element);
		} else if (element instanceof XmlPanel){
			return getPanel((XmlPanel)element);
		} else if (element instanceof XmlInclude){
			// An include resolves the referenced panel scheme by id and builds it as a nested
			// panel.
			XmlPanel refPanel = UiResources.getPanel(((XmlInclude)element).getRefId());
			// add referenced panel
			return getPanel(refPanel);
		} else if (element instanceof XmlProgressBar){
			return new UiProgressBar((XmlProgressBar)element);
		}
		
		else {
			throw new UiSchemeErrorException("Unknown element type: "+element.getClass().getName());
		}
	}
	
	/**
	 * A panel without a class name becomes a TsoPanel; otherwise the named class must have a
	 * public constructor taking XmlPanel.
	 */
	public static UiCompositePanel getPanel(XmlPanel xmlPanel)  {
		String className = xmlPanel.getClassName();
		UiCompositePanel panel;
		if (className == null) 
			panel = new TsoPanel(xmlPanel);
		else {
			Class<UiCompositePanel> clazz;
			try {
				clazz = (Class<UiCompositePanel>) Class.forName(className);
				panel =  (UiCompositePanel)clazz.getConstructor(XmlPanel.class).newInstance(xmlPanel);
			} catch (ClassNotFoundException | InstantiationException
					| IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				throw new UiSchemeErrorException("Error creating panel "+className+" class instance", e);
			}
			
		}
		return panel;
	}
	
	/**
	 * Builds children in scheme order, then binds annotated fields. The field walk goes up to
	 * Object, so fields in UiCompositePanel itself are included, and lookups reach nested panels.
	 * A missing mandatory id or a type that does not fit the field throws; a missing optional id
	 * sets the field to null.
	 */
	public void layoutComponents() throws UiSchemeErrorException {

		removeAll();

		if (scheme.getElements() != null){
			for (XmlElement element : scheme.getElements()) {
				JComponent c = createComponent(element);
				addUiComponent(c, element);
			}
		}
		
		// resolve references to ui components in the fields
		for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()){
			
			for (final java.lang.reflect.Field field : clazz.getDeclaredFields()) {
				UiPanelComponent panelComponent = field.getAnnotation(UiPanelComponent.class);
				if (panelComponent != null){
					final JComponent targetComponent = doGetById(panelComponent.id());
					if (targetComponent == null && panelComponent.mandatory())
						throw new UiSchemeErrorException("Component "+panelComponent.id()+" not found, can't autowire field "+field.getName()+" in class "+clazz.getName());
					if (targetComponent != null && !field.getType().isAssignableFrom(targetComponent.getClass())) 
						throw new UiSchemeErrorException(String.format("Component '%s' of type '%s' cannot cast to the  field '%s.%s' of type '%s'", 
								panelComponent.id(), targetComponent.getClass().getName(), clazz.getName(), field.getName(), field.getType().getName()));
					// The action returns any exception instead of throwing it, and it is rethrown
					// wrapped just below.
					Exception e = AccessController.doPrivileged(new PrivilegedAction<Exception>() {
						
						@Override
						public Exception run() {
							try {
								if (!Modifier.isPublic(field.getModifiers())) field.setAccessible(true);
								field.set(UiCompositePanel.this, targetComponent);
								return null;
							} catch (Exception e) {
								return e;
							}
						}
					});
					if (e != null){
						throw new UiSchemeErrorException("Error initializing variable " + getClass().getName() + "."+field.getName(), e);
					}
				}
			}
		}

	}

	/**
	 * Depth-first search: this panel's own map first, then each nested composite panel in child
	 * order, and the first match wins.
	 */
	private JComponent doGetById(String id)
	{
		JComponent c = components.get(id);
		if (c != null)
			return c;
		for (int i = 0; i < getComponentCount(); ++i) {

			Component p = getComponent(i);

			if (p instanceof UiCompositePanel) {
				c = ((UiCompositePanel) p).doGetById(id);
				if (c != null)
					return c;
			}

		}
		return null;
	}
	
	/**
	 * Returns null when the id is absent, while getById throws instead.
	 */
	public JComponent getByIdWithNull(String id) {
		return doGetById(id);
	}
	
	public JComponent getById(String id) throws UiSchemeErrorException{
		JComponent c = doGetById(id);
		if (c != null)
			return c;
		throw new UiSchemeErrorException("Component "+id+" not found");
	}
	
	/**
	 * Walks up through parents comparing ids; every parent up to a match or the top must be a
	 * UiCompositePanel or the cast fails, and a panel without a scheme throws from getId.
	 */
	public UiCompositePanel findParent(String id) {
		UiCompositePanel p = this;
		while(p != null) {
			if (id.equals(p.getId()))
				return p;
			p = (UiCompositePanel)p.getParent(); 
		}
		return null;
	}
	
	/**
	 * Matches this panel first, then searches nested composite panels depth-first in child order.
	 */
	private UiCompositePanel doGetPanel(String id) {
		if (id.equals(getId()))
			return this;
		for (int i = 0; i < getComponentCount(); ++i) {
			
			Component p = getComponent(i);
			
			if (p instanceof UiCompositePanel) {
				UiCompositePanel r = ((UiCompositePanel) p).doGetPanel(id);
				if (r != null)
					return r;
			}
				
		}
		return null;
	}

	public UiCompositePanel getPanel(String id) {
		UiCompositePanel p = doGetPanel(id);
		if (p != null)
			return p;
		throw new UiSchemeErrorException("Panel "+id+" not found");
	}

	/**
	 * A panel built without a scheme has no id, and asking for it throws.
	 */
	@Override
	public String getId() {
		if (scheme != null){
			return scheme.getId();
		} else
			throw new UiSchemeErrorException("Id not set for "+super.toString());
	}
	
	
	/**
	 * A null or blank constraint becomes an empty string, so MigLayout applies its defaults.
	 */
	private String getElementConstraint(XmlElement c){
		if (c.getConstraint() != null && !c.getConstraint().trim().isEmpty())
			return c.getConstraint();
		else 
			return "";
	}
	
	/**
	 * Debug is added only when UI debug is on and, if the debug.ui.id property is set, the panel
	 * id starts with it; e.g. with prefix "order", panel "orderList" gets "<layout>,debug" while
	 * panel "main" keeps its layout unchanged.
	 */
	protected String getPanelConstraint(XmlPanel panel){	
		//check if in debug mode
		String debugId = System.getProperty("debug.ui.id");
		if (!Main.isUiDebug() || debugId != null && (panel.getId() == null || !panel.getId().startsWith(debugId)))
			return panel.getLayout();
		
		if (panel.getLayout() != null && !panel.getLayout().trim().isEmpty())
			return panel.getLayout()+",debug";
		else
			return "debug";
	}

	@Override
	public void componentAdded(UiCompositePanel container) {
		
	}
	@Override
	public void componentRemoved(UiCompositePanel container) {
		
	}
	
	/**
	 * Every child is cast to JComponent; nested panels are invalidated from the bottom up, leaves
	 * directly, then this panel.
	 */
	private void validateRecursive(){
		for (int i = 0; i< getComponentCount(); ++i){
			JComponent c = (JComponent)getComponent(i);
			if (c instanceof UiCompositePanel)
				((UiCompositePanel)c).validateRecursive();
			else
				c.invalidate();
		}
		invalidate();
	}
	
	/**
	 * Invalidating the whole subtree first makes revalidate lay out every level, not only this
	 * panel.
	 */
	public void revalidateRecursive(){
		validateRecursive();
		revalidate();
		repaint();
	}
	
	/**
	 * Creates the group the first time an id is requested.
	 */
	public ButtonGroup getButtonGroup(String id) {
		if (!buttonGroups.containsKey(id)) 
			buttonGroups.put(id, new ButtonGroup());
		return buttonGroups.get(id);
	}
	
	/**
	 * The default is passed to the scheme as text; e.g. "12" gives 12, while "12.5" or "abc"
	 * throws UiSchemeErrorException naming the parameter and panel.
	 */
	protected int getIntParameter(String name, int def) {
		try {
			return Integer.parseInt(scheme.getParameter(name, Integer.toString(def)));
		} catch (NumberFormatException e) {
			throw new UiSchemeErrorException(String.format("Incorrect integer number in parameter '%s' of panel '%s'", name, scheme.getId()));
		}
	}
	
	protected double getDoubleParameter(String name, double def) {
		try {
			return Double.parseDouble(scheme.getParameter(name, Double.toString(def)));
		} catch (NumberFormatException e) {
			throw new UiSchemeErrorException(String.format("Incorrect real number in parameter '%s' of panel '%s'", name, scheme.getId()));
		}
	}
	
	/**
	 * Depth-first; invisible fields and the contents of invisible nested panels are skipped, and
	 * the first selected visible field wins.
	 */
	public UiTextField getSelectedTextField() {
		for (Component c : getComponents()) {
			if (c instanceof UiTextField) {
				if (c.isVisible() && ((UiTextField)c).isSelected())
					return (UiTextField)c;
			} else if (c.isVisible() && c instanceof UiCompositePanel) {
				UiTextField t = ((UiCompositePanel)c).getSelectedTextField(); 
				if (t != null)
					return t;
			}
		}
		return null;
	}
	
	
	/**
	 * Unlike the lookup, this clears fields inside invisible panels too.
	 */
	private void clearTextFieldSelection() {
		for (Component c : getComponents()) {
			if (c instanceof UiTextField)
				((UiTextField)c).setSelected(false);
			else if (c instanceof UiCompositePanel)
				((UiCompositePanel)c).clearTextFieldSelection();
		}		
	}
	
	/**
	 * Only this panel's subtree is cleared before the given field is selected, and the field need
	 * not belong to that subtree.
	 */
	public void setSelectedTextField(UiTextField field) {
		clearTextFieldSelection();
		field.setSelected(true);
	}
	
	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}
	
	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * Returns the vertical variant of the panel scheme when the current view is vertical,
	 * otherwise the normal one.
	 */
	public static XmlPanel createNewPanel(String panelId){
		//load the panel by id
		XmlPanel refPanel = null;
		if (UiResources.isCurrentViewVertical()) {
			refPanel = UiResources.getPanel(panelId, DisplayType.vert);
			return refPanel;
		} else {
			refPanel = UiResources.getPanel(panelId,  DisplayType.normal);
			return refPanel;
		}
	}
	
	/**
	 * Clearing propagates to direct UiComponent children, which may pass it further down, while
	 * setting dirty marks only this panel.
	 */
	@Override
	public void setUiDirty(boolean dirty) {
		uiDirty = dirty;
		if (!dirty) {
			for (int i = 0; i < getComponentCount(); ++i) {
				if(getComponent(i) instanceof UiComponent) 
					((UiComponent)getComponent(i)).setUiDirty(false);
			}
		} else
			uiDirty = dirty;
	}
	
	
	/**
	 * Dirty if this panel is dirty or any direct child is, and a child that is not a UiComponent
	 * always counts as dirty, so such a panel redraws its cache on every paint.
	 */
	@Override
	public boolean isUiDirty() {
		if (uiDirty)
			return true;
		else {
			for (int i = 0; i < getComponentCount(); ++i) {
				if(!(getComponent(i) instanceof UiComponent))
					return true;
				if (((UiComponent)getComponent(i)).isUiDirty())
					return true;
			}
			return false;
		}
	}
	
	/**
	 * The cached image is drawn only when it exists and nothing in the subtree is dirty; otherwise
	 * normal background painting runs.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (uiCache != null && !isUiDirty()) {
			g.drawImage(uiCache, 0,0, null);
		} else {
			super.paintComponent(g);
		}
	}
	
	
	/**
	 * Only cached schemes use the offscreen image. A zero size returns early because a
	 * BufferedImage cannot have a zero dimension.
	 */
	@Override
	public void paint(Graphics g) {
		if (scheme == null || !scheme.isCached()) {
			super.paint(g);
			return;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		//if ui is not dirty, no need to repaint the ui into the cache
		if (uiCache == null || isUiDirty()) {
			if (uiCache == null)
				uiCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D cacheGraphics = uiCache.createGraphics();
			try {
				// Clearing to transparent before drawing with SrcOver stops pixels from the
				// previous frame from showing through.
				cacheGraphics.setComposite(AlphaComposite.Clear);
				cacheGraphics.fillRect(0, 0, uiCache.getWidth(), uiCache.getHeight());
				cacheGraphics.setComposite(AlphaComposite.SrcOver);
				//draw normal
				super.paint(cacheGraphics);
			} finally {
				cacheGraphics.dispose();
			}
			
			// After a redraw the direct children are marked clean so the next paint can reuse the
			// image.
			for (int i = 0; i < getComponentCount(); ++i) {
				if(getComponent(i) instanceof UiComponent) 
					((UiComponent)getComponent(i)).setUiDirty(false);
			}
		}
		//draw the cache
		g.drawImage(uiCache, 0,0, null);
		// Cleared last, after the children, so the next isUiDirty() check reports clean until
		// something changes.
		uiDirty = false;
	}
	
	@Override
	public void reshape(int x, int y, int w, int h) {
		// Only a size change drops the cache so the next paint allocates an image of the new size;
		// a move keeps it.
		if (w != getWidth() || h != getHeight()) {
			uiCache = null;
			uiDirty = true;
		}
		super.reshape(x, y, w, h);
	}
	
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
	}
	
	

}
