/*
 * JAXB root element "A" read back as a reply. Its child elements url, sign and ver fill the
 * private fields, which are exposed only through getters; only the implicit default constructor
 * exists.
 */
package net.garvetra.tso.core.server.egais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "A")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlEgaisChequeResponse {

    public String getUrl() {
        return url;
    }

    public String getSignature() {
        return signature;
    }

    public int getVersion() {
        return version;
    }
    
    @XmlElement(name = "url")
    private String url;
    @XmlElement(name = "sign")
    private String signature;
    /**
     * Primitive, so a reply without a ver element yields 0.
     */
    @XmlElement(name = "ver")
    private int version;

}
