/*
 * Names the four run modes, bound to XML by their constant names.
 */
package net.garvetra.tso.config.jaxb.main;

public enum XmlRunMode {
    kiosk,
    cashier,
    coffeemachine,
    vending
}
