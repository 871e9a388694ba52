/*
 * Callback interface with a single no-argument method, secretPointsPressed.
 */
package net.garvetra.tso.service;

public interface SecretPointsListener {
	void secretPointsPressed();
}
