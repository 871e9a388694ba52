/*
 * Tracks the active provider group and drives three views from it: toggle buttons for the groups,
 * a paged list of the active group's enabled providers, and a label with the group's name.
 * Selecting a group fires event code 5. The nested ProvListModel and GroupNameModel register as
 * data listeners in their constructors and act when bit 4 is set, which 5 & 4 = 4 satisfies.
 * ProvListModel rebuilds its filtered provider list lazily after each such change, and clicking a
 * provider opens the edit screen for it.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;

/**
 * Данный класс является data-моделью для всех компонентов, привязанных к списку групп поставщиков услуг,
 * позволяет задать и прочитать текущую активную группу, и выбирает событие обновления всем компонентам при
 * смене активной группы
 */
public class PaysGroupsModel extends DefaultScrollableModel {
	
	private ContentManager contentManager = Main.findService(ContentManager.class); 
	private PaysManager paysManager = Main.findService(PaysManager.class);

	private XmlProvidersGroup activeGroup;
	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
	
	public void setActiveGroup(XmlProvidersGroup group) {
		// A null argument picks the first catalog group. If the catalog or its group list is
		// missing or empty, the previous active group stays, and the event still fires.
		if(group == null) {
			if(contentManager.getProvidersCatalog() != null && contentManager.getProvidersCatalog().getGroups()!= null &&
			   !contentManager.getProvidersCatalog().getGroups().isEmpty())
				activeGroup = contentManager.getProvidersCatalog().getGroups().get(0);
		} else 
			activeGroup = group;	
		fireModelChanged(5);
	}

	public XmlProvidersGroup getGroup() {
		return activeGroup;
	}
	
	@Override
	public int getTotalItems() {
		if(contentManager.getProvidersCatalog() == null) return 0;
		List<XmlProvidersGroup> groups = contentManager.getProvidersCatalog().getGroups();
		return groups == null ? 0 : groups.size();
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		List<XmlProvidersGroup> groups = contentManager.getProvidersCatalog().getGroups(); 
		UiToggleButton btn = (UiToggleButton) component;
		XmlProvidersGroup g = groups.get(nItem);
		// Button text is looked up by group id; for example, group 3 uses the key "group.3".
		btn.setText(TextResources.getPaysString("group."+g.getId()));
		
		// Selection compares ids, so any group object with the active id counts as selected.
		btn.setSelected(activeGroup != null && g.getId() == activeGroup.getId());
		
		btn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each button captures its own group, so a click activates that group and notifies
				// the listeners.
				setActiveGroup(g);
			}
		});
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
		List<XmlProvidersGroup> groups = contentManager.getProvidersCatalog().getGroups();
		UiToggleButton btn = (UiToggleButton) component;
		
		btn.setSelected(activeGroup != null && groups.get(nItem).getId() == activeGroup.getId());
	}

	
	/**
	 * Данный класс - модель для постраничного отображения списка кнопок выбора провайдеров услуг
	 *
	 */
	public static class ProvListModel extends DefaultFlipModel implements ModelDataListener, ActionListener {

		private PaysGroupsModel model;

		/**
		 * Filtered cache of the active group's enabled providers; null means the cache must be
		 * rebuilt.
		 */
		private List<XmlProvider> providers;


		public ProvListModel(PaysGroupsModel model) {
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void preFetchPage(int nItemFrom, int nItemTo) {
		}

		@Override
		public int getTotalItems() {
			if(model.activeGroup == null) return 0;
			// Built on first use after a reset, keeping only enabled providers whose group id
			// equals the active group's id.
			if(providers == null) {
				providers = new ArrayList<>();
				for(XmlProvider p : model.contentManager.getProvidersCatalog().getProviders())
					if(p.isEnabled() && p.getGroupId() == model.activeGroup.getId())
						providers.add(p);
			}
			return providers.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			UiButton btn = (UiButton) component;
			// Reads the cache filled by getTotalItems, so it expects that call to have run first
			// for the same active group.
			XmlProvider p = providers.get(nItem);
			btn.setText(TextResources.getPaysString("provider."+p.getId()+".short"));
			btn.setImage(model.contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(p.getId())));
			btn.setActionCommand(Integer.toString(p.getId()));
			btn.addActionListener(this);
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The provider id set as the action command is parsed back and resolved through the
			// catalog for the edit screen.
			int id = Integer.parseInt(e.getActionCommand());
			model.navigator.navigateTo(TsoScreen.providerEdit, new ProviderEditContext(
					model.contentManager.getProvidersCatalog().getProvider(id)));
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Clearing the cache makes the next getTotalItems filter again for the new group.
			if((e.getWhatChanged() & 4) != 0) {
				providers = null;
				fireModelChanged(1);
			}
		}
	}
	
	public static class GroupNameModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

		private PaysGroupsModel model;

		public GroupNameModel(PaysGroupsModel model) {
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public String getText() {
			// The text stays empty until a group is active.
			return model.activeGroup == null ? "" : TextResources.getPaysString("group."+model.activeGroup.getId());
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if((e.getWhatChanged() & 4) != 0)
				fireModelChanged(1);
		}
	}
}
