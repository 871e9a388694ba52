/*
 * Root of a UI scheme document. JAXB fills the constants, panels, fonts and models lists. Its
 * `afterUnmarshal` callback then indexes top-level fonts and panels by id and makes this scheme
 * their constant resolver. `retainConstants` must run before any lookup, since it fills the
 * constant map for one run mode. Unresolved constants fall back through `parentScheme`. `get*`
 * lookups throw when an id is missing, while `find*` lookups return null.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;

@XmlRootElement(name="scheme")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlScheme implements SchemeConstantsResolver { 
	
	/**
	 * Matches `{name}` where the name is word characters and dots; for example, "{colors.bg}"
	 * captures "colors.bg".
	 */
	public final static Pattern CONST_PATTERN = Pattern.compile("\\{([\\w\\.]+)\\}");
	
	@XmlElementWrapper(name="constants")
	@javax.xml.bind.annotation.XmlElement(name="constant")
	private List<XmlConstant> constants;

	@XmlElementWrapper(name="panels")
	@XmlElementRefs ({ 
		@XmlElementRef (type=XmlPanel.class),
		@XmlElementRef (type=XmlGridPanel.class),
		@XmlElementRef (type=XmlClonePanel.class),
		@XmlElementRef (type=XmlCarousel.class),
		@XmlElementRef (type=XmlScrollPanel.class),
		@XmlElementRef (type=XmlTabs.class),
		@XmlElementRef (type=XmlPopupPanel.class)
	})
	private List<XmlPanel> panels;

	@XmlElementWrapper(name="fonts")
	@javax.xml.bind.annotation.XmlElement(name="font")
	private List<XmlFont> fonts;
	
	@XmlElementWrapper(name="models")
	@javax.xml.bind.annotation.XmlElement(name="model")	
	private List<XmlUiModel> models;
	
	/**
	 * The maps are filled after unmarshalling, not from XML.
	 */
	@XmlTransient
	private Map<String, XmlFont> fontsMap = new HashMap<String, XmlFont>();
	@XmlTransient
	private Map<String, XmlPanel> panelsMap = new HashMap<String, XmlPanel>();
	
	@XmlTransient
	private Map<String, String> constantsMap = new HashMap<String, String>();
	
	@XmlTransient
	private XmlScheme parentScheme;
	
	
	public List<XmlPanel> getPages() {
		return panels;
	}

	public void setPages(List<XmlPanel> pages) {
		this.panels = pages;
	}
	
	public List<XmlFont> getFonts() {
		return fonts;
	}

	public void setFonts(List<XmlFont> fonts) {
		this.fonts = fonts;
	}

	public List<XmlUiModel> getModels() {
		return models;
	}

	public void setModels(List<XmlUiModel> models) {
		this.models = models;
	}

	/**
	 * Called by JAXB once the tree is built. A repeated id overwrites the earlier entry in the
	 * map. Only top-level panels are indexed here; nested ones receive the resolver through
	 * `XmlPanel.setConstantsResolver`.
	 */
	public void afterUnmarshal(Unmarshaller u, Object parent) throws UiSchemeErrorException {
		if (fonts != null)
			for (XmlFont f : fonts) {
				fontsMap.put(f.getId(), f);
				f.setConstantsResolver(this);
			}
		if (panels != null)
			for (XmlPanel p : panels) {
				panelsMap.put(p.getId(), p);
				p.setConstantsResolver(this);
			}
	}
	
	/**
	 * Keeps only constants whose mode equals `mode`. With a duplicate id, the last one wins. The
	 * map is never cleared, so calling again with another mode adds to the existing entries.
	 */
	public void retainConstants (XmlRunMode mode) {
		if (constants == null)
			return;
		for (XmlConstant c : constants) {
			if (c.getMode() == mode)
				constantsMap.put(c.getId(), c.getValue());
		}
	}
	
	public XmlFont getFont (String id) throws UiSchemeErrorException {
		XmlFont f = fontsMap.get(id);
		if (f == null)
			throw new UiSchemeErrorException ("Font "+id+" not found in UI scheme");
		return f;
	}
	
	public XmlFont findFont (String id) {
		return fontsMap.get(id);
	}
	
	public XmlPanel getPanel (String id) throws UiSchemeErrorException {
		XmlPanel p = panelsMap.get(id);
		if (p == null)
			throw new UiSchemeErrorException("Page "+id+" not found in UI scheme");
		return p;
	}

	/**
	 * A miss climbs the parent chain and throws only when the root scheme also lacks the id.
	 */
	public String getConstant (String id) throws UiSchemeErrorException {
		String v = constantsMap.get(id);
		if (v == null) 
			if (parentScheme == null)
				throw new UiSchemeErrorException("Constant "+id+" not found in UI scheme");
			else
				return parentScheme.getConstant(id);
		return v;
	}

	public XmlPanel findPanel (String id) {
		return panelsMap.get(id);
	}

	public List<XmlPanel> getPanels() {
		return panels;
	}

	/**
	 * Lookups go through `UiResources.getCurrentScheme()`, not through this instance. With
	 * constant w = 10, "{w}px" becomes "10px". `quoteReplacement` keeps `$` and `\` in values
	 * literal. Braces around other characters are left as they are, and an unknown name throws.
	 */
	@Override
	public String applyConstants (String value) throws UiSchemeErrorException {
		if (value == null)
			return null;
		StringBuffer result = new StringBuffer();
		Matcher m = CONST_PATTERN.matcher(value);
		while (m.find())
		    m.appendReplacement(result, Matcher.quoteReplacement(UiResources.getCurrentScheme().getConstant(m.group(1))));
		m.appendTail(result);
		return result.toString();
	}

	public void setParentScheme(XmlScheme parentScheme) {
		this.parentScheme = parentScheme;
	}

}
