/*
 * Holds two public mutable strings, rrnCode and authCode; the no-arg constructor leaves both null.
 */
package net.garvetra.tso.ui.screens.context;

public class TrustContext implements ScreenContext {

	public String rrnCode;
	public String authCode;

	public TrustContext() {
		this.rrnCode = null;
		this.authCode = null;
	}

	public TrustContext(String RRN, String authCode) {
		this.rrnCode = RRN;
		this.authCode = authCode;
	}
}
