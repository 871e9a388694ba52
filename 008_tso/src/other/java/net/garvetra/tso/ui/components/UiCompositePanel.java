/*
 * Builds a Swing panel from an XML panel scheme. The scheme comes from the UiTsoPanel annotation
 * on the runtime class or from the constructor argument, and its layout, column and row strings
 * feed a MigLayout. Each scheme element is turned into a component by createComponent and added
 * with its constraint. Fields marked UiPanelComponent are then filled with components found by id
 * in this panel or nested composite panels, and fields marked UiAutowire or UiModel receive
 * services and models. Nested panels are UiCompositePanels too, so id lookup, invalidation and
 * text-field selection all recurse down the panel tree.
 */
package net.garvetra.tso.ui.components;

import java.awt.Component;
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
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlGridPanel;
import net.garvetra.tso.config.jaxb.ui.XmlHtmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlInclude;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlScrollPanel;
import net.garvetra.tso.config.jaxb.ui.XmlScroller;
import net.garvetra.tso.config.jaxb.ui.XmlTabs;
import net.garvetra.tso.config.jaxb.ui.XmlTextField;
import net.garvetra.tso.config.jaxb.ui.XmlToggleButton;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;

public class UiCompositePanel extends JPanel implements UiComponent {
    /**
     * Null only when the XmlPanel constructor gets null; init then uses a null layout and creates
     * no children, and getId throws.
     */
    protected XmlPanel scheme;
    /**
     * Holds the direct children created from the scheme, keyed by their UiComponent id. An element
     * whose id repeats replaces the earlier map entry, but both components stay added to the
     * panel.
     */
    private Map<String, JComponent> components = new HashMap<String, JComponent>();
    /**
     * Arbitrary per-panel key/value store used only through setAttribute and getAttribute.
     */
    private Map<Object, Object> attributes = new HashMap<Object, Object>();

    /**
     * Set by onFocus just before a repaint, so painting can reflect the focus state.
     */
    protected boolean focused;
    /**
     * Static, so every panel shares one set of named groups; buttons asking for the same name in
     * different panels end up in the same group.
     */
    protected static Map<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();

    public UiCompositePanel() {
        UiTsoPanel tsoPanel = getClass().getAnnotation(UiTsoPanel.class);
        if (tsoPanel == null) {
            throw new UiSchemeErrorException("Panel class " + getClass() + "is not annotated");
        }

        // Loads the scheme registered under the annotation's value; construction then continues
        // exactly as with an explicit scheme.
        this.scheme = UiResources.getPanel(tsoPanel.value());
        // init runs inside the superclass constructor, before subclass field initializers. A
        // subclass field marked for injection must therefore have no initializer, even "= null",
        // or the injected value is overwritten afterwards.
        init();
    }

    public UiCompositePanel(XmlPanel scheme) {
        this.scheme = scheme;
        init();
    }

    private void init() {
        if (scheme != null) {
            setLayout(new MigLayout(getPanelConstraint(scheme), scheme.getColumns(), scheme.getRows()));
            layoutComponents();
        } else {
            // Without a scheme the panel uses absolute positioning and gets no children from
            // configuration.
            setLayout(null);
        }

        // Transparent, so the parent's background shows through.
        setOpaque(false);

        // Аннотации
        for (Class<?> clazz = getClass(); clazz != UiCompositePanel.class; clazz = clazz.getSuperclass()) {
            for (final Field field : clazz.getDeclaredFields()) {
                // Аннотация UiAutowire
                UiAutowire autowire = field.getAnnotation(UiAutowire.class);
                if (autowire != null) {
                    // Void.class is the "not set" value: a field of type X with a bare @UiAutowire
                    // is resolved by findService(X), otherwise by the annotation's class.
                    Object service = Main.findService(autowire.value() == Void.class ? field.getType() : autowire.value());

                    // A missing service is fatal rather than leaving the field null.
                    if (service == null) {
                        throw new UiSchemeErrorException(String.format("Couldn't find service of type '%s' for field %s.%s", field.getType().getName(), clazz.getSimpleName(), field.getName()));
                    }

                    try {
                        Utils.setPrivelegedValue(this, field, service);
                    } catch (IllegalArgumentException e) {
                        throw new UiSchemeErrorException("Error autowiring service into variable " + getClass().getName() + "." + field.getName(), e);
                    }
                }

                // UiModel
                final UiModel uiModel = field.getAnnotation(UiModel.class);
                if (uiModel != null) {
                    // An empty annotation value means lookup by the field's type; any other value
                    // is used as the model's name.
                    final net.garvetra.tso.ui.model.UiModel model = uiModel.value().isEmpty() ? Models.findModel(field.getType()) : Models.findModel(uiModel.value());

                    try {
                        // The reflective write runs inside doPrivileged, so setAccessible is
                        // checked against this class's permissions when a security manager is
                        // present.
                        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                            @Override
                            public Void run() throws Exception {
                                if (!Modifier.isPublic(field.getModifiers())) {
                                    field.setAccessible(true);
                                }

                                field.set(UiCompositePanel.this, model);

                                return null;
                            }
                        });
                    } catch (PrivilegedActionException e) {
                        // Any failure of setAccessible or set surfaces here wrapped in the cause.
                        throw new UiSchemeErrorException("Error autowiring model into variable " + getClass().getName() + "." + field.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * @return схема панели
     */
    public XmlPanel getScheme() {
        return scheme;
    }

    /**
     * Добавляет компонент в панель, с указанием ограничений.
     * Используется для расширения компоновки, не создавать компоненты напрямую!
     *
     * @param element описание элемента в конфигурации
     */
    protected void addUiComponent(JComponent component, XmlElement element) {
        // The component must implement UiComponent, otherwise the cast throws ClassCastException
        // before anything is added.
        components.put(((UiComponent) component).getId(), component);
        // A missing or blank constraint becomes "", which MigLayout treats as default placement.
        add(component, getElementConstraint(element));
        ((UiComponent) component).componentAdded(this);
    }

    /**
     * Удаляет все компоненты с панели, уведомляя их об удалении
     */
    protected void removeUiComponents() {
        // Only components registered through addUiComponent are notified; components added by
        // other means are removed by removeAll without a callback.
        for (JComponent component : components.values()) {
            ((UiComponent) component).componentRemoved(this);
        }
        // The map is cleared as well, so later id lookups no longer find the removed components.
        components.clear();
        removeAll();
    }

    @Override
    public void onFocus(boolean focused) {
        this.focused = focused;
        this.repaint();
    }

    /**
     * Создание компоненты из описания конфигурации.
     *
     * @param element описание компоненты в конфигурации
     * @return объект отображения в панели
     */
    protected JComponent createComponent(XmlElement element) {
        // The first matching instanceof branch wins. An element that is an instance of several of
        // these types is built by the earliest branch, and generic XmlPanel comes after the
        // specific panel kinds.
        if (element instanceof XmlTextField) {
            return new UiTextField((XmlTextField) element);
        } else if (element instanceof XmlComboBox) {
            return new UiComboBox((XmlComboBox) element);
        } else if (element instanceof XmlLabel) {
            // A class name in the scheme selects a UiLabel subclass, created reflectively.
            String className = ((XmlElement) element).getClassName();
            if (className == null) {
                return new UiLabel((XmlLabel) element);
            } else {
                try {
                    Class<UiLabel> clazz = (Class<UiLabel>) Class.forName(className);
                    // getConstructor finds only a public constructor taking exactly XmlLabel; any
                    // reflective failure becomes UiSchemeErrorException.
                    return clazz.getConstructor(XmlLabel.class).newInstance(element);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                    throw new UiSchemeErrorException("Error creating panel " + className + " class instance", e);
                }
            }
        } else if (element instanceof XmlCheckBox) {
            return new UiCheckBox((XmlCheckBox) element);
        } else if (element instanceof XmlToggleButton) {
            return new UiToggleButton((XmlToggleButton) element);
        } else if (element instanceof XmlButton) {
            return new UiButton((XmlButton) element);
        } else if (element instanceof XmlGridPanel) {
            return new UiScrollGridPanel((XmlGridPanel) element);
        } else if (element instanceof XmlClonePanel) {
            return new UiClonePanel((XmlClonePanel) element);
        } else if (element instanceof XmlCarousel) {
            return new UiCarouselPanel((XmlCarousel) element);
        } else if (element instanceof XmlHtmlPanel) {
            return new UiHtmlPanel((XmlHtmlPanel) element);
        } else if (element instanceof XmlScroller) {
            return new UiVScroller((XmlScroller) element);
        } else if (element instanceof XmlScrollPanel) {
            return new UiVScrollPanel((XmlScrollPanel) element);
        } else if (element instanceof XmlTabs) {
            return new UiTabPanel((XmlTabs) element);
        } else if (element instanceof XmlCards) {
            return new UiCardPanel((XmlCards) element);
        } else if (element instanceof XmlPanel) {
            String className = ((XmlPanel) element).getClassName();
            UiCompositePanel panel;
            if (className == null) {
                // Without a class name, the default panel type TsoPanel is used.
                panel = new TsoPanel((XmlPanel) element);
            } else {
                try {
                    Class<UiCompositePanel> clazz = (Class<UiCompositePanel>) Class.forName(className);
                    // The named class must have a public constructor taking XmlPanel.
                    panel = clazz.getConstructor(XmlPanel.class).newInstance(element);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                    throw new UiSchemeErrorException("Error creating panel " + className + " class instance", e);
                }
            }
            return panel;
        } else if (element instanceof XmlInclude) {
            // The referenced scheme is looked up by refId, and each include builds a fresh
            // TsoPanel, so one scheme can appear several times as separate instances.
            return new TsoPanel(UiResources.getPanel(((XmlInclude) element).getRefId()));
        } else {
            throw new UiSchemeErrorException("Unknown element type: " + element.getClass().getName());
        }
    }

    /**
     * Перестраивает все компоненты панели на основании конфигурации.
     * Панель сначала полностью очищается. В дочерних панелях выполняется
     * рекурсивный вызов.
     *
     * @throws UiSchemeErrorException при ошибке в схеме или при связывании полей
     */
    protected void layoutComponents() throws UiSchemeErrorException {
        // Unlike removeUiComponents, this neither notifies the children nor clears the id map.
        removeAll();

        // A null element list gives an empty panel, but field wiring below still runs, so
        // mandatory components then fail.
        if (scheme.getElements() != null) {

            for (XmlElement element : scheme.getElements()) {
                // Nested panels lay out their own children in their constructors, so the whole
                // subtree exists before the field wiring below searches it.
                JComponent component = createComponent(element);

                addUiComponent(component, element);
            }
        }

        // Аннотация UiPanelComponent
        for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (final Field field : clazz.getDeclaredFields()) {
				UiPanelComponent annotation = field.getAnnotation(UiPanelComponent.class);
				
				if(annotation == null) {
					continue;
				}

				// Searches this panel first, then nested composite panels depth-first.
				final JComponent targetComponent = doGetById(annotation.id());
				// A missing optional component leaves the field set to null.
				if (targetComponent == null && annotation.mandatory()) {
					throw new UiSchemeErrorException("Component " + annotation.id() + " not found, can't autowire field " + field.getName() + " in class " + clazz.getName());
				}
				// Checked before the reflective write, giving a clear error instead of an
				// IllegalArgumentException from Field.set.
				if (targetComponent != null && ! field.getType().isAssignableFrom(targetComponent.getClass())) {
					throw new UiSchemeErrorException(String.format("Component '%s' of type '%s' cannot cast to the  field '%s.%s' of type '%s'", annotation.id(), targetComponent.getClass().getName(), clazz.getName(), field.getName(), field.getType().getName()));
				}

				// The privileged action returns the exception instead of throwing it, so it can be
				// rethrown outside as UiSchemeErrorException.
				Exception e = AccessController.doPrivileged(new PrivilegedAction<Exception>() {
					@Override
					public Exception run() {
						try {
							if (!Modifier.isPublic(field.getModifiers())) {
								field.setAccessible(true);
							}

							field.set(UiCompositePanel.this, targetComponent);
						} catch (Exception e) {
							return e;
						}

						return null;
					}
				});
				if(e != null) {
					throw new UiSchemeErrorException("Error initializing variable " + getClass().getName() + "." + field.getName(), e);
				}
			}
        }
    }

    /**
     * The first match wins: the own id map, then each composite child in component order,
     * recursively. Components inside non-composite containers are not searched.
     */
    private JComponent doGetById(String id) {
        // Поиск в текущей
        JComponent found = components.get(id);
        if (found != null) {
            return found;
        }

        // Поиск в дочерних
        for (int i = 0; i < getComponentCount(); i++) {
            Component child = getComponent(i);

            if (child instanceof UiCompositePanel) {
                found = ((UiCompositePanel) child).doGetById(id);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Метод ищет компонент по идентификатору. Для поиска рекурсивно
     * обходится все дерево панелей.
     *
     * @param id идентификатор
     * @return компонент UI
     * @throws UiSchemeErrorException если компонент не найден
     */
    public JComponent getById(String id) throws UiSchemeErrorException {
        // Throws instead of returning null, for callers that require the component.
        JComponent found = doGetById(id);
        if (found != null) {
            return found;
        } else {
            throw new UiSchemeErrorException("Component " + id + " not found");
        }
    }

    public UiCompositePanel findParent(String id) {
        // Walks up from this panel while the parent is a UiCompositePanel. It returns the nearest
        // match, including this panel itself; a null id throws NullPointerException.
        for(UiCompositePanel panel = this; panel != null;
                panel = panel.getParent() instanceof UiCompositePanel ? (UiCompositePanel)panel.getParent() : null) {
           if(id.equals(panel.getId())) {
               return panel;
           }
        }

        return null;
    }
    
    /**
     * Compares panel ids, not component ids, checking this panel before its composite children
     * depth-first. getId throws if it reaches a panel built without a scheme.
     */
    private UiCompositePanel doGetPanel(String id) {
    	// Поиск в текущей
    	if(id.equals(getId())) {
    		return this;
    	}

        // Поиск в дочерних
        for (int i = 0; i < getComponentCount(); i++) {
            Component child = getComponent(i);

            if (child instanceof UiCompositePanel) {
            	UiCompositePanel found = ((UiCompositePanel) child).doGetPanel(id);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }
    
    public UiCompositePanel getPanel(String id) {
    	UiCompositePanel found = doGetPanel(id);
        if (found != null) {
            return found;
        } else {
            throw new UiSchemeErrorException("Panel " + id + " not found");
        }    	
    }


    /**
     * Panels created without a scheme have no id; this throws rather than returning null.
     */
    public String getId() {
        if (scheme != null) {
            return scheme.getId();
        } else {
            throw new UiSchemeErrorException("Id not set for " + super.toString());
        }
    }

    private String getElementConstraint(XmlElement element) {
        // Blank constraints are normalised: "  " yields "".
        if (element.getConstraint() != null && !element.getConstraint().trim().isEmpty()) {
            return element.getConstraint();
        } else {
            return "";
        }
    }

    /**
     * Формирует строку ограничений для панели.
     * Если установлен параметр отладки, то добавляются дополнительные ограничения.
     */
    protected String getPanelConstraint(XmlPanel panel) {
        // With UI debug on and no debug.ui.id property, every panel gets MigLayout debug. With
        // debug.ui.id set to "main", only ids starting with it, such as "main" or "mainMenu", get
        // it; layout "fill" then becomes "fill,debug".
        String debugId = System.getProperty("debug.ui.id");
        if (Main.isUiDebug() && (debugId == null || (panel.getId() != null && panel.getId().startsWith(debugId)))) {
            if (panel.getLayout() != null && !panel.getLayout().trim().isEmpty()) {
                return panel.getLayout() + ",debug";
            } else {
                return "debug";
            }
        } else {
            // May return null when the scheme has no layout.
            return panel.getLayout();
        }
    }

    /**
     * Событие вызывается при добавлении компаненты в панель.
     */
    public void componentAdded(UiCompositePanel uiCompositePanel) {
    }

    /**
     * Событие вызывается при удалении компаненты с панели.
     */
    public void componentRemoved(UiCompositePanel container) {
    }

    /**
     * Every child is cast to JComponent, so a plain AWT child would throw ClassCastException.
     * Nested panels invalidate their children before themselves, bottom-up.
     */
    private void validateRecursive() {
        for (int i = 0; i < getComponentCount(); i++) {
            JComponent child = (JComponent) getComponent(i);

            if (child instanceof UiCompositePanel) {
                ((UiCompositePanel) child).validateRecursive();
            } else {
                child.invalidate();
            }
        }
        invalidate();
    }

    /**
     * Invalidates the whole subtree first, so the following revalidate lays out every level
     * instead of only the invalid ones.
     */
    public void revalidateRecursive() {
        validateRecursive();
        revalidate();
        repaint();
    }

    /**
     * Получение группы кнопок с именем name
     *
     * @param name наименование группы
     * @return группа
     */
    public ButtonGroup getButtonGroup(String name) {
        // Creates groups lazily on first request for a name.
        if (!buttonGroups.containsKey(name)) {
            buttonGroups.put(name, new ButtonGroup());
        }
        return buttonGroups.get(name);
    }

    protected int getIntParameter(String name, int def) {
        try {
            // The default goes in as its string form and is parsed like any value, so
            // getIntParameter("rows", 3) yields 3 when the scheme returns "3". A value such as
            // "abc" raises a scheme error naming the parameter and panel.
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
    
    public UiTextField getSelectedTextField() {
    	// Depth-first over visible children only, so a hidden panel hides its fields too; the
    	// first selected visible field wins.
    	for(Component child : getComponents()) {
     		if(child instanceof UiTextField) {
   				if(child.isVisible() && ((UiTextField)child).isSelected()) {
					return ((UiTextField)child);
				}
    		} else if(child.isVisible() && child instanceof UiCompositePanel) {
    			UiTextField textField = ((UiCompositePanel)child).getSelectedTextField();
    			if(textField != null) {
    				return textField;
    			}
    		}
    	}
    	
    	return null;
    }
    
    private void clearTextFieldSelection() {
    	// Clears the whole subtree, hidden panels included.
    	for(Component child : getComponents()) {
    		if(child instanceof UiTextField) {
    			((UiTextField)child).setSelected(false);
    		} else if(child instanceof UiCompositePanel) {
    			((UiCompositePanel)child).clearTextFieldSelection();
    		}
    	}
    }
    
    public void setSelectedTextField(UiTextField field) {
    	// Clearing first keeps at most one selected field in this subtree. The given field need
    	// not be inside it, and a null field throws after the clearing.
    	clearTextFieldSelection();
    	field.setSelected(true);
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }
}
