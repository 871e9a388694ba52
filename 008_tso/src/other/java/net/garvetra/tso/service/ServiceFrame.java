/*
 * JFrame subclass whose static showFrame() method has an empty body.
 */
package net.garvetra.tso.service;

import javax.swing.JFrame;

public class ServiceFrame extends JFrame {

		public static void showFrame() {
		}
	}
