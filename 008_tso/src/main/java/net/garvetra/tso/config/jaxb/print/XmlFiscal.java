/*
 * Maps a fiscal element to a fragment holding nested template content.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fiscal")
public class XmlFiscal extends XmlTemplateFragment {
}
