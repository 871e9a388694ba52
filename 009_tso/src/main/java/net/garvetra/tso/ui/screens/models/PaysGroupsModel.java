/*
 * Drives a payment screen from the providers catalog held by ContentManager: the outer model fills
 * a scrollable row of toggle buttons, one per provider group, and tracks which group is active.
 * Pressing a group button calls setActiveGroup, which notifies listeners registered on this model.
 * ProvListModel and GroupNameModel each register themselves in their constructor, so each must be
 * built with the group model it follows. On notice, the provider list drops its cached providers
 * and refires, and the name model refires so its label is read again. Pressing a provider button
 * opens the provider edit screen for that provider.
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
 * Модель для отображения списка категорий платежных услуг (по кнопке - на нее)
 */
public class PaysGroupsModel extends DefaultScrollableModel
{

   private ContentManager contentManager = Main.findService(ContentManager.class);
   private PaysManager paysManager = Main.findService(PaysManager.class);
   /**
    * Group whose providers and name are shown, read directly by the nested models; null until
    * setActiveGroup picks one.
    */
   private XmlProvidersGroup activeGroup;
   private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);

   public void setActiveGroup(XmlProvidersGroup group)
   {
      // A null argument selects the first catalog group, e.g. groups [A, B] make A active; with no
      // catalog or an empty group list the previous active group is kept.
      if (group == null)
      {
         if (contentManager.getProvidersCatalog() != null
               && contentManager.getProvidersCatalog().getGroups() != null
               && !contentManager.getProvidersCatalog().getGroups().isEmpty())
            activeGroup = contentManager.getProvidersCatalog().getGroups().get(0);
      }
      else
         activeGroup = group;
      
      // Listeners are notified even when the active group did not change.
      fireModelChanged(5);
   }
   
   public XmlProvidersGroup getGroup()
   {
      return activeGroup;
   }

   
   @Override
   public int getTotalItems()
   {
      // Returns zero while no catalog is loaded, so no group buttons are shown.
      if (contentManager.getProvidersCatalog() == null)
         return 0;
      List<XmlProvidersGroup> groups = contentManager.getProvidersCatalog().getGroups();
      return groups == null ? 0 : groups.size();
   }

   
   @Override
   public void prepareComponent(int nItem, UiComponent component)
   {
      // Unlike getTotalItems, this assumes the catalog and its group list are present, and nItem
      // must be below the group count.
      List<XmlProvidersGroup> groups = contentManager.getProvidersCatalog().getGroups();
      UiToggleButton btn = (UiToggleButton)component;
      XmlProvidersGroup g = groups.get(nItem);
      btn.setText(TextResources.getPaysString("group." + g.getId()));
      // Selects only the button whose group id matches the active group; updateComponentState
      // repeats this check so toggles follow later changes.
      btn.setSelected(activeGroup != null && g.getId() == activeGroup.getId());
      // Each button captures its own group, so pressing it makes that group active.
      btn.addActionListener(e -> setActiveGroup(g));
   }

   
   @Override
   public void updateComponentState(int nItem, UiComponent component)
   {
      List<XmlProvidersGroup> groups = contentManager.getProvidersCatalog().getGroups();
      UiToggleButton btn = (UiToggleButton)component;
      btn.setSelected(activeGroup != null && groups.get(nItem).getId() == activeGroup.getId());
   }
   
   
   /**
    * Flip-page list of the active group's providers, built from the catalog on first demand and
    * cached until the group model reports a change.
    */
   public static class ProvListModel extends DefaultFlipModel implements ModelDataListener, ActionListener
   {
      private PaysGroupsModel model;
      private List<XmlProvider> providers;
      
      public ProvListModel(PaysGroupsModel model)
      {
         this.model = model;
         model.addModelDataListener(this);
      }
      
      @Override
      public void preFetchPage(int nItemFrom, int nItemTo)
      {
      }

      @Override
      public int getTotalItems()
      {
         if (model.activeGroup == null)
            return 0;
         // The list is built here, so prepareComponent relies on getTotalItems having run after
         // the last reset.
         if (providers == null)
         {
            providers = new ArrayList<XmlProvider>();
            for (XmlProvider p: model.contentManager.getProvidersCatalog().getProviders())
            {
               // Keeps only enabled providers whose group id equals the active group's, in catalog
               // order.
               if (p.isEnabled() && p.getGroupId() == model.activeGroup.getId())
                  providers.add(p);
            }
         }
         return providers.size();
      }

      @Override
      public void prepareComponent(int nItem, UiComponent component)
      {
         UiButton btn = (UiButton)component;
         XmlProvider p = providers.get(nItem);
         btn.setText(TextResources.getPaysString("provider." + p.getId() + ".short"));
         btn.setImage(model.contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(p.getId())));
         // The provider id travels as the action command, which actionPerformed parses back into
         // an int to look the provider up.
         btn.setActionCommand(Integer.toString(p.getId()));
         btn.addActionListener(this);
      }

      @Override
      public void updateComponentState(int nItem, UiComponent component)
      {
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         int id = Integer.parseInt(e.getActionCommand());
         model.navigator.navigateTo(TsoScreen.providerEdit, 
               new ProviderEditContext(model.contentManager.getProvidersCatalog().getProvider(id)));
      }
      
      @Override
      public void modelDataChanged(ModelChangedEvent e)
      {
         if ((e.getWhatChanged() | 4) != 0)
         {
            // Clearing the cache makes the next getTotalItems rebuild the list for the new active
            // group before listeners redraw.
            providers = null;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
         }
      }

   }
   
   /**
    * Text model for a label showing the localized name of the active group.
    */
   public static class GroupNameModel extends DefaultUiModel implements UiTextModel, ModelDataListener
   {
      private PaysGroupsModel model;
      
      public GroupNameModel(PaysGroupsModel model)
      {
         this.model = model;
         model.addModelDataListener(this);
      }
      
      @Override
      public String getText()
      {
         // Empty text while no group is active; otherwise the pays string keyed by the group id.
         return model.activeGroup == null ? "" : TextResources.getPaysString("group." + model.activeGroup.getId());
      }

      @Override
      public void modelDataChanged(ModelChangedEvent e)
      {
         if ((e.getWhatChanged() | 4) != 0)
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }
   }

}
