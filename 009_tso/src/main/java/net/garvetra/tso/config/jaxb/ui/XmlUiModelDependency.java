package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Id of a model that a scheme model depends on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlUiModelDependency {
	@XmlAttribute(name = "id", required = true)
	private String id;

	public String getId() {
		return id;
	}
}
