/*
 * Maps the clonePanel root element onto the inherited XmlPanel fields and adds none of its own.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="clonePanel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlClonePanel extends XmlPanel {

}
