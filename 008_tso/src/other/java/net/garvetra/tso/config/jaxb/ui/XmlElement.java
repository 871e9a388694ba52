/*
 * Holds the attributes shared by the label, object and button mappings. JAXB fills the fields
 * directly and then calls afterUnmarshal, which copies the param children into the map that
 * getParameter reads. Some getters pass raw text through a SchemeConstantsResolver. Unmarshalling
 * does not set that resolver, so setConstantsResolver must be called before those getters run.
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

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlElement {
	
	@XmlAttribute(name="id")
	private String id;
	
	@XmlAttribute
	private String background;
	
	@XmlAttribute
	private String constraint;
	
	@XmlAttribute(name="class", required=false)
	private String className;
	
	@XmlAttribute(name="model", required=false)
	private String model;
	
	/**
	 * Each param child becomes one XmlElementParameter; the list may be null when no param element
	 * is present, and afterUnmarshal checks for that.
	 */
	@XmlElements(
			@javax.xml.bind.annotation.XmlElement(name="param")
	)
	private List<XmlElementParameter> parameters;
	
	@XmlAttribute(name="tab")
	private String tabGroup;
	
	@XmlAttribute(name="tabWidth")
	private int tabWidth=1;
	
	/**
	 * Only afterUnmarshal fills this map, so calling setParameters later does not change what
	 * getParameter returns.
	 */
	@XmlTransient
	private Map<String, String> paramsMap=new HashMap<String, String>();
	
	@XmlTransient
	protected SchemeConstantsResolver constantsResolver;

	/**
	 * JAXB calls this after the element and its children are read. If two params share a key, the
	 * later one overwrites the earlier in the map.
	 */
	@SuppressWarnings("unused")
	public void afterUnmarshal(Unmarshaller u, Object parent) {
		if (parameters!=null){
			for (XmlElementParameter p : parameters) {
				paramsMap.put(p.getKey(), p.getValue());
			}
		}
	}
	
	public String getParameter(String id){
		return paramsMap.get(id);
	}
	
	/**
	 * Uses containsKey rather than a null check, so a key that is present with a null value
	 * returns null, not def.
	 */
	public String getParameter(String id, String def){
		return paramsMap.containsKey(id) ? paramsMap.get(id) : def;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the background
	 */
	public String getBackground() {
		return background;
	}
	/**
	 * @param background the background to set
	 */
	public void setBackground(String background) {
		this.background = background;
	}

	/**
	 * @return the constraint
	 */
	public String getConstraint() {
		// Throws NullPointerException unless setConstantsResolver was called first. The resolver
		// may rewrite the text or throw UiSchemeErrorException.
		return constantsResolver.applyConstants(constraint);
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

	/**
	 * Sets the same model field that getModel returns.
	 */
	public void setModelClassName(String model) {
		this.model = model;
	}

	public void setConstantsResolver(SchemeConstantsResolver constantsResolver) {
		this.constantsResolver = constantsResolver;
	}

	public String getTabGroup() {
		return tabGroup;
	}

	public void setTabGroup(String tabGroup) {
		this.tabGroup = tabGroup;
	}

	public int getTabWidth() {
		return tabWidth;
	}
}
