/*
 * Checked exception that halts a wizard step and carries a JOptionPane message type; wrapping
 * another exception reuses its message at error level.
 */
package net.garvetra.tso.config.app.quickstart;

import javax.swing.JOptionPane;

public class WizardFlowException extends Exception {
	private int msgLevel;
	
	public WizardFlowException(int msgLevel, String message) {
		super(message);
		this.msgLevel = msgLevel;
	}
	
	public WizardFlowException(Exception cause) {
		super(cause.getMessage(), cause);
		this.msgLevel = JOptionPane.ERROR_MESSAGE;
	}

	public int getMsgLevel() {
		return msgLevel;
	}
}
