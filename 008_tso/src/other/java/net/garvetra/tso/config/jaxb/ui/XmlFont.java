/*
 * Maps a font definition: an id, a name and a height kept as raw text, and a list of faces for the
 * UI states. After unmarshalling, the faces are indexed by state, and a font with no normal face
 * is rejected. getFace picks the face for a state and falls back to normal. The name and height
 * getters need a resolver set through setConstantsResolver, and XmlFontFace.getFont reads those
 * getters through its parent font.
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

@XmlRootElement(name="font")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFont {
	
	@XmlAttribute(name="id",required=true)
	private String id;
	

	@XmlAttribute(name="height", required=true)
	private String height;

	@XmlAttribute(name="name", required=true)
	private String name;
	
	@javax.xml.bind.annotation.XmlElement(name="face", required=true)
	private List<XmlFontFace> faces;
	
	@XmlTransient
	private Map<UiState, XmlFontFace> stateFaces=new HashMap<UiState, XmlFontFace>();
	
	@XmlTransient
	private SchemeConstantsResolver constantsResolver;


	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Resolves constants and then parses the result, so text that resolves to 14 yields 14;
	 * non-numeric text throws NumberFormatException.
	 */
	public int getHeight() {
		return Integer.parseInt(constantsResolver.applyConstants(height));
	}
	
	public void setConstantsResolver(SchemeConstantsResolver constantsResolver) {
		this.constantsResolver = constantsResolver;
	}
	

	public String getName() {
		return constantsResolver.applyConstants(name);
	}
	
	/**
	 * Returns the raw attribute without resolving constants, unlike getName.
	 */
	public String getOriginalName(){
		return name;
	}

	public void setOriginalName(String name){
		this.name=name;
	}
	
	public String getOriginalHeight() {
		return height;
	}
	
	public String setOriginalHeight(String height) {
		this.height = height;
		return height;
	}
	
	/**
	 * @return the faces
	 */
	public List<XmlFontFace> getFaces() {
		return faces;
	}
	
	/**
	 * @param faces the faces to set
	 */
	public void setFaces(List<XmlFontFace> faces) {
		this.faces = faces;
	}

	/**
	 * A later face with the same state replaces an earlier one. A null face list leaves the map
	 * empty, so it also fails the normal-face check and throws.
	 */
	@SuppressWarnings("unused")
	public void afterUnmarshal(Unmarshaller u, Object parent) {
		if (faces!=null)
			for (XmlFontFace f : faces) {
				stateFaces.put(f.getState(), f);
			}
		if (!stateFaces.containsKey(UiState.normal))
			throw new UiSchemeErrorException("No normal state face for font "+id);
	}
	
	/**
	 * If armed is asked for and only normal and disabled faces exist, the normal face is returned.
	 */
	public XmlFontFace getFace(UiState state){
		XmlFontFace f=stateFaces.get(state);
		if (f==null)
			return stateFaces.get(UiState.normal);
		return f;
	}
	
}
