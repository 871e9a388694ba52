/*
 * Registers idle-time actions with the inactivity timer on self-service terminals: emptying the
 * basket and going home, restoring the main language, clearing favorites, and opening a minimarket
 * screen. startModule reads the activity settings from PosConfiguration and adds one
 * ActionListener per action, which the timer later calls. Every listener returns at once while the
 * application is still starting. On terminals that are not self-service, nothing is registered.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.main.XmlTimers;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.DeniedBannerScreen;
import net.garvetra.tso.ui.screens.DeniedGoHomeByTimer;
import net.garvetra.tso.ui.screens.ShopItemFavoritesScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.TrustContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**	Module registering activities executed by the inactivity timer 
 * after a specified time delay.
 */
@StopperModule(isStopper = false)
public class TimerActivitiesManager implements AppModule {

	@UiAutowire private InactivityTimer inactivityTimer;
	@UiAutowire private PosConfiguration config;
	@UiAutowire private CoffeeMaker coffeeMaker;
	@UiAutowire private VendingManager vending;
	
	@Override
	public void preStartModule() {
	}

	@Override
	public void startModule() throws ConfigurationException {
		if(config.isYourselfService())
		{
		   // With no configured activities, the cart and language actions are registered with the
		   // default of 2 minutes, which is 120000 ms.
		   if(config.getTimers() == null || config.getTimers().getActivities().isEmpty())
		   {
			   inactivityTimer.addTimer(2 * 60 * 1000, true, new CleanCartActivity());
			   inactivityTimer.addTimer(2 * 60 * 1000, true, new ComebackLanguageActivity());
		   }
		   else
		   {
			  // Configured timeouts are in minutes: a timeout of 5 becomes 5*60*1000 = 300000 ms.
			  // Disabled entries and unknown keys register nothing.
			  for(Map.Entry<String, XmlTimers.XmlTimerActivity> entry : config.getTimers().getActivities().entrySet()) 
			  {
				  if(entry.getValue().isActivityEnabled())
				  {
				    switch(entry.getKey())
				    {
				      case "cleanCartActivity":
				    	  inactivityTimer.addTimer(entry.getValue().getActivityTimeout()*60*1000, true, 
								   new CleanCartActivity());
				    	  break;
				      case "comebackLngActivity":
				    	  inactivityTimer.addTimer(entry.getValue().getActivityTimeout()*60*1000, true, 
								   new ComebackLanguageActivity());
				    	  break;
				      default: break;
				    }
				  }
			   }
		   }
		   // Favorites clearing is always registered at a fixed 2 minutes, whatever the
		   // configuration says.
		   inactivityTimer.addTimer(2 * 60 * 1000, true, new CleanFavorites());
		   // The minimarket screen is registered only when no coffee maker is installed and
		   // vending is disabled, after 3 minutes.
		   if(!coffeeMaker.isInstalled() && !vending.isVendingEnabled())
		   {
		     inactivityTimer.addTimer(3 * 60 * 1000, true, new ShowMinimarketInstructions());
		   }
		}
	}

	@Override
	public void stopModule() {
	}

	class ShowMinimarketInstructions implements ActionListener
	{
	  /**
	   * These services are looked up when the listener is created during startModule, not when the
	   * timer fires.
	   */
	  ScreenNavigator navi = Main.findService(ScreenNavigator.class);
	  PosConfiguration config = Main.findService(PosConfiguration.class);
	  
	  public ShowMinimarketInstructions()
	  {
	  }
	  
	  @Override
	  public void actionPerformed(ActionEvent e)
	  {
	     if(Main.isStarting()) return;
		 Main.logger.debug("Show minimarket screen activiies");
		 // The two checks are independent. An account that is both trust and trust-plus ends on
		 // the trust-plus screen. Each check skips navigation when that screen is already shown.
		 if(config.getAccount().isTrustMarket() && 
		    navi.getCurrentScreenType() != TsoScreen.miniMarketTrust)
		 {
		   navi.navigateTo(TsoScreen.miniMarketTrust, new TrustContext());
		 }
		 if(config.getAccount().isTrustPlusMarket() && 
		    navi.getCurrentScreenType() != TsoScreen.miniMarketPlusTrust)
		 {
		   navi.navigateTo(TsoScreen.miniMarketPlusTrust, new TrustContext());
		 }
	  }
	}
	
	class CleanFavorites implements ActionListener
	{
	  CleanFavorites()
	  {
	  }
	  
	  @Override
	  public void actionPerformed(ActionEvent e)
	  {
	     if(Main.isStarting()) return;
		 Main.logger.debug("Clean favorites activiies");
		 // The cast relies on the model registered under this key being the favorites model.
		 ShopItemFavoritesScreen.ShopItemFavoritesModel favorites = (ShopItemFavoritesScreen.ShopItemFavoritesModel) Models.findModel("favorite.items.model");
		 favorites.clearFavorites();
	  }
	}
	
	class CleanCartActivity implements ActionListener
	{
	  public CleanCartActivity()
	  {
	  }
	  
	  @Override
	  public void actionPerformed(ActionEvent e)
	  {
	     if(Main.isStarting() ) return;
		 // Does nothing while the DeniedGoHomeByTimer screen is showing.
		 if(MainFrame.getInstance().getCurrentScreen() instanceof DeniedGoHomeByTimer) return;
		 Main.logger.debug("Clean cart activity");
		 final BasketModel basket = (BasketModel) Models.findModel("app.basket");
		 Main.logger.debug("Cart was cleaned");
		 basket.clear();
         ScreenNavigator navi = Main.findService(ScreenNavigator.class);
		 // Home navigation is skipped on the denied banner screen. It runs once before and once
		 // after closing any open popup.
		 if(!(MainFrame.getInstance().getCurrentScreen() instanceof DeniedBannerScreen))   
		 {
           navi.navigateHome();
		 }
		 // endModal(null) dismisses whichever popup is currently open.
		 if(UiPopupBox.getCurrentWindow() != null) UiPopupBox.getCurrentWindow().endModal(null);
		 if(!(MainFrame.getInstance().getCurrentScreen() instanceof DeniedBannerScreen))
		 {
		   Main.findService(ScreenNavigator.class).navigateHome();
		 }
	  }
	}
	
	class ComebackLanguageActivity implements ActionListener
	{
	  PosConfiguration config = Main.findService(PosConfiguration.class);
	  
	  public ComebackLanguageActivity()
	  {
	  }
	  
	  @Override
	  public void actionPerformed(ActionEvent e)
	  {
	    if(Main.isStarting() ) return;
		Main.logger.debug("Language comes back activity");
		// The global locale is set first, because TextResources is then given
		// GlobalData.currentLocale, and only then is the whole frame re-localized.
		GlobalData.setCurrentLocale(config.getMainLocale());
		TextResources.setLocale(GlobalData.currentLocale);
		MainFrame.getInstance().changeLocaleForAll();
	  }
	}
}
