package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cup dispenser section bound to the <cups> element.
 */
@XmlRootElement(name = "cups")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCupsDispenser extends XmlUrlDeviceSection {
}
