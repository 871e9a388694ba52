/*
 * Describes a named font from the UI scheme. The family name and height may contain scheme
 * constants that are resolved on read. Each font carries one face per UI state. JAXB fills the raw
 * fields, and afterUnmarshal then indexes the faces by state. setConstantsResolver must be called
 * before getName or getHeight, because both dereference the resolver. The getOriginal methods
 * return the unresolved text.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.garvetra.tso.UiSchemeErrorException;

@XmlRootElement(name = "font")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFont {
	@XmlAttribute(name="id", required = true)
	private String id;
	@XmlAttribute(name = "height", required = true)
	private String height;
	@XmlAttribute(name="name", required = true)
	private String name;
	@javax.xml.bind.annotation.XmlElement(name="face", required = true)
	private List<XmlFontFace> faces;
	@XmlTransient
	private Map<UiState, XmlFontFace> stateFaces = new HashMap<UiState, XmlFontFace>();
	@XmlTransient
	private SchemeConstantsResolver constantsResolver;

	public String getId() {
		return id;
	}
	
	public void setId(final String id) {
		this.id = id;
	}
	public int getHeight() {
		return Integer.parseInt(constantsResolver.applyConstants(height));
	}
	public void setConstantsResolver(final SchemeConstantsResolver constantsResolver) {
		this.constantsResolver = constantsResolver;
	}
	public String getName() {
		return constantsResolver.applyConstants(name);
	}
	public String getOriginalName() {
		return name;
	}
	public void setOriginalName(final String name) {
		this.name = name;
	}
	public String getOriginalHeight() {
		return height;
	}
	public String setOriginalHeight(final String height) {
		this.height = height;
		return height;
	}
	public List<XmlFontFace> getFaces() {
		return faces;
	}
	
	public void setFaces(final List<XmlFontFace> faces) {
		this.faces = faces;
	}
	
	/**
	 * A later face with the same state replaces an earlier one. Without a normal face the whole
	 * scheme load fails with UiSchemeErrorException, and this guarantees the fallback in getFace.
	 */
	public void afterUnmarshal(final Unmarshaller u, final Object parent){
		if( faces != null )
			for(final XmlFontFace f : faces)
				stateFaces.put(f.getState(), f);
		if( !stateFaces.containsKey(UiState.normal) )
			throw new UiSchemeErrorException("No normal state face for font " + id );
	}

	/**
	 * Returns the normal face for any state that has no face of its own.
	 */
	public XmlFontFace getFace(final UiState state) {
		final XmlFontFace f = stateFaces.get(state);
		if( f == null )
			return stateFaces.get(UiState.normal);
		return f;
	}
	
	
	
	@Override
	public String toString() {
		return "XmlFont [id=" + id + ", name=" + name + "]";
	}
}
