/*
 * Shows one toggle button per configured locale, labeled and given an icon by its language code,
 * and switches the application locale when one is clicked. Button index n is the position in the
 * configuration's locale list and travels as the action command.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class LanguagesModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener
{
    public int getCloneCount() {
        // With a single locale no buttons are cloned, so the selector disappears; for example 3
        // locales give 3 buttons and 1 gives 0.
        return PosConfiguration.getInstance().getLocales().size() == 1 ? 0 :
                PosConfiguration.getInstance().getLocales().size();
    }

    public void prepareComponent(int n, UiComponent component) {
        XmlLocale cl = PosConfiguration.getInstance().getCurrentLocale();
        XmlLocale bl = PosConfiguration.getInstance().getLocales().get(n);
        UiToggleButton btn = (UiToggleButton)component;
        btn.setText(TextResources.getString("language." + bl.getLanguage()));
        btn.setImage(UiResources.getInstance().loadImage("icon_lang_" + bl.getLanguage()));
        // This is a reference comparison, so the current locale must be the very object held in
        // the locale list to show as selected.
        btn.setSelected(cl == bl);
        btn.setActionCommand(Integer.toString(n));
        // Removing first keeps the listener registered once even when the same component is
        // prepared again.
        btn.removeActionListener(this);
        btn.addActionListener(this);
    }

    public void updateComponentState(int n, UiComponent component) {
        XmlLocale cl = PosConfiguration.getInstance().getCurrentLocale();
        XmlLocale bl = PosConfiguration.getInstance().getLocales().get(n);
        UiToggleButton btn = (UiToggleButton)component;
        btn.setSelected(cl == bl);
    }

    public void actionPerformed(ActionEvent e) {
        XmlLocale l = PosConfiguration.getInstance().getLocales().get(Integer.parseInt(e.getActionCommand()));
        MainFrame.changeLocale(new Locale(l.getLanguage(), l.getCountry()));
    }
}
