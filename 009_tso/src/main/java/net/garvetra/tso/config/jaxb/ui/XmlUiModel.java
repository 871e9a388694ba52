package net.garvetra.tso.config.jaxb.ui;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A <model id class> of the scheme; its <dependency id/> children name the models its
 * constructor takes, in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlUiModel {
	@XmlAttribute(name = "id", required = true)
	private String id;
	@XmlAttribute(name = "class", required = true)
	private String className;
	@XmlElement(name = "dependency")
	private List<XmlUiModelDependency> dependencies;

	public String getId() {
		return id;
	}

	public String getClassName() {
		return className;
	}

	public List<XmlUiModelDependency> getDependencies() {
		return dependencies;
	}
}
