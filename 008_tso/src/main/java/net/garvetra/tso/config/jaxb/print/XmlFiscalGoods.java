/*
 * Maps a goods element as a marker that carries no bound data.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "goods")
public class XmlFiscalGoods {
}
