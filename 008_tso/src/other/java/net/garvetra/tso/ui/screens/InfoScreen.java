/*
 * Builds the information screen: a go-home button and five scrollable HTML panes inside a tab
 * panel, each pane with its own scroll-up and scroll-down buttons. The nested model classes each
 * point a ZippedHtmlModel at one HTML file in the info folder under Main.contentPath. Each time
 * the screen is shown, the five models are looked up by id and told they changed. Tab 1 is then
 * selected and the layout revalidated.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiTabPanel;
import net.garvetra.tso.ui.model.ZippedHtmlModel;
import net.garvetra.tso.ui.screens.context.NullContext;

/**
 * Информация.
 */
public class InfoScreen extends BaseScreen<NullContext>
{

    public InfoScreen()
    {
        // The panel layout is loaded by id and the screen type is passed to the base class.
        super(UiResources.getPanel("screen.info"), TsoScreen.information);

        ((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The navigator is looked up as a service at click time instead of being held in a
                // field.
                Main.findService(ScreenNavigator.class).navigateHome();
            }
        });

        // пять панелей со скроллингом
        for (int i = 1; i <= 5; i++) {
            // Panes are numbered info.pane.1 through info.pane.5. The buttons and the scroll area
            // are found by the same ids inside each pane, so each listener pair captures that
            // pane's own panel.
            TsoPanel p = ((TsoPanel) getById("info.pane." + i));
            UiButton btnUp = ((UiButton) p.getById("btn.scrollUp"));
            UiButton btnDown = ((UiButton) p.getById("btn.scrollDn"));
            BaseScrollablePanel sc = ((BaseScrollablePanel) p.getById("html"));
            btnUp.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    sc.scrollLess();
                }
            });
            btnDown.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    sc.scrollMore();
                }
            });
        }
    }

    /**
     * Источник HTML-контента.
     */
    public static class PublicOffertModel extends ZippedHtmlModel
    {
        public PublicOffertModel()
        {
            // Resolves to contentPath/info/publicoffer.html. The sibling models differ only in the
            // file name.
            super(new File(new File(Main.contentPath, "info"), "publicoffer.html"));
        }
    }

    /**
     * Источник HTML-контента.
     */
    public static class GeneralInfoModel extends ZippedHtmlModel
    {
        public GeneralInfoModel()
        {
            super(new File(new File(Main.contentPath, "info"), "general.html"));
        }
    }

    /**
     * Источник HTML-контента.
     */
    public static class LicenseModel extends ZippedHtmlModel
    {
        public LicenseModel()
        {
            super(new File(new File(Main.contentPath, "info"), "licenses.html"));
        }
    }

    /**
     * Источник HTML-контента.
     */
    public static class AdvertisingModel extends ZippedHtmlModel
    {
        public AdvertisingModel()
        {
            super(new File(new File(Main.contentPath, "info"), "advertising.html"));
        }
    }

    /**
     * Источник HTML-контента.
     */
    public static class HowToPayModel extends ZippedHtmlModel
    {
        public HowToPayModel()
        {
            super(new File(new File(Main.contentPath, "info"), "howtopay.html"));
        }
    }

    @Override
    public void showScreen(NullContext context)
    {
        super.showScreen(context);
        // All five models receive the same argument, which makes them reload the content shown on
        // the tabs.
        MainFrame.findModel("app.info.offert").fireModelChanged(4);
        MainFrame.findModel("app.info.general").fireModelChanged(4);
        MainFrame.findModel("app.info.license").fireModelChanged(4);
        MainFrame.findModel("app.info.advertising").fireModelChanged(4);
        MainFrame.findModel("app.info.howToPay").fireModelChanged(4);
        ((UiTabPanel) getById("info")).selectTab(1);
        revalidateRecursive();
    }

    @Override
    public NullContext getCurrentContext()
    {
        // Returns a fresh empty context on each call.
        return new NullContext();
    }


}
