/*
 * Carries the providers group a payment screen should show; the no-argument constructor leaves it
 * null, so readers must handle null.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;

public class PaysScreenContext implements ScreenContext {
    private XmlProvidersGroup group;

    public PaysScreenContext() {
        this(null);
    }

    public PaysScreenContext(XmlProvidersGroup group) {
        this.group = group;
    }

    public XmlProvidersGroup getGroup() {
        return group;
    }
}
