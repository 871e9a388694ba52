/*
 * Builds a Swing settings page for main-screen view, timer, blocker-screen and loyalty-card
 * options, reading from an XmlConfiguration and writing back to it. The constructor calls five
 * builder methods. Each one makes a titled sub-panel whose widgets start from the configuration's
 * current values, or from fixed defaults when a section is absent, and stores those widgets in
 * fields. saveChanges later reads those fields. It replaces the grid view, timers, blocker screen
 * and main-screen view sections with new objects, and edits the account section in place. A
 * listener ties the default-panel-count checkbox to the enabled state of the rows and columns
 * spinners.
 */
package net.garvetra.tso.config.app;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlBlockerScreenConfig;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlGridView;
import net.garvetra.tso.config.jaxb.main.XmlMainScreenView;
import net.garvetra.tso.config.jaxb.main.XmlTimers;

/**
 * The page is a two-column MigLayout grid: each sub-panel takes half the width and every second
 * add ends the row with wrap, so the five panels fill three rows, the last holding a single panel.
 */
public class AppViewConfigPanel extends ConfigPanel {
	private static final long serialVersionUID = 1L;

	// Appearance
	private JCheckBox checkUseDefaultPanelCount;
	private JCheckBox checkUseHorizontalPanel;

	private JSpinner spinVertViewVertColumns;
	private JSpinner spinVertViewVertRows;

	// Timeouts
	private JCheckBox enableTimeoutForCart;
	private JSpinner spinClearCartPeriodicity;
	private JCheckBox enableTimeoutForLanguage;
	private JSpinner spinComebackLanguagePeriodicity;

	// iBonus authorization
	private JCheckBox checkIntegratedLoyalCardId;
	private JSpinner spinLoyalCardIdLenght;
	private JTextField textLoyalCardIdMask;

	private JTextField textSupportMessage;
	private JTextField textQRCodeLink;

	private JCheckBox checkShowPromoBlock;
	private JCheckBox checkShowLayoutButtons;
	private JCheckBox checkUseNYTheme;

	private JSpinner spinWidthForSideCart;
	private JSpinner spinMainScreenPadding;
	
	protected AppViewConfigPanel(XmlConfiguration config) {
		super("titles.view", config);

		// fillx lets the two columns stretch across the page, and aligny top keeps panels of
		// different heights pinned to the top of their row.
		this.setLayout(new MigLayout("fillx, aligny top", ""));

		add(addAppearanceTab(), "w 50%, growx, aligny top");
		add(addMainScreenViewTab(), "w 50%, growx, aligny top, wrap");
		add(addTimeoutsTab(), "w 50%, growx, aligny top");
		add(addApologiesTab(), "w 50%, growx, aligny top, wrap");
		add(addIBonusAuthTab(), "w 50%, growx, wrap, aligny top");
		
	}
	
	/**
	 * With no main-screen view section, the checkboxes start unchecked, the side cart width starts
	 * at 380 and the padding at 0.
	 */
	public JPanel addMainScreenViewTab() {
		
		JPanel mainScreenViewPanel = new JPanel(new MigLayout("gapx 5"));
		mainScreenViewPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.main.screen.view")));
		
		checkShowPromoBlock = new JCheckBox(Configurator.getString("captions.show.promo"), getConfig().getMainScreenView() == null ? false : getConfig().getMainScreenView().isShowPromo());
		mainScreenViewPanel.add(checkShowPromoBlock, "wrap");
		checkShowLayoutButtons = new JCheckBox(Configurator.getString("captions.show.layout.buttons"), getConfig().getMainScreenView() == null ? false : getConfig().getMainScreenView().isShowLayoutButtons());
		mainScreenViewPanel.add(checkShowLayoutButtons, "wrap");
		checkUseNYTheme = new JCheckBox(Configurator.getString("captions.use.new.year.theme"), getConfig().getMainScreenView() == null ? false : getConfig().getMainScreenView().isNewYearTheme());
		mainScreenViewPanel.add(checkUseNYTheme, "wrap");
		
		mainScreenViewPanel.add(new JLabel(Configurator.getString("captions.side.cart.width")), "wrap");
		// The width may range from 250 up to the display width, in steps of 10. SpinnerNumberModel
		// throws IllegalArgumentException when the start value lies outside its bounds, so a
		// stored width of 2000 on a 1920-pixel display fails here, as does any display narrower
		// than 250.
		spinWidthForSideCart = new JSpinner(new SpinnerNumberModel(getConfig().getMainScreenView() == null ? 380 : getConfig().getMainScreenView().getSideCartWidth(),250, UiResources.getInstance().displayWidth,10));
		// split 2 places the spinner and its px label in one cell.
		mainScreenViewPanel.add(spinWidthForSideCart, "split 2");
		mainScreenViewPanel.add(new JLabel("px"), "wrap");
		
		mainScreenViewPanel.add(new JLabel(Configurator.getString("captions.mainscreen.padding")), "wrap");
		// Padding is limited to 0 through 100 in steps of 1; a stored value outside that range
		// makes the model constructor throw.
		spinMainScreenPadding = new JSpinner(new SpinnerNumberModel(getConfig().getMainScreenView() == null ? 0 : getConfig().getMainScreenView().getPadding(),0,100,1));
		mainScreenViewPanel.add(spinMainScreenPadding,"split 2");
		mainScreenViewPanel.add(new JLabel("px"),"wrap");
		
		return mainScreenViewPanel;
	}
	
	/**
	 * Unlike the other builders, this one reads getBlockerScreenConfig() without a null check, so
	 * the blocker-screen section must exist before the page is built.
	 */
	private JPanel addApologiesTab() {
		JPanel apologiesPanel = new JPanel(new MigLayout("gapx 5"));
		apologiesPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.apologies")));

		apologiesPanel.add(new JLabel(Configurator.getString("captions.support.text")), "wrap");
		// The argument 80 sets the field's preferred width in columns, not a length limit.
		textSupportMessage = new JTextField(80);
		textSupportMessage.setText(getConfig().getBlockerScreenConfig().getSupportMessage());
		apologiesPanel.add(textSupportMessage, "wrap");

		apologiesPanel.add(new JLabel(Configurator.getString("captions.qr.link")), "wrap");
		textQRCodeLink = new JTextField(80);
		textQRCodeLink.setText(getConfig().getBlockerScreenConfig().getQrLink());
		apologiesPanel.add(textQRCodeLink, "wrap");
		return apologiesPanel;
	}

	/**
	 * With no account section, the checkbox starts unchecked and the card id length starts at 12,
	 * within an allowed range of 8 to 25.
	 */
	private JPanel addIBonusAuthTab() {
		JPanel loyalCardConfigPanel = new JPanel(new MigLayout("gapx 5"));
		loyalCardConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				Configurator.getString("captions.client_id_card")));

		checkIntegratedLoyalCardId = new JCheckBox(Configurator.getString("captions.loyal_card_id_guest"),
				getConfig().getAccount() == null ? false : getConfig().getAccount().isClientCardIdUse());
		loyalCardConfigPanel.add(checkIntegratedLoyalCardId, "wrap");
		spinLoyalCardIdLenght = new JSpinner(
				new SpinnerNumberModel(getConfig().getAccount() == null ? 12 : getConfig().getAccount().getClientCardIdLength(), 8, 25, 1));
		loyalCardConfigPanel.add(spinLoyalCardIdLenght, "split 2");
		loyalCardConfigPanel.add(new JLabel(Configurator.getString("captions.symbols")), "wrap");
		loyalCardConfigPanel.add(new JLabel(Configurator.getString("captions.mask.for.check")), "split 2");
		textLoyalCardIdMask = new JTextField(80);
		// Each stored backslash is shown doubled, so a mask stored as \d+ appears as \\d+;
		// saveChanges halves the pairs again before storing.
		textLoyalCardIdMask.setText(getConfig().getAccount() == null ? "" : getConfig().getAccount().getClientCardIdMask().replace("\\", "\\\\"));
		loyalCardConfigPanel.add(textLoyalCardIdMask, "wrap");
		return loyalCardConfigPanel;
	}

	/**
	 * Reads the two activities under the keys cleanCartActivity and comebackLngActivity, the same
	 * keys saveChanges writes back.
	 */
	private JPanel addTimeoutsTab() {
		JPanel timerConfigPanel = new JPanel(new MigLayout("gapx 5"));
		timerConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				Configurator.getString("captions.timers_config")));

		// A fresh XmlTimerActivity, with that class's own defaults, is used only when the timers
		// section or its activity map is missing. If the map exists but lacks the key, get returns
		// null and the fallbacks below apply instead: unchecked and 3.
		XmlTimers.XmlTimerActivity cleanBasketActivity = getConfig().getTimers() != null
				&& getConfig().getTimers().getActivities() != null
						? getConfig().getTimers().getActivities().get("cleanCartActivity")
						: new XmlTimers.XmlTimerActivity();

		enableTimeoutForCart = new JCheckBox(Configurator.getString("captions.timer_for_basket"),
				cleanBasketActivity != null ? cleanBasketActivity.isActivityEnabled() : false);
		timerConfigPanel.add(enableTimeoutForCart, "wrap");
		spinClearCartPeriodicity = new JSpinner(new SpinnerNumberModel(
				cleanBasketActivity != null ? cleanBasketActivity.getActivityTimeout() : 3, 1, 300, 1));
		timerConfigPanel.add(spinClearCartPeriodicity, "split 2");
		timerConfigPanel.add(new JLabel(Configurator.getString("captions.minutes")), "wrap");

		XmlTimers.XmlTimerActivity comebackLngActivity = getConfig().getTimers() != null
				&& getConfig().getTimers().getActivities() != null
						? getConfig().getTimers().getActivities().get("comebackLngActivity")
						: new XmlTimers.XmlTimerActivity();
		enableTimeoutForLanguage = new JCheckBox(Configurator.getString("captions.timer_for_language"),
				comebackLngActivity != null ? comebackLngActivity.isActivityEnabled() : false);
		timerConfigPanel.add(enableTimeoutForLanguage, "wrap");
		spinComebackLanguagePeriodicity = new JSpinner(new SpinnerNumberModel(
				comebackLngActivity != null ? comebackLngActivity.getActivityTimeout() : 3, 1, 300, 1));
		timerConfigPanel.add(spinComebackLanguagePeriodicity, "split 2");
		timerConfigPanel.add(new JLabel(Configurator.getString("captions.minutes")), "wrap");
		
		return timerConfigPanel;
	}

	/**
	 * The rows and columns spinners sit in their own nested panel so that one loop over its
	 * children can enable or disable them together.
	 */
	private JPanel addAppearanceTab() {
		JPanel viewPanel = new JPanel(new MigLayout("gapx 20", ""));
		viewPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				Configurator.getString("captions.view_config")));

		checkUseDefaultPanelCount = new JCheckBox(Configurator.getString("captions.use.default.panels.count"),
				getConfig().getMainScreenView() == null ? false : getConfig().getMainScreenView().isUseDefaultPanelCount());
		viewPanel.add(checkUseDefaultPanelCount, "wrap, span 4");
		
		checkUseHorizontalPanel = new JCheckBox(Configurator.getString("captions.use.horizontal.panels"),
				getConfig().getMainScreenView() == null ? false : getConfig().getMainScreenView().isUseHorizontalPanel());
		viewPanel.add(checkUseHorizontalPanel, "wrap, span 4");

		JPanel checks = new JPanel(new MigLayout("gapx 20", ""));

		// Selecting the default-count checkbox disables every child of the nested panel, including
		// its labels; clearing it enables them again.
		checkUseDefaultPanelCount.addActionListener(e -> {
			for (Component comp : checks.getComponents()) {
				comp.setEnabled(!checkUseDefaultPanelCount.isSelected());
			}
		});
		
		viewPanel.add(checks, "wrap, span 4");

		checks.add(new JLabel(Configurator.getString("captions.panel.counts") + ":"), "wrap 10, span 4");

		spinVertViewVertColumns = new JSpinner(new SpinnerNumberModel(
				getConfig().getvGridView() != null ? getConfig().getvGridView().getColumns() : 4, 1, 10, 1));
		checks.add(spinVertViewVertColumns);
		checks.add(new JLabel(Configurator.getString("captions.columns")), "");
		spinVertViewVertRows = new JSpinner(new SpinnerNumberModel(
				getConfig().getvGridView() != null ? getConfig().getvGridView().getRows() : 3, 1, 10, 1));
		checks.add(spinVertViewVertRows);
		checks.add(new JLabel(Configurator.getString("captions.rows")), "wrap");
		
		// The listener fires only on later clicks, so this loop sets the initial enabled state to
		// match the checkbox as loaded.
		for (Component comp : checks.getComponents()) {
			comp.setEnabled(!checkUseDefaultPanelCount.isSelected());
		}
		
		return viewPanel;
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// A new grid view always replaces the old one. While the default count is selected it is
		// stored as 4 by 4, although a page built without a grid view section shows 4 columns by 3
		// rows.
		XmlGridView vGridView = new XmlGridView();

		if (!checkUseDefaultPanelCount.isSelected()) {
			vGridView.setColumns((Integer) spinVertViewVertColumns.getValue());
			vGridView.setRows((Integer) spinVertViewVertRows.getValue());
		} else {
			vGridView.setColumns(4);
			vGridView.setRows(4);
		}

		config.setvGridView(vGridView);

		// saveChanges calls getAccount() without a null check, so the account section must exist
		// when saving. An empty field keeps the stored mask by setting it to itself; otherwise
		// each double backslash becomes one, so \\d+ is stored as \d+.
		if (!textLoyalCardIdMask.getText().isEmpty())
			config.getAccount().setClientCardIdMask(textLoyalCardIdMask.getText().replace("\\\\", "\\"));
		else {
			config.getAccount().setClientCardIdMask(config.getAccount().getClientCardIdMask());
		}
		config.getAccount().setClientCardIdLength((Integer) spinLoyalCardIdLenght.getValue());
		config.getAccount().setClientCardIdUse(checkIntegratedLoyalCardId.isSelected());

		// The new timers object holds only these two keys, so any other activities in the previous
		// timers section are not carried over.
		XmlTimers timers = new XmlTimers();
		XmlTimers.XmlTimerActivity cleanCartActivity = new XmlTimers.XmlTimerActivity(enableTimeoutForCart.isSelected(),
				(Integer) spinClearCartPeriodicity.getValue());
		timers.getActivities().put("cleanCartActivity", cleanCartActivity);
		XmlTimers.XmlTimerActivity comebackLngActivity = new XmlTimers.XmlTimerActivity(enableTimeoutForLanguage.isSelected(),
				(Integer) spinComebackLanguagePeriodicity.getValue());
		timers.getActivities().put("comebackLngActivity", comebackLngActivity);
		config.setTimers(timers);

		// The blocker-screen section is rebuilt with only these two fields set, straight from the
		// text fields.
		XmlBlockerScreenConfig blocker = new XmlBlockerScreenConfig();
		blocker.setSupportMessage(textSupportMessage.getText());
		blocker.setQrLink(textQRCodeLink.getText());
		config.setBlockerScreenConfig(blocker);
		
		// Fields of XmlMainScreenView that this page does not set keep that class's defaults,
		// since a new object replaces the stored one.
		XmlMainScreenView mainScreenConfig = new XmlMainScreenView();
		mainScreenConfig.setShowLayoutButtons(checkShowLayoutButtons.isSelected());
		mainScreenConfig.setShowPromo(checkShowPromoBlock.isSelected());
		mainScreenConfig.setSideCartWidth((Integer) spinWidthForSideCart.getValue());
		mainScreenConfig.setNewYearTheme(checkUseNYTheme.isSelected());
		mainScreenConfig.setUseDefaultPanelCount(checkUseDefaultPanelCount.isSelected());
		mainScreenConfig.setUseHorizontalPanel(checkUseHorizontalPanel.isSelected());
		mainScreenConfig.setPadding((Integer)spinMainScreenPadding.getValue());
		config.setMainScreenView(mainScreenConfig);
	}

}
