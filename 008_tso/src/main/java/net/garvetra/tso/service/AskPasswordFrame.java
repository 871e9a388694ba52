/*
 * Declares a JFrame subclass whose static ask() method returns false unconditionally.
 */
package net.garvetra.tso.service;

import javax.swing.JFrame;

public class AskPasswordFrame extends JFrame {

	public static boolean ask() {
		return false;
	}
}
