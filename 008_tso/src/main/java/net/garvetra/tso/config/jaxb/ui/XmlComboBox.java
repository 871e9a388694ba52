/*
 * Maps comboBox elements with exactly the XmlLabel attributes: font, alignments, text, icon,
 * wrapLines, selected and scaled.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="comboBox")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlComboBox extends XmlLabel {
	
}
