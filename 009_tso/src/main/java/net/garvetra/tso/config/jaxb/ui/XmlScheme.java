/*
 * Holds a UI scheme read from XML by JAXB: its constants, panels, fonts and models. After
 * unmarshalling, fonts and panels are indexed by id and given this scheme as their constants
 * resolver. Constants are indexed only when a retainConstants overload is called later, which
 * picks the entries for one run mode or one orientation. Font and panel lookups either throw or
 * return null when an id is absent, while constant lookups fall back through a chain of parent
 * schemes before failing.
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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;

@XmlRootElement(name = "scheme")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlScheme implements SchemeConstantsResolver {

    /**
     * Matches a placeholder such as {colors.main} and captures the name inside the braces (word
     * characters and dots) as group 1; a name containing a hyphen or a space does not match and
     * stays as literal text.
     */
    public static final Pattern CONST_PATTERN = Pattern.compile("\\{([\\w\\.]+)\\}");

    @XmlElementWrapper(name = "constants")
    @XmlElement(name = "constant")
    private List<XmlConstant> constants;

    /**
     * JAXB binds each panel element to one of the listed subclasses by its root element name, so a
     * new panel type must be listed here to be read.
     */
    @XmlElementWrapper(name = "panels")
    @XmlElementRefs({
            @XmlElementRef(type = XmlPanel.class),
            @XmlElementRef(type = XmlGridPanel.class),
            @XmlElementRef(type = XmlGridPVPanel.class),
            @XmlElementRef(type = XmlClonePanel.class),
            @XmlElementRef(type = XmlCarousel.class),
            @XmlElementRef(type = XmlScrollPanel.class),
            @XmlElementRef(type = XmlTabs.class),
            @XmlElementRef(type = XmlPopupPanel.class)
    })
    private List<XmlPanel> panels;

    @XmlElementWrapper(name = "fonts")
    @XmlElement(name = "font")
    private List<XmlFont> fonts;

    @XmlElementWrapper(name = "models")
    @XmlElement(name = "model")
    private List<XmlUiModel> models;

    /**
     * The three maps below are not read from the XML; they are id indexes built after loading, and
     * when ids repeat the later entry wins.
     */
    @XmlTransient
    private Map<String, XmlFont> fontsMap = new HashMap<>();

    @XmlTransient
    private Map<String, XmlPanel> panelsMap = new HashMap<>();

    @XmlTransient
    private Map<String, String> constantsMap = new HashMap<>();

    /**
     * The next scheme that getConstant asks when an id is missing here; null ends the chain.
     */
    @XmlTransient
    private XmlScheme parentScheme;

    /**
     * Returns the same list as getPanels, or null when the XML had no panels element.
     */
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
     * JAXB calls this after the element is read; it indexes fonts and panels by id and points each
     * at this scheme so their values can expand placeholders, but it does not index constants.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) throws UiSchemeErrorException {
        if (fonts != null) {
            for (XmlFont f : fonts) {
                fontsMap.put(f.getId(), f);
                f.setConstantsResolver(this);
            }
        }
        if (panels != null) {
            for (XmlPanel p : panels) {
                panelsMap.put(p.getId(), p);
                p.setConstantsResolver(this);
            }
        }
    }

    /**
     * Copies into the lookup map only the constants whose mode matches; coffeemachine and vending
     * share the kiosk constants. Each call adds to the map without clearing it, so both overloads
     * can be combined.
     */
    public void retainConstants(XmlRunMode mode) {
        if (mode == XmlRunMode.coffeemachine || mode == XmlRunMode.vending) mode = XmlRunMode.kiosk;
        if (constants != null) {
            for (XmlConstant c : constants) {
                if (c.getMode() == mode) {
                    constantsMap.put(c.getId(), c.getValue());
                }
            }
        }
    }

    /**
     * Works like the mode overload but filters on orientation; a constant with the same id from an
     * earlier call is overwritten.
     */
    public void retainConstants(boolean isViewVertical) {
        if (constants != null) {
            for (XmlConstant c : constants) {
                if (c.isViewVertical() == isViewVertical) {
                    constantsMap.put(c.getId(), c.getValue());
                }
            }
        }
    }

    /**
     * Throws when the id is missing; findFont is the variant that returns null instead.
     */
    public XmlFont getFont(String id) throws UiSchemeErrorException {
        XmlFont f = fontsMap.get(id);
        if (f == null) {
            throw new UiSchemeErrorException("Font " + id + " not found in UI scheme");
        }
        return f;
    }

    public XmlFont findFont(String id) {
        return fontsMap.get(id);
    }

    public XmlPanel getPanel(String id) throws UiSchemeErrorException {
        XmlPanel p = panelsMap.get(id);
        if (p == null) {
            throw new UiSchemeErrorException("Page " + id + " not found in UI scheme");
        }
        return p;
    }

    /**
     * Looks in this scheme first, then walks parentScheme recursively, and only the last scheme in
     * the chain throws. Until retainConstants has been called, this scheme's map is empty, so
     * every lookup goes to the parent.
     */
    public String getConstant(String id) throws UiSchemeErrorException {
        String v = constantsMap.get(id);
        if (v == null) {
            if (parentScheme == null) throw new UiSchemeErrorException("Constant " + id + " not found in UI scheme");
            return parentScheme.getConstant(id);
        } else return v;
    }

    public XmlPanel findPanel(String id) {
        return panelsMap.get(id);
    }

    public List<XmlPanel> getPanels() {
        return panels;
    }

    @Override
    public String applyConstants(String value) throws UiSchemeErrorException {
        if (value == null) return null;
        StringBuffer result = new StringBuffer();
        Matcher m = CONST_PATTERN.matcher(value);
        while (m.find()) {
            // The constant is passed as a replacement string, so Matcher reads any '$' or '\' in
            // it as a group reference or an escape.
            m.appendReplacement(result, UiResources.getCurrentScheme().getConstant(m.group(1)));
        }
        // Copies the text after the last placeholder, or the whole input when nothing matched.
        m.appendTail(result);
        return result.toString();
    }

    public void setParentScheme(XmlScheme parentScheme) {
        this.parentScheme = parentScheme;
    }
}
