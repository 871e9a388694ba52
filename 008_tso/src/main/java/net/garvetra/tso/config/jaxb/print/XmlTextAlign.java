/*
 * Alignment values for a div; JAXB matches attribute text to these constant names.
 */
package net.garvetra.tso.config.jaxb.print;

public enum XmlTextAlign {
    left,
    center,
    right
}
