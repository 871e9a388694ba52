package net.garvetra.tso.ui.components;

/**
 * Marker interface.
 */

public interface MouseInterceptor {
}
