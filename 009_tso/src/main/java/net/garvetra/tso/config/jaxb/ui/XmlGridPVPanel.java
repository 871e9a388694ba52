/*
 * Binds the "gridPVPanel" element with exactly the same attributes and behaviour as gridPanel,
 * since it adds no members.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gridPVPanel")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlGridPVPanel extends XmlGridPanel {

}
