/*
 * Holds no state; an instance serves only as a ScreenContext value.
 */
package net.garvetra.tso.ui.screens.context;

public class MDBContext implements ScreenContext {
    public MDBContext() { }
}
