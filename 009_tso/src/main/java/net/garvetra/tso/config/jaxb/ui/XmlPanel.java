/*
 * Container element of the UI scheme that holds a mixed list of child elements. The XmlElementRefs
 * list lets JAXB create the matching subclass for each child tag it recognises.
 * setConstantsResolver pushes one resolver down the whole tree, so layout, rows, columns and every
 * child's resolved attributes work only after it is called on the root. findElement searches the
 * same tree by id. Unlike a label, border defaults to null and cached defaults to false.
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
	@XmlAttribute(name="layout", required = true)
	private String layout;
	@XmlAttribute(name="rows", required = false)
	private String rows;
	@XmlAttribute(name="columns", required = false)
	private String columns;
	@XmlAttribute(name = "noInsets")
	private boolean noInsets;		
	@XmlAttribute(name="border")
	private String border=null;
	@XmlAttribute(name="visible")
	private boolean visible=true;
	@XmlAttribute(name="enabled")
	private boolean enabled=true;
	@XmlAttribute(name="colorCode")
	private String colorCode="";
	@XmlAttribute(name="cached")
	private boolean cached;
	
	@XmlElementRefs( {
		@XmlElementRef(type = XmlPanel.class ),
		@XmlElementRef(type = XmlGridPanel.class ),
		@XmlElementRef(type = XmlCustomGridPanel.class ),
		@XmlElementRef(type = XmlGridPVPanel.class ),
		@XmlElementRef(type = XmlClonePanel.class),
		@XmlElementRef(type = XmlCarousel.class ),
		@XmlElementRef(type = XmlScrollPanel.class ),
		@XmlElementRef(type = XmlHtmlPanel.class ),
		@XmlElementRef(type = XmlScroller.class ),
		@XmlElementRef(type = XmlTabs.class ),
		@XmlElementRef(type = XmlCards.class ),
		@XmlElementRef(type = XmlObject.class ),
		@XmlElementRef(type = XmlInclude.class ),
		@XmlElementRef(type = XmlButton.class),
		@XmlElementRef(type = XmlComboBox.class),
		@XmlElementRef(type = XmlToggleButton.class),
		@XmlElementRef(type = XmlLabel.class),
		@XmlElementRef(type = XmlCheckBox.class), 
		@XmlElementRef(type = XmlTextField.class),
		@XmlElementRef(type = XmlProgressBar.class)
		})
	private List<XmlElement> elements;
	
	/**
	 * Depth-first in document order: each child's id is checked before its subtree, so the first
	 * match wins. The panel it is called on must have a non-null element list, while nested panels
	 * without children are skipped. Returns null when no element has the id.
	 */
	public XmlElement findElement(final String id) {
		for(final XmlElement e : elements) {
			if( e.getId() != null && e.getId().equals(id) )
				return e;
			if( e instanceof XmlPanel && ((XmlPanel) e).elements != null ) {
				final XmlElement r = ((XmlPanel) e).findElement(id);
				if( r != null )
					return r;
			}
		}
		return null;
	}

	public List<XmlElement> getElements() {
		return elements;
	}

	public void setElements(final List<XmlElement> elements) {
		this.elements = elements;
	}
	
	public String getLayout() {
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
	
	
	@Override
	public void  setConstantsResolver( final SchemeConstantsResolver resolver ) {
		super.setConstantsResolver(resolver);
		if( elements != null )
			for(final XmlElement e : elements)
				e.setConstantsResolver(resolver);
	}
	public String getBorder() {
		return border;
	}
	public void setBorder(final String border) {
		this.border = border;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
	@Override
	public String toString() {
		return "XmlPanel [layout=" + layout + ", getId()=" + getId() + "]";
	}
	
	public String getColorCode() {
		return colorCode;
	}
	public void setColorCode(final String colorCode) {
		this.colorCode = colorCode;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isCached() {
		return cached;
	}
}
