/*
 * One shelf cell: its position and capacity, both required attributes read as ints.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlShelfCellConfig {

	/**
	 * Primitive, so an omitted pos reads as 0.
	 */
	@XmlAttribute(name = "pos", required = true)
	private int pos;

	@XmlAttribute(name = "capacity", required = true)
	private int capacity;

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
}
