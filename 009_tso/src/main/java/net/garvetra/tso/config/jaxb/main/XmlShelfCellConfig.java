/*
 * Maps one shelf cell to the XML attributes pos, capacity and num. It has no root element
 * annotation, so it is bound as a nested element rather than as a document root.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlShelfCellConfig {

    @XmlAttribute (name = "pos", required = true)
    private int pos;

    @XmlAttribute (name = "capacity", required = true)
    private int capacity;

    /**
     * num is text, not a number, and has no default, so it stays null when the attribute is
     * absent.
     */
    @XmlAttribute (name = "num")
    private String num;

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int maxCapacity) {
        this.capacity = maxCapacity;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
