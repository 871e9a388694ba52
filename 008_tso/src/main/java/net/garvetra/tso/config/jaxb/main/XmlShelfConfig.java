/*
 * JAXB-bound description of one shelf, read from the attributes pos and width plus any number of
 * cell child elements. Field access is used, so JAXB fills the annotated fields directly and the
 * setters are not involved. getCell resolves a cell by its own position.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType( XmlAccessType.FIELD )
public class XmlShelfConfig {
  @XmlAttribute(name = "pos", required = true)
  private int pos;

  @XmlElement(name = "cell", required = false)
  private List<XmlShelfCellConfig> cells;
  @XmlAttribute(name="width", required = true)
  private int width;

  public int getWidth() {
    return width;
  }
  public void setWidth(int width) {
    this.width = width;
  }

  public int getPos() {
    return pos;
  }

  public void setPos(int pos) {
    this.pos = pos;
  }

  public List<XmlShelfCellConfig> getCells() {
    return cells;
  }

  public void setCells(List<XmlShelfCellConfig> cells) {
    this.cells = cells;
  }

  /**
   * Linear search by cell position that returns the first match, or null when no cell element was
   * read or none has that position.
   */
  public XmlShelfCellConfig getCell(int pos) {
    if (cells == null) {
      return null;
    }
    for (XmlShelfCellConfig cell : cells) {
      if (cell.getPos() == pos ) {
        return cell;
      }
    }
    return null;
  }
}
