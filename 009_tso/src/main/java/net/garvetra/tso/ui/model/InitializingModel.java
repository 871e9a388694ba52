/*
 * Declares one no-argument init hook for implementing models to provide.
 */
package net.garvetra.tso.ui.model;

public interface InitializingModel {

	void init();

}
