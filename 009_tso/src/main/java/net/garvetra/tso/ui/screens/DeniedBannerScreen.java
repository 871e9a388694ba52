package net.garvetra.tso.ui.screens;

/**
 * Marker interface for screens for which banner should be hidden.
 *
 */
public interface DeniedBannerScreen {

}
