package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The <kkmServer> section; its settings are kept on the printer (share, cloud key).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlKkmServer {
}
