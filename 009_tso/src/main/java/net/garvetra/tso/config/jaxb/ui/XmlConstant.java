package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import net.garvetra.tso.config.jaxb.main.XmlRunMode;

/**
 * Тэг предназначен для переопределения значений констант схемы.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlConstant
{
    /**
     * Идентификатор константы.
     */
    @XmlAttribute(name = "id", required = true)
    private String id;

    /**
     * Значение константы. Значение, которое прикрепляется к id.
     */
    @XmlAttribute(name = "value", required = true)
    private String value;

    /**
     * Режим работы, для которого задана константа.
     */
    @XmlAttribute(name = "mode", required = true)
    private XmlRunMode mode;
    
    /**
     * Переключатель вертикального и горизонтального вида
     */
    @XmlAttribute(name = "isViewVertical", required = true)
    private boolean isViewVertical;

    /**
     * Required attributes, but a setter can still leave any of them null.
     */
    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public XmlRunMode getMode() {
        return mode;
    }

    /**
     * 
     * @param id Идентификатор
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Устанавливает значение константы.
     * 
     * @param value Значение
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Устанавливает режим работы.
     * 
     * @param mode Режим
     */
    public void setMode(XmlRunMode mode)
    {
        this.mode = mode;
    }

    /**
     * 
     * @return true если используется вертикальный дисплей 
     */
    public boolean isViewVertical() {
		// False when set neither by the attribute nor by the setter.
		return isViewVertical;
	}

    /**
     * 
     * @param isViewVertical true если используется вертикальный дисплей 
     */
	public void setViewVertical(boolean isViewVertical) {
		this.isViewVertical = isViewVertical;
	}

	@Override
    public String toString() {
        return "XmlConstant [id=" + id + ", value=" + value + ", mode=" + mode + ", isViewVertical=" + isViewVertical + "]";
    }

}
