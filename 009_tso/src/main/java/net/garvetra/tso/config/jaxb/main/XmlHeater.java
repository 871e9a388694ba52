package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Food heater (microwave) section.
 */
@XmlRootElement(name = "heater")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlHeater extends XmlUrlDeviceSection {
}
