/*
 * A panel built from a popup scheme, which reports whether outside clicks should hide it and
 * closes itself on Escape.
 */
package net.garvetra.tso.ui.components;

import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class TsoPopupPanel extends TsoPanel implements EscapeKeyListener {
	private static final long serialVersionUID = 1L;

	public TsoPopupPanel(XmlPopupPanel scheme) {
		super(scheme);
	}
	
	public boolean isHideOnOutClick() {
		return ((XmlPopupPanel)scheme).isHideOnOutClick();
	}

	@Override
	public void onEscapePressed() {
		// Only a visible popup reacts to Escape; the main frame hides it by its scheme id.
		if (isVisible())
			MainFrame.getInstance().hidePopup(scheme.getId());
	}
}
