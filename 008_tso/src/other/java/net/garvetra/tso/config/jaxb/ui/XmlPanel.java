/*
 * JAXB binding for a `panel` element and base of the container types. It holds layout attributes
 * and a list of child elements of mixed type. Layout, rows and columns are returned after constant
 * substitution. For that to work, a resolver must have been pushed down the tree through
 * `setConstantsResolver`, which reaches every nested element. `findElement` searches the same
 * tree.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="panel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPanel extends XmlElement {
	
	@XmlAttribute(name="layout", required=true)
	private String layout;
	
	@XmlAttribute(name="rows", required=false)
	private String rows;
	
	@XmlAttribute(name="columns", required=false)
	private String columns;

	@XmlAttribute(name="noInsets")
	private boolean noInsets;
	
	/**
	 * Each child is unmarshalled into the subclass whose root element name matches its tag,
	 * keeping document order in one list; a tag not listed here is not bound into this list.
	 */
	@XmlElementRefs ({ 
		@XmlElementRef (type=XmlPanel.class), 
		@XmlElementRef (type=XmlGridPanel.class),
		@XmlElementRef (type=XmlClonePanel.class),
		@XmlElementRef (type=XmlCarousel.class),
		@XmlElementRef (type=XmlScrollPanel.class),
		@XmlElementRef (type=XmlHtmlPanel.class),
		@XmlElementRef (type=XmlScroller.class),
		@XmlElementRef (type=XmlTabs.class),
		@XmlElementRef (type=XmlCards.class),
		@XmlElementRef (type=XmlObject.class),
		@XmlElementRef (type=XmlInclude.class),
		@XmlElementRef (type=XmlButton.class),
		@XmlElementRef (type=XmlComboBox.class),
		@XmlElementRef (type=XmlToggleButton.class),
		@XmlElementRef (type=XmlLabel.class),
		@XmlElementRef (type=XmlCheckBox.class),
		@XmlElementRef (type=XmlTextField.class)
	})
	private List<XmlElement> elements;
	
	/**
	 * Depth-first search in document order. Each element is tested before its own children are
	 * searched, so the first match wins. Duplicate ids resolve to the earliest one. A null id
	 * never matches, because elements with a null id are skipped and `equals(null)` is false.
	 */
	public XmlElement findElement (String id) {
		if (elements == null)
			return null;
		for (XmlElement e : elements) {
			if (e.getId() != null && e.getId().equals(id))
				return e;
			if (e instanceof XmlPanel) {
				XmlElement r = ((XmlPanel)e).findElement(id);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	public List<XmlElement> getElements() {
		return elements;
	}
	
	public void setElements(List<XmlElement> elements) {
		this.elements = elements;
	}

	public String getLayout() {
		// Substitution runs on every call, so the result reflects the constants current at that
		// moment.
		return constantsResolver.applyConstants(layout);
	}

	public String getRows() {
		return constantsResolver.applyConstants(rows);
	}

	public String getColumns() {
		return constantsResolver.applyConstants(columns);
	}

	public boolean isNoInsets() {
		return noInsets;
	}

	/**
	 * Recursion through nested panels gives the whole subtree the same resolver. Child elements
	 * created after this call do not receive it.
	 */
	@Override
	public void setConstantsResolver (SchemeConstantsResolver r) {
		super.setConstantsResolver(r);
		if (elements != null) {
			for (XmlElement e : elements)
				e.setConstantsResolver(r);
		}
	}
	
}
