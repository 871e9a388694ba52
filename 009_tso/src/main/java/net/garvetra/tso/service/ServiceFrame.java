/*
 * Declares a Swing JFrame subclass whose static showFrame method has an empty body.
 */
package net.garvetra.tso.service;

import javax.swing.JFrame;

public class ServiceFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public static void showFrame() {
    }
}
