/*
 * Members shared by scheme-built components: id, scheme, add and remove callbacks from the panel,
 * focus, visibility and enabled state.
 */
package net.garvetra.tso.ui.components;

import net.garvetra.tso.config.jaxb.ui.XmlElement;

public interface UiComponent {

    String getId();

    void componentAdded(UiCompositePanel p);

    void componentRemoved(UiCompositePanel p);

    XmlElement getScheme();

    void onFocus(boolean state);

    boolean isVisible();

    boolean isEnabled();
}
