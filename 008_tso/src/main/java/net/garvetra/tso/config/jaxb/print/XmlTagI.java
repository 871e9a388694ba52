/*
 * Maps an i element; its mixed text content comes from XmlTextTag.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "i")
public class XmlTagI extends XmlTextTag {
}
