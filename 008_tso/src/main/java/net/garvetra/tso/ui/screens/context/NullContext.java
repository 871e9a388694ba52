package net.garvetra.tso.ui.screens.context;

/** This context is used just as a replacement for null if context is required.  */
public class NullContext implements ScreenContext {
}
