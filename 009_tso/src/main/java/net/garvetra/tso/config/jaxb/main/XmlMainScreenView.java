/*
 * Holds main-screen display settings that JAXB reads from and writes to XML through field access,
 * so the annotations on the fields define the mapping, not the getters and setters. Every value is
 * optional. A field keeps its initializer value when its attribute or element is absent. A bare
 * mainScreenView element therefore gives promo and layout buttons shown, a side cart width of 380,
 * and every other flag off with padding 0.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mainScreenView")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMainScreenView {

    @XmlAttribute(name = "showPromo", required = false)
    private boolean showPromo = true;

    @XmlAttribute(name = "showLayoutButtons", required = false)
    private boolean showLayoutButtons = true;

    @XmlAttribute(name = "sideCartWidth", required = false)
    private int sideCartWidth = 380;

    /**
     * The Java field is named isNewYearTheme but the XML attribute is newYearTheme, and the
     * accessors drop the prefix. Renaming the field leaves the XML unchanged as long as the
     * annotation name stays.
     */
    @XmlAttribute(name = "newYearTheme", required = false)
    private boolean isNewYearTheme = false;

    @XmlAttribute(name = "useDefaultPanelCount", required = false)
    private boolean useDefaultPanelCount = false;

    @XmlAttribute(name = "useHorizontalPanel", required = false)
    private boolean useHorizontalPanel = false;

    /**
     * Unlike the other settings, padding is a child element of mainScreenView rather than an
     * attribute, so it is written as its own tag.
     */
    @XmlElement(name = "padding", required = false)
    private int padding = 0;

    public boolean isShowPromo() {
        return showPromo;
    }

    public void setShowPromo(boolean showPromo) {
        this.showPromo = showPromo;
    }

    public boolean isShowLayoutButtons() {
        return showLayoutButtons;
    }

    public void setShowLayoutButtons(boolean showLayoutButtons) {
        this.showLayoutButtons = showLayoutButtons;
    }

    public int getSideCartWidth() {
        return sideCartWidth;
    }

    public void setSideCartWidth(int sideCartWidth) {
        this.sideCartWidth = sideCartWidth;
    }

    public boolean isUseDefaultPanelCount() {
        return useDefaultPanelCount;
    }

    public void setUseDefaultPanelCount(boolean useDefaultPanelCount) {
        this.useDefaultPanelCount = useDefaultPanelCount;
    }

    public boolean isUseHorizontalPanel() {
        return useHorizontalPanel;
    }

    public void setUseHorizontalPanel(boolean useHorizontalPanel) {
        this.useHorizontalPanel = useHorizontalPanel;
    }

    public boolean isNewYearTheme() {
        return isNewYearTheme;
    }

    public void setNewYearTheme(boolean newYearTheme) {
        isNewYearTheme = newYearTheme;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }
}
