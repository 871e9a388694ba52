/*
 * Lists the providers of one fixed group as toggle buttons in a paged grid and tracks which one
 * the user picked. getTotalItems builds the provider list lazily and keeps it for the model's
 * lifetime. prepareComponent and updateComponentState index into that list, so the grid must ask
 * for the count first. A click looks the provider up again by the id stored as the button's action
 * command, stores it, and fires a state change so each button's selection is refreshed.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultFlipModel;

public class ChangeToPhoneGridModel extends DefaultFlipModel implements ActionListener
{
    private ContentManager contentManager = Main.findService(ContentManager.class);
    private List<XmlProvider> providers;
    private XmlProvider selectedProvider;

    /**
     * Clears only the choice and fires a data change; the cached provider list is kept.
     */
    public void reset() {
        selectedProvider = null;
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }

    @Override
    public int getTotalItems() {
        // Built once, so later catalog changes are not picked up.
        if (providers == null) {
            providers = new LinkedList<XmlProvider>();
            for (XmlProvider p : contentManager.getProvidersCatalog().getProviders()) {
                if (p.getGroup().getId() == 25) { // only providers of this fixed group are listed
                    providers.add(p);
                }
            }
        }
        return providers.size();
    }

    @Override
    public void preFetchPage(int nItemFrom, int nItemTo) {

    }

    @Override
    public void prepareComponent(int nItem, UiComponent component) {
        XmlProvider provider = providers.get(nItem);
        UiToggleButton btn = (UiToggleButton) component;
        btn.setImage(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(provider.getId())));
        // The provider id doubles as the action command, which actionPerformed parses back into an
        // int.
        btn.setActionCommand(Integer.toString(provider.getId()));
        btn.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        selectedProvider = contentManager.getProvidersCatalog().getProvider(Integer.parseInt(e.getActionCommand()));
        fireModelChanged(ModelChangedEvent.CHANGED_STATE);
    }

    @Override
    public void updateComponentState(int nItem, UiComponent component) {
        XmlProvider provider = providers.get(nItem);
        UiToggleButton btn = (UiToggleButton) component;
        // Matching by id rather than by reference lets the catalog instance fetched on click still
        // select the button built from the filtered list.
        btn.setSelected(selectedProvider != null && selectedProvider.getId() == provider.getId());
    }

    public XmlProvider getSelectedProvider() {
        return selectedProvider;
    }
}
