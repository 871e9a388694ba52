/*
 * Abstract JAXB base for UI elements. It carries the common attributes (id, background, layout
 * constraint, behaviour class, model class, tab group and width) and the nested "param" children.
 * After unmarshalling, the params are copied into a key–value map that getParameter reads. The
 * layout constraint is read through a SchemeConstantsResolver, so setConstantsResolver must be
 * called before getConstraint or toString is used.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(value = XmlAccessType.FIELD)
public abstract class XmlElement
{
    /**
     * Идентификатор элемента.
     */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * Используемый фон.
     */
    @XmlAttribute
    private String background;

    /**
     * Правила размещения окна на дисплее
     */
    @XmlAttribute
    private String constraint;
    
    /**
     * Имя класса, в котором находится поведение компонента.
     */
    @XmlAttribute(name = "class", required = false)
    private String className;
    
    /**
     * Класс модели компонента.
     */
    @XmlAttribute(name = "model", required = false)
    private String model;
    
    /**
     * Параметры вызываемых классов
     */
    @XmlElements({ @javax.xml.bind.annotation.XmlElement(name = "param") })
    private List<XmlElementParameter> parameters;

    @XmlAttribute(name = "tab")
    private String tabGroup;
    
    /**
     * Ширина во вкладках
     */
    @XmlAttribute(name = "tabWidth")
    private int tabWidth = 1;
    
    /**
     * Filled only by afterUnmarshal, so later calls to setParameters do not change what
     * getParameter returns.
     */
    @XmlTransient
    private Map<String, String> paramsMap = new HashMap<String, String>();
    
    @XmlTransient
    protected SchemeConstantsResolver constantsResolver;

    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if(parameters !=  null) {
            // With duplicate keys, the later param overwrites the earlier one. When there are no
            // params, the map stays empty and every lookup returns null.
            for (final XmlElementParameter parameter : parameters) {
                paramsMap.put(parameter.getKey(), parameter.getValue());
            }
        }
    }
    
    /**
     * Дает доступ к параметрам класса.
     * @param id Идентификатор параметра
     * @return String Данные параметра
     */
    public String getParameter(String id) {
        return paramsMap.get(id);
    }
    
    /**
     * Дает доступ к параметрам класса. Можно так же получить параметр по умолчанию, если нет данных.
     * @return String Данные параметра
     */
    public String getParameter(String id, String def) {
        // Uses containsKey rather than a null check, so a key that is present but mapped to null
        // returns null, not def.
        return paramsMap.containsKey(id) ? paramsMap.get(id) : def;
    }
    

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getBackground()
    {
        return this.background;
    }

    public void setBackground(String background)
    {
        this.background = background;
    }

    public String getConstraint()
    {
        // Each call substitutes scheme constants into the raw constraint, so overridden constants
        // take effect without re-reading the XML. It throws NullPointerException if no resolver
        // has been set.
        return constantsResolver.applyConstants(this.constraint);
    }

    public List<XmlElementParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<XmlElementParameter> parameters) {
        this.parameters = parameters;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getModel() {
        return model;
    }

    public void setModelClassName(String model) {
    	this.model = model;
    }
    
    /**
     * Устанавливает резолвер констант.
     */
    public void setConstantsResolver(SchemeConstantsResolver constantsResolver) {
        this.constantsResolver = constantsResolver;
    }

    public String getTabGroup()
    {
        return tabGroup;
    }

    public void setTabGroup(String tabGroup)
    {
        this.tabGroup = tabGroup;
    }

    public int getTabWidth()
    {
        return tabWidth;
    }

    @Override
    public String toString() {
        // Goes through getConstraint, so it also needs the resolver to be set.
        return "XmlElement [id=" + id + ", constraint=" + getConstraint() + ", className=" + className + ", model=" + model + "]";
    }
    
    /**
     * Изменяет правила размещения окна на дисплее
     * @param constraint Правила размещения
     */
    public void setConstraint(String constraint)
    {
        this.constraint = constraint;
    }
}
