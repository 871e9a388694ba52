/*
 * Turns raw attribute text into its final value before getters parse it.
 */
package net.garvetra.tso.config.jaxb.ui;

import net.garvetra.tso.UiSchemeErrorException;

public interface SchemeConstantsResolver {

	public String applyConstants(String value) throws UiSchemeErrorException;
	
}
