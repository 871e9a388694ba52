/*
 * Binds the `scroller` element to exactly the scroll panel attributes; only the element name and
 * Java type differ.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="scroller")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlScroller extends XmlScrollPanel {
	
}
