package net.garvetra.tso.ui.screens.context;

/** This is the base interface to pass all kinds of info while navigating between screens. */
public interface ScreenContext {
}
