/*
 * Runs the settings tool as a standalone Swing application. main reads main.xml from
 * Main.configPath, picks the language bundle, chooses between the quick-start wizard and the full
 * tab set, fills the static panel list and then builds the single window. In wizard mode the
 * panels are cards walked by Next, and each card advances only after its onBeforeNext succeeds
 * inside a ConfigTask; in full mode they are tabs saved together by Save. Both save paths reload
 * main.xml, let panels write into it through saveChanges, and write it back with JAXB. Static
 * fields hold the state the panels share, so resources and panels must be filled before the
 * constructor runs.
 */
package net.garvetra.tso.config.app;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.quickstart.AcquiringChoosePanel;
import net.garvetra.tso.config.app.quickstart.DeviceCodePanel;
import net.garvetra.tso.config.app.quickstart.PrinterChoosePanel;
import net.garvetra.tso.config.app.quickstart.UserPasswordPanel;
import net.garvetra.tso.config.app.quickstart.WizardFlowException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetLocalizationRequest;
import net.garvetra.tso.core.server.resp.GetLocalizationResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Основной класс настройки приложения
 */
public class Configurator extends JFrame {

	private static final long serialVersionUID = 1L;

	/** Ресурсы по умолчанию */
	public static ResourceBundle resources;

	/** Логгер */
	public static Logger logger = LoggerFactory.getLogger(Configurator.class);

	/** таб-панелей с настройками различных модулей */
	private static List<ConfigPanel> panels = new ArrayList<>();

	/** Загруженный main.xml */
	public static XmlConfiguration xmlConfig;

	/** Таб-панель или панель со слоями */
	private Container tabPanes;

	/** Указывает, идёт ли настройка ТСО - мастер-визардом, либо через полноценный интерфейс для опытных пользователей */
	public static boolean quickStartMode = false;

	/** Главное окно панели настройки, синглтон */
	public static Configurator frame;

	/** Транзакшн-менеджер */
	public static TransactionManager transactionManager;

	/** База данных */
	public static TerminalDatabase database;

	/** Показать абсолютно все настройки */
	public static boolean showAllSettings;

	/**
	 * Server-side message texts for the current language, keyed by message key; null until
	 * checkServerStringsDownloaded succeeds, and used by displayError to translate transaction
	 * errors.
	 */
	public static Map<String, String> serverLocalization;

	/** ID магазина */
	public static int shopId;

	/** ID кассы */
	public static int shopPointId;

	
	/**
	 * Two-letter language code compared with the first two characters of server locale keys; main
	 * replaces it with the first locale listed in main.xml.
	 */
	private static String language = "ru";
	
	/**
	 * Relies on main having filled resources and panels first. The afterShow tasks are queued on
	 * the event thread once the window first opens, which is how main hides the start-up progress
	 * dialog and shows deferred load errors.
	 */
	public Configurator(final List<Runnable> afterShow) {
		super(resources.getString("titles.main"));

		// Kept so static helpers such as displayError can parent their dialogs to this window.
		frame = this;

		setLayout(new MigLayout("fill"));
		
		JPanel panelTop = new JPanel(new MigLayout("fillx, ins 0 0 10 0"));
		panelTop.setBackground(Color.white);
		panelTop.add(new JLabel(new ImageIcon(getClass().getResource("/logo_bgop.png"))), "gap 15");
		JLabel labelTitle = new JLabel(resources.getString("captions.title"));
		labelTitle.setFont(new Font("Serif", Font.BOLD, 24));
		panelTop.add(labelTitle, "growx, gapx 20");
		add(panelTop, "dock north, growx");
		
		JPanel panelBottom = new JPanel(new MigLayout("fillx"));
		JButton btnSave = new JButton(resources.getString("captions.save"));
		JButton btnNext = new JButton(resources.getString("captions.next"));
		JButton btnCancel = new JButton(resources.getString("captions.cancel"));
		// Only one of Save and Next is placed: Next drives the wizard, while Save writes all tabs
		// at once.
		panelBottom.add(quickStartMode ? btnNext : btnSave, "pushx, alignx right");
		panelBottom.add(btnCancel, "gapx 20, alignx right");
		add(panelBottom, "dock south, growx");
		
		// Panels are added in list order, so a panel's card position or tab index equals its index
		// in panels, which saveConfiguration relies on when it selects a failing tab.
		if (Configurator.quickStartMode) {
			tabPanes = new JPanel(new CardLayout());
			for (final ConfigPanel panel : panels) {
				tabPanes.add(panel);
			}
		} else {
			tabPanes = new JTabbedPane();
			tabPanes.setMaximumSize(new Dimension(900, 700));
			for (final ConfigPanel panel : panels) {
				((JTabbedPane) tabPanes).addTab(resources.getString(panel.getTitle()), panel);
			}
		}

		add(tabPanes, "grow, h 80%");


		pack();
		Utils.centerWindow(this);

		btnCancel.addActionListener(e -> askAndExit());
		btnSave.addActionListener(e -> saveConfiguration());
		btnNext.addActionListener(e -> doNext());


		// Closing goes through the same confirmation as Cancel; main sets DO_NOTHING_ON_CLOSE, so
		// the frame stays open when the user declines.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				askAndExit();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				if (afterShow!= null) {
					for (Runnable r: afterShow) {
						SwingUtilities.invokeLater(r);
					}
				}
			}

		});
	}

	
	/**
	 * Builds the dialog text from a TransactionException. It takes the title, or, when the title
	 * is empty, the message translated through serverLocalization (falling back to the raw
	 * message). It then replaces each {i} with the i-th non-null param, so 'Limit {0}' with params
	 * [5] becomes 'Limit 5'. Other exceptions show the internal-error text followed by the class
	 * name and message.
	 */
	public static void displayError(Exception e) {
		
		String message;
		if (e instanceof TransactionException) {
			 message = ((TransactionException) e).getTitle();
			 if ((message == null || message.isEmpty()) && (((TransactionException) e).getMessage() != null)) {
				 if (serverLocalization == null || serverLocalization.isEmpty()) {
					 message = ((TransactionException) e).getMessage();
				 } else {
					 message = serverLocalization.getOrDefault(((TransactionException) e).getMessage(), ((TransactionException) e).getMessage());
				 }
			 }
			 if (((TransactionException) e).getParams() != null) {
				 for (int i = 0; i < ((TransactionException) e).getParams().size(); i++) {
					 Object p = ((TransactionException) e).getParams().get(i);
					 if (p != null) {
						 message = message.replace("{"+i+"}", p.toString());
					 }
				 }
			 }
		} else {
			message = getString("msg.internal_error") + "\n\n" +  e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		
		// The text is rendered as HTML so messages may carry links; activating a link opens it in
		// the system browser, and the cursor turns into a hand while over one.
		final JEditorPane htmlComponent = new JEditorPane("text/html", "<html>" + message + "</html>");
		htmlComponent.setOpaque(false);
		htmlComponent.setEditable(false);
		
		htmlComponent.addHyperlinkListener(event -> {
			if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                htmlComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
				htmlComponent.setCursor(Cursor.getDefaultCursor());
			} else if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					Desktop.getDesktop().browse(event.getURL().toURI()); 
				} catch(IOException | URISyntaxException e1) {
				}
			}
});
		
		JOptionPane.showMessageDialog(frame, htmlComponent, getString("titles.error"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * With CardLayout only the shown card is visible, so the index of the first visible component
	 * is the current step; if none is visible, the component count is returned.
	 */
	private int getSelectedWizardPane() {
		int nSelected = 0;
		for (nSelected = 0; nSelected < tabPanes.getComponentCount() && !tabPanes.getComponent(nSelected).isVisible(); nSelected++) {
		}
		return nSelected;
	}
	
	private void doNext() {
		int nSelected = 0;
		for (nSelected = 0; nSelected < tabPanes.getComponentCount() && !tabPanes.getComponent(nSelected).isVisible(); nSelected++) {
		}
		// The panel is captured before the task starts, so success and exception both refer to the
		// step the user was on.
		final ConfigPanel currentPanel = (ConfigPanel) tabPanes.getComponent(nSelected);
		
		// run returns true only after onBeforeNext completes, so a throw from it never reaches the
		// success branch that advances the card.
		ConfigTask.runBackground(new ConfigTask<Boolean>() {
			
			@Override
			public Boolean run() throws Exception {
				currentPanel.onBeforeNext(); 
				return true;
			}
			
			@Override
			public void success(Boolean value) {
				
				// A device-code step can set convertToFullMode, which finishes at once with exit
				// code 3. Otherwise the last card finishes with 0, and any earlier card moves to
				// the next one and calls onShow on the newly visible panel.
				if (DeviceCodePanel.convertToFullMode) {
					doFinish(3);
				} else if (getSelectedWizardPane() == tabPanes.getComponentCount() - 1) {
					doFinish(0);
				} else {
					
					((CardLayout)tabPanes.getLayout()).next(tabPanes);
					
					for (int i = 0; i < tabPanes.getComponentCount(); i++) {
						if (tabPanes.getComponent(i).isVisible()) {
							((ConfigPanel)tabPanes.getComponent(i)).onShow();
						}
					}
				}

			}
			
			@Override
			public void exception(Exception e) {
				// Transaction errors arrive as the cause and get the localized display. A
				// WizardFlowException's message level picks both the dialog icon and its title, so
				// WARNING_MESSAGE gives the warning title.
				if (e.getCause() instanceof TransactionException) {
					displayError((TransactionException) e.getCause());
				} else if (e instanceof WizardFlowException) {
					String title;
					switch (((WizardFlowException) e).getMsgLevel()) {
					case JOptionPane.INFORMATION_MESSAGE:
						title = getString("titles.success"); 
						break;
					case JOptionPane.WARNING_MESSAGE:
						title = getString("titles.warning"); 
						break;
					default:
						title = getString("titles.error");
					}
					JOptionPane.showMessageDialog(frame, e.getMessage(), title, ((WizardFlowException) e).getMsgLevel());
				} else {
					JOptionPane.showMessageDialog(frame, e.getMessage(), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
				}

			}
		});
	}

	/**
	 * Used by the wizard. It starts from main.xml on disk, or from an empty configuration when the
	 * file is absent, so settings the wizard never touched are kept. In wizard mode only panels
	 * whose wasShown is true write into it, and the first ConfigurationException stops without
	 * writing the file. On success the file is rewritten and the process ends with exitCode.
	 */
	protected void doFinish(int exitCode) {
		XmlConfiguration newConfig = null;
		File configXmlFile = new File(Main.configPath, "main.xml");
		
		if (configXmlFile.exists()) {
			try {
				JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);

				Unmarshaller u = jc.createUnmarshaller(); 
				newConfig = (XmlConfiguration) u.unmarshal(configXmlFile);
	
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else {
			newConfig = new XmlConfiguration();
		}
		

		// Null here means the existing file could not be parsed; stopping keeps that file from
		// being overwritten with only the panels' values.
		if (newConfig == null) {
			logger.error("Error loading file " + configXmlFile);
			JOptionPane.showMessageDialog(this, getString("msg.error.load_config_file", configXmlFile), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		for (int i = 0; i < panels.size(); i++) {
			try {
				if (!quickStartMode || panels.get(i).wasShown()) {
					panels.get(i).saveChanges(newConfig);
				}
			} catch (ConfigurationException e) {
				e.printStackTrace();
				logger.debug("User tries to save wrong config", e);
				JOptionPane.showMessageDialog(this, e.getMessage(), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		try {
			JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);

			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(newConfig, new File(Main.configPath, "main.xml"));

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error saving configuration", e);
			JOptionPane.showMessageDialog(this, getString("msg.internal_error"), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
			return;
		} 
		
		exit(exitCode);
	}
	
	/**
	 * Full-mode Save follows the same load, merge and write sequence as doFinish, with three
	 * differences: every panel writes, and xmlConfig is pointed at the reloaded object before the
	 * panels run. Afterwards the user chooses to exit with 0 (Yes), exit with 2 (No), or keep
	 * editing (Cancel or closing the dialog).
	 */
	protected void saveConfiguration() {
		
		XmlConfiguration newConfig = null;
		File configXmlFile = new File(Main.configPath, "main.xml");
		
		if (configXmlFile.exists()) {
			try {
				JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);

				Unmarshaller u = jc.createUnmarshaller(); 
				newConfig = (XmlConfiguration) u.unmarshal(configXmlFile);
	
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else {
			newConfig = new XmlConfiguration();
		}
		
		if (newConfig == null) {
			logger.error("Error loading file " + configXmlFile);
			JOptionPane.showMessageDialog(this, getString("msg.error.load_config_file", configXmlFile), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		xmlConfig = newConfig;

		for (int i = 0; i < panels.size(); i++) {
			try {
				panels.get(i).saveChanges(newConfig);
			} catch (ConfigurationException e) {
				e.printStackTrace();
				logger.debug("User tries to save wrong config", e);
				// Tab index i matches panel index i because the constructor added tabs in list
				// order; in the wizard there is no tab pane to select.
				if (!quickStartMode) {
					((JTabbedPane)tabPanes).setSelectedIndex(i);
				}
				JOptionPane.showMessageDialog(this, e.getMessage(), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		try {
			JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);

			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(newConfig, new File(Main.configPath, "main.xml"));

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error saving configuration", e);
			JOptionPane.showMessageDialog(this, getString("msg.internal_error"), getString("titles.error"), JOptionPane.ERROR_MESSAGE);
			return;
		} 


		switch(JOptionPane.showConfirmDialog(this, getString("msg.config_saved"), getString("titles.success"), JOptionPane.YES_NO_CANCEL_OPTION)) {
		case JOptionPane.YES_OPTION: exit(0); return;
		case JOptionPane.NO_OPTION: exit(2); 
		}


	}

	/**
	 * Shuts the database down first; a database error is only logged, so the process still exits
	 * with the given code.
	 */
	protected void exit(int code) {
		try {
			database.shutdownDb();
		} catch (SQLException e) {
			logger.error("Db error", e);
		}
		System.exit(code);
	}

	/**
	 * A confirmed exit uses code 2, the same as choosing No after saving.
	 */
	protected void askAndExit() {
		if (0 == JOptionPane.showConfirmDialog(this, getString("msg.ask_exit"), getString("titles.confirm"), JOptionPane.YES_NO_OPTION)) {
			exit(2);
		}
	}

	public static void main(String[] args) {
		
		System.setProperty("jsse.enableSNIExtension", "true");
		
		// -all_settings, in any letter case, turns on showAllSettings.
		for (String arg: args) {
			if (arg.equalsIgnoreCase("-all_settings")) {
				showAllSettings = true;
			}
		}
		
		List<Runnable> afterShow = new ArrayList<>();
		
    	DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();

    	// Half the screen refresh rate, so 60 Hz gives 30; a rate of 0, which DisplayMode reports
    	// when the rate is unknown, falls back to 30.
    	if (dm.getRefreshRate() != 0) {
    		Main.refreshRate = dm.getRefreshRate()  / 2;
    	} else {
    		Main.refreshRate = 30;
    	}
		
        ConfigTask.init();
        
        // Shown non-modally so main can keep loading; the first afterShow task hides it once the
        // main window has opened.
        ConfigTask.ProgressDialog startProgressWindow = new ConfigTask.ProgressDialog(ConfigTask.logoImage, ConfigTask.circle);
        startProgressWindow.setModal(false);
		Utils.centerWindow(startProgressWindow);
        startProgressWindow.setVisible(true);
        
        afterShow.add(() -> startProgressWindow.setVisible(false));
		
		try {

			// The default bundle is loaded first, so messages are available even when main.xml is
			// missing or unreadable.
			resources = ResourceBundle.getBundle("config");
			
			XmlConfiguration config = new XmlConfiguration();
	        File configXmlFile = new File(Main.configPath, "main.xml");
	        
	        if (configXmlFile.exists()) {
	        	try {
	        		JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
			
	        		Unmarshaller u = jc.createUnmarshaller(); 
	        		config = (XmlConfiguration) u.unmarshal(configXmlFile);
			

					// Only the first listed locale is used, both for the bundle and for the
					// server-string language.
					if (config.getLocales() != null && config.getLocales().size() > 0) {
						XmlLocale locale = config.getLocales().get(0);
						resources = ResourceBundle.getBundle("config", new Locale(locale.getLanguage(), locale.getCountry()));
						language = locale.getLanguage();
					}
					// A configuration without an account starts the wizard, as does a missing file
					// or the debug.quickStart property.
					if (config.getAccount() == null) {
						quickStartMode = true;
					}
	
				} catch (Exception e) {
					// If unmarshalling fails, config stays the empty instance created above, and
					// the error dialog waits until the main window is shown.
					logger.error("Error loading file " + configXmlFile, e);
					afterShow.add(() -> JOptionPane.showMessageDialog(null, getString("msg.error.load_config_file", configXmlFile), getString("titles.error"), JOptionPane.ERROR_MESSAGE));
				} 
	        } else {
	        	Main.configPath.mkdirs();
	        	quickStartMode = true;
	        }
	        
	        if ("true".equals(System.getProperty("debug.quickStart"))) {
	        	quickStartMode = true;
	        }
			
			transactionManager = new TransactionManager();
			transactionManager.setCacheable(false);
			
			boolean debugServer = Boolean.parseBoolean(System.getProperty("debug", "false"));
			
			// The debug flag only takes effect when the configured system URL contains
			// 'nightlybuilds'; with no system URL configured, the flag alone decides.
			if (config != null && config.getShop() != null && config.getShop().getSystemUrl() != null) {
				debugServer = debugServer && config.getShop().getSystemUrl().contains("nightlybuilds");
			}
			
			if (debugServer) {
				   // Disable host name and certificate checks for the debug server
				   
				   HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	                    @Override
	                    public boolean verify(String urlHostName, SSLSession session) {
	                        return true;
	                    }
	                });
				   
				   System.setProperty("javax.net.ssl.trustStore ", TransactionManager.class.getName() + "$AllTrustManager");
				   TransactionManager.AllTrustProvider.setAlwaysTrust(true);
			}

			// Started before the panels are created; exit shuts it down again.
			database = new TerminalDatabase();
			database.configuratorStart();
			xmlConfig = config;
			
			// Wizard panels take no arguments and become cards in this order; full-mode panels get
			// the loaded config and become tabs in this order.
			if (Configurator.quickStartMode) {
				panels.add(new UserPasswordPanel());
				panels.add(new DeviceCodePanel());
				panels.add(new PrinterChoosePanel());
				panels.add(new AcquiringChoosePanel());
				panels.add(new AlcoholPanel());
			} else {
				panels.add(new ShopConfigPanel(config));
				panels.add(new AppViewConfigPanel(config));
				
				panels.add(new CustomBannerConfig(config));
				
				panels.add(new PromoOfferConfigPanel(config));
				
				panels.add(new AlcoholPanel(config));

				panels.add(new CashInPanel(config));

				panels.add(new AcquiringPanel(config));

				panels.add(new PrinterPanel(config));
				panels.add(new LanguagePanel(config));
				panels.add(new VendingPanel(config));
				
				panels.add(new CoinsAcceptorPanel(config));
				panels.add(new CoinDispenserPanel(config));
				panels.add(new CoffeePanel(config));
				
				panels.add(new TeaPanel(config));
				
				panels.add(new RelaysConfigurationPanel(config));
				
				panels.add(new HeaterPanel(config));
				panels.add(new CupsDispenserPanel(config));
				panels.add(new IlluminationPanel(config));
				panels.add(new LoyaltyServiceConfig(config));
				
				panels.add(new WebHooksPanel(config));
				
				panels.add(new SoftDrinksPanel(config));
				
			}


			Configurator wnd = new Configurator(afterShow);

			wnd.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			wnd.setVisible(true);
			
		} catch (Exception e) {
			// Any start-up failure is shown in a plain dialog and ends the process with code 1.
			logger.error("Error starting configuration application", e);
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error: " + e.getMessage());
			System.exit(1);
		}
	}
	
	/**
	 * Looks the key up in resources and uses the text as a String.format pattern filled with
	 * params; a missing key returns the key itself, unformatted.
	 */
	public static String  getString(String s, Object... params) {
		try {
			return String.format(resources.getString(s), params);
        } catch (MissingResourceException e) {
        	return s;
        }
	}
	
	/**
	 * Fetches server strings once. Each locale key whose first two letters equal language,
	 * ignoring case, contributes its entries, and on a clash the entry visited later wins. Any
	 * failure resets the map to null so a later call tries again; after a success, even one with
	 * no matching locale, the request is not repeated.
	 */
	public static void checkServerStringsDownloaded() {
		if (serverLocalization == null) {
			try {
				String l = language;
				serverLocalization = new HashMap<>();
				GetLocalizationResponse langData = transactionManager.sendRequest(new GetLocalizationRequest());
				for (Map.Entry<String, Map<String, String>> e : langData.result.entrySet()) {
					if (e.getKey().substring(0, 2).equalsIgnoreCase(l)) {
						for (Map.Entry<String, String> kv : e.getValue().entrySet()) {
							serverLocalization.put(kv.getKey(), kv.getValue());
						}
					}
				}
			} catch (Exception e) {
				serverLocalization = null;
				logger.warn("Couldn't fetch localization data", e);
			}
		}
	}
}
