package net.garvetra.tso.ui.screens;

/**
 * Marker interface for screens that can`t be autonavigated to home by some timer
 *
 */
public interface DeniedGoHomeByTimer {

}
