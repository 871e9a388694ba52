/*
 * Holds four purchase-flow flags for drink sections, all off by default. @XmlSeeAlso pulls
 * XmlCoffeMachine and XmlSoftDrinks into any JAXB context that binds this class. With NONE access,
 * only the annotated fields are mapped, each under the element name given.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({XmlCoffeMachine.class, XmlSoftDrinks.class})
@XmlAccessorType(XmlAccessType.NONE)
public class XmlDrinkExtraSettings {
    // The element names keep the is prefix (for example isOnlyOneItem), while the accessors drop
    // it.
    @XmlElement(name = "isOnlyOneItem", required = false)
    private boolean isOnlyOneItem = false;
    @XmlElement(name = "isQuickBuyProcess", required = false)
    private boolean isQuickBuyProcess = false;

    @XmlElement(name = "isMultiCart", required = false)
    private boolean isMultiCart = false;

    @XmlElement(name = "useOwnCup", required = false)
    private boolean useOwnCup = false;

    public XmlDrinkExtraSettings() {
    }

    public boolean isOnlyOneItem() {
        return isOnlyOneItem;
    }

    public void setOnlyOneItem(boolean onlyOneItem) {
        isOnlyOneItem = onlyOneItem;
    }

    public boolean isQuickBuyProcess() {
        return isQuickBuyProcess;
    }

    public void setQuickBuyProcess(boolean quickBuyProcess) {
        isQuickBuyProcess = quickBuyProcess;
    }

    public boolean isMultiCart() {
        return isMultiCart;
    }

    public void setMultiCart(boolean multiCart) {
        isMultiCart = multiCart;
    }

    public boolean isUseOwnCup() {
        return useOwnCup;
    }

    public void setUseOwnCup(boolean useOwnCup) {
        this.useOwnCup = useOwnCup;
    }

}
