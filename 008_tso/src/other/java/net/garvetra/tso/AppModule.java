/*
 * Lifecycle every application module follows: a pre-start hook, a start that may fail, and a stop.
 */
package net.garvetra.tso;

public interface AppModule {
    void preStartModule();
    void startModule() throws ConfigurationException;
    void stopModule();
}
