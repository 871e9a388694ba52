/*
 * Lets the user choose which interface languages are enabled, their order and each one's country,
 * or leave the choice to the system locale. Candidate languages come from numbered keys in
 * mainProperties. The configured locales then mark and reorder them, so the list holds a leading
 * block of enabled rows followed by disabled ones. Selecting a row fills the details pane, whose
 * check box and country combo write into the shared LocaleWrapper objects in langModel.
 * saveChanges turns the enabled block into the configuration's locale list.
 */
package net.garvetra.tso.config.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlLocale;

public class LanguagePanel extends ConfigPanel {
	private static final long serialVersionUID = 1L;
	private JList<LocaleWrapper> listSelected;
	private DefaultListModel<LocaleWrapper> langModel;	
	private JLabel labelLanguage;
	private JComboBox<CountryWrapper> comboCountry;
	private JCheckBox checkEnableLanguage;
	private JButton btnMoveUp;
	private JButton btnMoveDown;
	private JPanel detailsPane;
	private JPanel panelList;
	/**
	 * Checked means no explicit locales: the list and details panes are hidden, and saving clears
	 * the stored locales.
	 */
	private JCheckBox checkAutoLocale = new JCheckBox(Configurator.getString("captions.auto_locale"));
	
	public LanguagePanel(XmlConfiguration config) {
		super("titles.languages", config);

		add(checkAutoLocale, "spanx 2, wrap");
		checkAutoLocale.setSelected(config.getLocales() == null || config.getLocales().isEmpty());
		
		langModel = new DefaultListModel<>();
		listSelected = new JList<>(langModel);
		listSelected.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		listSelected.setCellRenderer(new LocaleRenderer()); 

		listSelected.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				listSelected.getCellBounds(listSelected.getSelectedIndex(), listSelected.getSelectedIndex());
			}
		});

		panelList = new JPanel(new MigLayout("fillx, ins 0"));
		panelList.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.avail_languages")));
		panelList.add(listSelected, "spanx 2, wrap, grow, pushy");
		add(panelList, "grow, w 50%, pushy");
		
		btnMoveUp = new JButton(new ImageIcon(getClass().getResource("/config/up.png")));
		panelList.add(btnMoveUp, "pushx, alignx right");
		btnMoveDown = new JButton(new ImageIcon(getClass().getResource("/config/down.png")));
		panelList.add(btnMoveDown, "gapx 40, pushx, alignx left");

		// Reads language.1, language.2 and so on until the first missing number, so a gap ends the
		// scan. Each language's country.<lang>.N keys are read the same way. A language with no
		// countries is skipped, and its first listed country becomes the default. Example: en with
		// country.en.1=GB and country.en.2=US adds a disabled en/GB row offering both.
		int i = 1;
		while (true) {
			String langCode = mainProperties.getProperty("language." + i);
			if (langCode == null)
				break;

			List<String> countries = new ArrayList<>();
			int j = 1;
			while (true) {
				String countryCode = mainProperties.getProperty("country." + langCode + "." + j);
				if (countryCode == null)
					break;
				countries.add(countryCode);
				j++;	
			}
			
			if (!countries.isEmpty())
				langModel.addElement(new LocaleWrapper(false, langCode, countries.get(0), countries));

			i++;
		}
		
		// With no locales configured, the JVM default locale is written into the passed
		// configuration so it becomes the single enabled row. The auto box was already set from
		// the empty list, so the panel still opens in auto mode.
		if (config.getLocales() == null || config.getLocales().isEmpty()) {
			XmlLocale mainLocale = new XmlLocale();
			mainLocale.setLanguage(Locale.getDefault().getLanguage());
			if (Locale.getDefault().getCountry() != null)
				mainLocale.setCountry(Locale.getDefault().getCountry());
			config.setLocales(new ArrayList<>());
			config.getLocales().add(mainLocale);
		}

		// Each configured locale's language is moved to the next leading slot, so the enabled languages lead the
		// list in configured order. A locale whose language is not in the properties is ignored.
		// The stored country is taken even if it is not among the listed countries.
		if (config.getLocales() != null && !config.getLocales().isEmpty()) {
			int placed = 0;
			for (int k = 0; k < config.getLocales().size(); k++) {
				XmlLocale l = config.getLocales().get(k);
				for (int m = 0; m < langModel.size(); m++) {
					LocaleWrapper lw = langModel.get(m);
					if (lw.getLanguage().equals(l.getLanguage())) {
						lw.setEnabled(true);
						langModel.remove(m);
						langModel.add(placed++, lw);
						lw.setCountry(l.getCountry());
						break;
					}
				}
			}
		}
		
		detailsPane = new JPanel(new MigLayout("fillx"));
		detailsPane.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.settings")));
		add(detailsPane, "grow, w 50%");

		checkEnableLanguage = new JCheckBox(Configurator.getString("captions.enable_language"));
		detailsPane.add(checkEnableLanguage, "wrap 20");
		
		detailsPane.add(new JLabel(Configurator.getString("captions.language")), "wrap");
		labelLanguage = new JLabel();
		detailsPane.add(labelLanguage, "wrap 20");
		detailsPane.add(new JLabel(Configurator.getString("captions.country")), "wrap");
		comboCountry = new JComboBox<>();
		detailsPane.add(comboCountry, "wrap");
		
		// Adding the first country to the emptied combo selects it and fires the item listener
		// below, which writes that country into the wrapper. The stored country is restored only
		// when the loop finds it, so a stored country that is not listed is replaced by the first
		// listed one.
		listSelected.addListSelectionListener(e -> {
				comboCountry.removeAllItems();
				int index = listSelected.getSelectedIndex();
				if (index == -1) {
					labelLanguage.setText("");
					checkEnableLanguage.setEnabled(false);
					comboCountry.setEnabled(false);
					enableMoveButtons();
				} else {
					checkEnableLanguage.setEnabled(true);
					comboCountry.setEnabled(true);
					LocaleWrapper v = langModel.get(index);
					checkEnableLanguage.setSelected(v.isEnabled());
					Locale locale = new Locale(v.getLanguage(), v.getCountry());
					labelLanguage.setText(locale.getDisplayLanguage());
					String selCountry = v.getCountry();
					for (String c : v.getCountries()) {
						CountryWrapper w = new CountryWrapper(c);
						comboCountry.addItem(w);
						if (w.getCountry().equals(selCountry))
							comboCountry.setSelectedItem(w);
					}
					enableMoveButtons();
				}
			}
		);
		
		comboCountry.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				int countryIndex = comboCountry.getSelectedIndex();
				if (countryIndex != -1) {
					CountryWrapper w = comboCountry.getItemAt(countryIndex);
					
					int nLocale = listSelected.getSelectedIndex();
					if (nLocale != -1) {
						langModel.get(nLocale).setCountry(w.getCountry());
					}
					listSelected.repaint();
				}
			}
		});

		// The row is first moved to the boundary of the enabled block and only then has its flag
		// changed, which keeps the enabled rows contiguous. The move changes the row's index, so
		// the selection is read again afterwards.
		checkEnableLanguage.addActionListener(e -> {
			int nLocale = listSelected.getSelectedIndex();
			boolean sel = checkEnableLanguage.isSelected();
			
			if (checkEnableLanguage.isSelected()) {
				pullUpLanguage(nLocale);
			} else {
				pushDownLanguage(nLocale);
			}
			
			nLocale = listSelected.getSelectedIndex();
			langModel.get(nLocale).setEnabled(sel);

			// The moves change the selection, and the selection listener resets the box from the
			// still-old flag, so the user's choice is put back here.
			checkEnableLanguage.setSelected(sel);
			enableMoveButtons();
			listSelected.repaint();
		});

		// The move buttons are active only on enabled rows, so swaps stay inside the enabled
		// block; the index checks guard the two ends of the list.
		btnMoveUp.addActionListener(e -> {
			int index = listSelected.getSelectedIndex();
			if (index > 0)
				swapLanguages(index, index - 1);
			listSelected.repaint();
			enableMoveButtons();
		});
		btnMoveDown.addActionListener(e-> {
			int index = listSelected.getSelectedIndex();
			if (index < langModel.getSize() - 1)
				swapLanguages(index, index + 1);
			listSelected.repaint();
			enableMoveButtons();
		});
		
		checkAutoLocale.addActionListener(e -> updateLangPanels());
		
		checkEnableLanguage.setEnabled(false);
		enableMoveButtons();
		updateLangPanels();
	}
	
	private void updateLangPanels() {
		panelList.setVisible(!checkAutoLocale.isSelected());
		detailsPane.setVisible(!checkAutoLocale.isSelected());
	}
	
	/**
	 * Moves the row to the last slot of the enabled block; clearing its flag afterwards makes it
	 * the first disabled row. Example: A, B and C are enabled and D is not; unchecking A gives i =
	 * 3 and the order B, C, A, D, with A selected at index 2.
	 */
	protected void pushDownLanguage(int position) {
		int i = 0;
		for (; i < langModel.getSize() && langModel.get(i).isEnabled(); i++);
		
		if (position == i) return;
		
		LocaleWrapper v = langModel.get(position);
		langModel.remove(position);
		langModel.add(i - 1, v);
		listSelected.setSelectedIndex(i - 1);
	}

	/**
	 * Moves the row to the first disabled slot; setting its flag afterwards makes it the last
	 * enabled row. Example: A is enabled and B, C, D are not; checking D gives i = 1 and the order
	 * A, D, B, C. A row already in that slot, or an all-enabled list, is left alone.
	 */
	protected void pullUpLanguage(int position) {
		int i = 0;
		for (; i < langModel.getSize() && langModel.get(i).isEnabled(); i++);

		if (position == i || i == langModel.getSize()) return;
		
		LocaleWrapper v = langModel.get(position);
		langModel.remove(position);
		langModel.add(i, v);
		listSelected.setSelectedIndex(i);
	}


	/**
	 * set does not move the selection, so it is moved by hand to keep following the row that
	 * moved; callers pass the selected index as first.
	 */
	protected void swapLanguages(int first, int second) {
		LocaleWrapper v1 = langModel.get(first);
		LocaleWrapper v2 = langModel.get(second);
		langModel.set(first, v2);
		langModel.set(second, v1);
		if (listSelected.getSelectedIndex() == first)
			listSelected.setSelectedIndex(second);
	}


	/**
	 * Up is allowed for any enabled row except the first. Down is allowed only when the next row
	 * is also enabled, so a row cannot leave the enabled block. Unselected or disabled rows get
	 * neither button.
	 */
	protected void enableMoveButtons() {
		int index = listSelected.getSelectedIndex();
		if (index == -1) {
			btnMoveDown.setEnabled(false);
			btnMoveUp.setEnabled(false);
		} else {
			LocaleWrapper v = langModel.get(index);
			if (!v.isEnabled()) {
				btnMoveDown.setEnabled(false);
				btnMoveUp.setEnabled(false);
			} else {
				btnMoveUp.setEnabled(index > 0);
				btnMoveDown.setEnabled(index < langModel.getSize() - 1 && langModel.get(index + 1).isEnabled());
			}
		}
			
	}
	
	/**
	 * One candidate language with its enabled flag, chosen country, offered countries and flag
	 * icon. The listeners edit these instances in place inside langModel.
	 */
	public static class LocaleWrapper {
		private boolean enabled;
		private String language;
		private String country;
		private List<String> countries;
		private Icon flag;
		
		public LocaleWrapper(boolean enabled, String language, String country, List<String> countries) {
			this.enabled = enabled;
			this.language = language;
			this.country = country;
			this.countries = countries;
			try {
				// The icon is read from the mdpi folder under Main.resourcesPath. If the read
				// fails, the flag stays null and the renderer shows no icon.
				flag = new ImageIcon(ImageIO.read(new File(new File(Main.resourcesPath, "mdpi"), "icon_lang_" + language + ".png")));
			} catch (IOException e) {
				System.err.println("No flag, lang - " + language);
			}
		}

		public boolean isEnabled() {
			return enabled;
		}
		public String getLanguage() {
			return language;
		}
		public String getCountry() {
			return country;
		}
		public List<String> getCountries() {
			return countries;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public Icon getFlag() {
			return flag;
		}
		
	}

	/**
	 * The combo box displays its items through toString, so users see the country's display name
	 * while the code is kept for saving.
	 */
	private static class CountryWrapper {
		private String country;
		private String dispName;
		public CountryWrapper(String country) {
			this.country = country;
			Locale l = new Locale(Locale.getDefault().getLanguage(), country);
			dispName = l.getDisplayCountry();
		}
		public String getCountry() {
			return country;
		}
		@Override
		public String toString() {
			return dispName;
		}
	}
	
	
	/**
	 * One panel is reused for every row, so each call overwrites every part to keep nothing over
	 * from the previous row.
	 */
	public class LocaleRenderer implements ListCellRenderer<LocaleWrapper> {
		private JPanel component = new JPanel(new MigLayout("fillx, gap 5"));
		private JLabel labelFlag = new JLabel();
		private JLabel labelLanguage = new JLabel();
		private JLabel labelCountry = new JLabel();
		JCheckBox checkSelected = new JCheckBox();

		public LocaleRenderer() {
			checkSelected.setBackground(null);

			component.add(checkSelected, "aligny center, spany 2");
			component.add(labelFlag, "w 61!, h 37!, spany 2");
			component.add(new JLabel(Configurator.getString("captions.language") + ":"));
			component.add(labelLanguage, "pushx, alignx left, wrap");
			component.add(new JLabel(Configurator.getString("captions.country") + ":"));
			component.add(labelCountry, "pushx, alignx left, wrap");
		}
		
		@Override
		public Component getListCellRendererComponent(JList<? extends LocaleWrapper> list, LocaleWrapper value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value.getFlag() != null)
				labelFlag.setIcon(value.getFlag());
			else
				labelFlag.setIcon(null);
			checkSelected.setSelected(value.isEnabled());
			
			Locale locale = new Locale(value.getLanguage(), value.getCountry());
			labelLanguage.setText(locale.getDisplayLanguage());					
			labelCountry.setText(locale.getDisplayCountry());
		
			if (isSelected) {
				component.setBackground(list.getSelectionBackground());
			} else {
				component.setBackground(null);
			}
			
			// Both borders are one pixel wide, so a change of focus does not shift the row's
			// contents.
			if (cellHasFocus) {
				component.setBorder(new LineBorder(Color.black, 1));
			} else {
				component.setBorder(new EmptyBorder(1, 1, 1, 1));
			}

			return component;
		}
	}

	/**
	 * Auto mode stores a null locale list. Otherwise the first row must be enabled, or a
	 * ConfigurationException with msg.no_languages is thrown. The leading enabled rows are saved
	 * in order with their chosen countries, stopping at the first disabled row.
	 */
	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		if (checkAutoLocale.isSelected()) {
			config.setLocales(null);
			return;
		}
		if (langModel.size() == 0 || !langModel.get(0).isEnabled())
			throw new ConfigurationException(Configurator.getString("msg.no_languages"));
		
		List<XmlLocale> locales = new ArrayList<>();
		for (int i = 0; i < langModel.size() && langModel.get(i).isEnabled(); i++) {
			XmlLocale l = new XmlLocale();
			l.setLanguage(langModel.get(i).getLanguage());
			l.setCountry(langModel.get(i).getCountry());
			locales.add(l);
		}
		
		config.setLocales(locales);
	}
}
