/*
 * Shows a set of about pages as toggle tabs beside an HTML view. AboutButtonsModel makes one tab
 * per ContentPage held by ContentManager. Clicking a tab copies that page's content and name into
 * the StartingEmptyHtml it was given and fires a change, so views bound to that model redraw.
 * Preparing the first tab clicks it, so a page is showing without user input. When there is at
 * least one page, showScreen then marks the info.tab component selected and refreshes the HTML
 * model.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.HtmlModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.NullContext;

public class InfoScreen extends BaseScreen<NullContext>
{
   @UiModel StartingEmptyHtml htmlModel;
   @UiPanelComponent(id = "html.header")
   UiLabel htmlHeader;
   @UiAutowire
   ContentManager contentMan;
   
   public InfoScreen()
   {
      super(UiResources.getPanel("screen.info"), TsoScreen.information);
   }

   @Override
   public void showScreen(NullContext context)
   {
      super.showScreen(context);
      // With no about pages, nothing is selected or refreshed here.
      if(!contentMan.getAboutContents().isEmpty())
      {
         ((UiToggleButton)getById("info.tab")).setSelected(true);
         htmlModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }
      // Revalidates the whole component tree so the layout picks up the selection and content
      // changes above.
      revalidateRecursive();
   }

   @Override
   public NullContext getCurrentContext()
   {
      return new NullContext();
   }
   
   /**
    * Unchanging triple of a page's display name, key and HTML body; the name also serves as the
    * tab caption and action command.
    */
   public static class ContentPage
   {
      private String pageName;
      private String pageKey;
      private String pageContent;

      public ContentPage(String pageName, String pageKey, String pageContent)
      {
         this.pageName=pageName;
         this.pageKey = pageKey;
         this.pageContent = pageContent;
      }
      public String getPageName()
      {
         return pageName;
      }
      
      public String getPageKey()
      {
         return pageKey;
      }
      
      public String getPageContent()
      {
         return pageContent;
      }
   }
   
   @UiModel("app.info.starting")
   public static class StartingEmptyHtml extends DefaultUiModel implements HtmlModel, UiTextModel
   {
      /**
       * Placeholder values that stay until a tab listener overwrites them; that listener writes
       * these public fields directly before firing its event.
       */
      public String content ="empty text";
      public String title ="test title";
      
      public StartingEmptyHtml()
      {
         fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }

      @Override
      public String getHtml()
      {
         return content;
      }

      @Override
      public String getText()
      {
         return title;
      }
   }
   
   @UiModel("about.buttons")
   public static class AboutButtonsModel extends DefaultUiModel implements ComponentsCloningModel
   {
      ContentManager contentMan = Main.findService(ContentManager.class);
      StartingEmptyHtml htmlModel;

      public AboutButtonsModel(StartingEmptyHtml htmlModel)
      {
         this.htmlModel = htmlModel;
      }

      @Override
      public int getCloneCount()
      {
         return contentMan.getAboutContents().size();
      }

      @Override
      public void prepareComponent(int index, UiComponent component)
      {
         TsoPanel panel = (TsoPanel) component;
         UiToggleButton button = (UiToggleButton) panel.getById("info.tab");
         // The index follows the clone order, so the page list must not shrink between
         // getCloneCount and this call or get will throw.
         ContentPage page = contentMan.getAboutContents().get(index);
         button.setActionCommand(page.pageName);
         button.setText(page.pageName);
         
         // Each click replaces both fields of the shared HTML model, so the view shows the page
         // clicked last.
         button.addActionListener(e->{
            htmlModel.content = page.pageContent;
            htmlModel.title = page.pageName;
            htmlModel.fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
         });
         // Clicking the first tab programmatically runs the listener above, which loads page 0
         // into the HTML model.
         if(index == 0)
         {
            button.doClick();
         }
      }

      @Override
      public void updateComponentState(int index, UiComponent component)
      {
         // not used
      }
   }

   @Override
   protected boolean isBackAndHomeExists()
   {
      return false;
   }

   @Override
   protected boolean isBasketActive()
   {
      return false;
   }

   @Override
   public boolean isSearchActive()
   {
      return false;
   }
}
