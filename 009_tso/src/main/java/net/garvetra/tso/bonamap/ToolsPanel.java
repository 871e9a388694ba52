/*
 * Builds the Swing control panel that edits the item currently selected in the shared
 * FlowModel.instance. It stacks three sub-panels: section buttons at the top, action controls in
 * the centre and a status panel at the bottom. The section and action panels each register a
 * selection listener on the model and rebuild their controls from the new selection. User edits go
 * back to the model through setSection, setTime and setValue. When the model reports no selection,
 * both panels disable every control they own.
 */
package net.garvetra.tso.bonamap;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.ActionsSet;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Section;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Target;

/**
 * Панель с управляющими кнопками	.
 */

public class ToolsPanel extends JPanel {

	/**
	 * The three sub-panels are created as field initialisers, so they already exist when the
	 * constructor body places them into the BorderLayout regions.
	 */
	private SectionPanel sectionsPanel = new SectionPanel();
	private ActionsPanel actionsPanel = new ActionsPanel();
	private StatusPanel statusPanel = new StatusPanel();
	
	/**
	 * Единственный конструктор.
	 */
	
	public ToolsPanel() {
		super(new BorderLayout());
		add(sectionsPanel, BorderLayout.NORTH);
		add(actionsPanel, BorderLayout.CENTER);
		add(statusPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Панель с секциями автомата.
	 */
	
	public static class SectionPanel extends JPanel {

		private JToggleButton btnCoffee;
		private JToggleButton btnLeftMixer;
		private JToggleButton btnRightMixer;
		private JToggleButton btnWater;

		private ButtonGroup groupSection;

		/**
		 * Единственный конструктор.
		 */

		public SectionPanel() {
			// The 2x2 grid fills row by row in add order: coffee and water on the top row, left
			// mixer and right mixer on the bottom row.
			super(new GridLayout(2, 2));
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Constructor.getString("titles.sections")));
			
			btnCoffee = new JToggleButton(new ImageIcon(Constructor.loadImage("section_coffee")));
			btnCoffee.setToolTipText(Constructor.getString("tooltip.section.coffee"));
			add(btnCoffee);
			
			btnWater = new JToggleButton(new ImageIcon(Constructor.loadImage("section_water")));
			btnWater.setToolTipText(Constructor.getString("tooltip.section.water"));
			add(btnWater);
			
			btnLeftMixer = new JToggleButton(new ImageIcon(Constructor.loadImage("section_left_mixer")));
			btnLeftMixer.setToolTipText(Constructor.getString("tooltip.section.left_mixer"));
			add(btnLeftMixer);
			
			btnRightMixer = new JToggleButton(new ImageIcon(Constructor.loadImage("section_right_mixer")));
			btnRightMixer.setToolTipText(Constructor.getString("tooltip.section.right_mixer"));
			add(btnRightMixer);
			
			// The ButtonGroup makes the four section buttons mutually exclusive, so at most one
			// section appears chosen at a time.
			groupSection = new ButtonGroup();
			groupSection.add(btnCoffee);
			groupSection.add(btnWater);
			groupSection.add(btnLeftMixer);
			groupSection.add(btnRightMixer);
			
			// Action listeners fire only on user clicks, not on setSelected calls, so refreshing
			// buttons in enableButtons never calls changeSection.
			btnCoffee.addActionListener(a -> changeSection(btnCoffee, Section.COFFEE));
			btnWater.addActionListener(a -> changeSection(btnWater, Section.WATER));
			btnRightMixer.addActionListener(a -> changeSection(btnRightMixer, Section.MIXER_RIGHT));
			btnLeftMixer.addActionListener(a -> changeSection(btnLeftMixer, Section.MIXER_LEFT));
			
			// Refreshes on every selection change in the model, and once immediately so the
			// buttons match whatever is selected when the panel is built.
			FlowModel.instance.addSelectionListener(() -> enableButtons());
			enableButtons();
		}
		
		/**
		 * Pushes the section to the model only when the clicked button ends up selected. Clicking
		 * the already-selected button keeps it selected, so the same section is set again.
		 */
		private void changeSection(JToggleButton btn, Section section) {
			if (btn.isSelected()) {
				FlowModel.instance.setSection(section); 
			}
		}
		
		private void enableButtons() {
			// Inside a ButtonGroup, setSelected(false) on the selected button is ignored. Clearing
			// the group first is what lets every button end up unselected, either with no
			// selection or when the item's section matches none of the four.
			groupSection.clearSelection();
			if (FlowModel.instance.getSelected() == null) {
				btnCoffee.setEnabled(false);
				btnWater.setEnabled(false);
				btnLeftMixer.setEnabled(false);
				btnRightMixer.setEnabled(false);
				
				btnCoffee.setSelected(false);
				btnWater.setSelected(false);
				btnLeftMixer.setSelected(false);
				btnRightMixer.setSelected(false);
				
			} else {
				btnCoffee.setEnabled(true);
				btnWater.setEnabled(true);
				btnLeftMixer.setEnabled(true);
				btnRightMixer.setEnabled(true);
				
				// Exactly one of these comparisons can be true, so a COFFEE item selects only
				// btnCoffee. Any other section value leaves all four unselected after the clear
				// above.
				btnCoffee.setSelected(FlowModel.instance.getSelected().getSection() == Section.COFFEE);
				btnWater.setSelected(FlowModel.instance.getSelected().getSection() == Section.WATER);
				btnLeftMixer.setSelected(FlowModel.instance.getSelected().getSection() == Section.MIXER_LEFT);
				btnRightMixer.setSelected(FlowModel.instance.getSelected().getSection() == Section.MIXER_RIGHT);
				
			}
			
		}
	}
	
	/**
	 * Панель с управляющими кнопками.
	 */
	
	public static class ActionsPanel extends JPanel {

		private JToggleButton btnScrew;
		private JSpinner spinScrewSpeed;
		private JToggleButton btnMixer;
		private JSpinner spinMixerSpeed;
		private JToggleButton btnPump;
		private JSpinner spinPumpSpeed;
		private JSpinner spinTime;
		
		/**
		 * Единственный конструктор.
		 */
		
		public ActionsPanel() {
			super(new MigLayout("fillx"));
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Constructor.getString("titles.actions")));

			JPanel panelTime = new JPanel(new BorderLayout());
			JLabel labelTimeIcon = new JLabel(new ImageIcon(Constructor.loadImage("action_time")));
			labelTimeIcon.setToolTipText(Constructor.getString("tooltip.action.time"));
			labelTimeIcon.setBorder(new BevelBorder(BevelBorder.RAISED));
			panelTime.add(labelTimeIcon, BorderLayout.WEST);
			panelTime.add(new JLabel(Constructor.getString("caption.action.time")), BorderLayout.NORTH);
			// Time runs from 100 to 60000 in steps of 100 and starts at its minimum of 100.
			spinTime = new JSpinner(new SpinnerNumberModel(100, 100, 60000, 100));
			panelTime.add(spinTime, BorderLayout.CENTER);
			add(panelTime, "wrap, growx");
			
			btnScrew = new JToggleButton(new ImageIcon(Constructor.loadImage("action_screw")));
			btnScrew.setToolTipText(Constructor.getString("tooltip.action.set_screw_speed"));
			// Screw speed is limited to 0..255 (0xff), while the mixer and pump spinners below are
			// limited to 0..100.
			spinScrewSpeed = new JSpinner(new SpinnerNumberModel(0, 0, 0xff, 1));
			add(addAction(btnScrew, "caption.action.screw_speed", spinScrewSpeed), "wrap, growx");

			btnMixer = new JToggleButton(new ImageIcon(Constructor.loadImage("action_mixer")));
			btnMixer.setToolTipText(Constructor.getString("tooltip.action.set_mixer_speed"));
			spinMixerSpeed = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
			add(addAction(btnMixer, "caption.action.mixer_speed", spinMixerSpeed), "wrap, growx");

			btnPump = new JToggleButton(new ImageIcon(Constructor.loadImage("action_water")));
			btnPump.setToolTipText(Constructor.getString("tooltip.action.set_pump_speed"));
			spinPumpSpeed = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
			add(addAction(btnPump, "caption.action.water_speed", spinPumpSpeed), "wrap, growx");

			// A spinner fires its change listener on any value change, including setValue calls
			// from updateComponents. Loading a selection can therefore write its own values back
			// into the model.
			spinTime.addChangeListener(e -> FlowModel.instance.setTime(((Number) spinTime.getValue()).intValue()));
			
			// Each toggle writes a boolean on/off flag under its Target, and the matching spinner
			// writes an int speed under a separate speed Target.
			btnMixer.addActionListener(a -> FlowModel.instance.setValue(Target.MIXER, btnMixer.isSelected()));
			spinMixerSpeed.addChangeListener(e -> FlowModel.instance.setValue(Target.MIXER_SPEED, ((Number) spinMixerSpeed.getValue()).intValue()));

			btnPump.addActionListener(a -> FlowModel.instance.setValue(Target.PUMP, btnPump.isSelected()));
			spinPumpSpeed.addChangeListener(e -> FlowModel.instance.setValue(Target.WATER_SPEED, ((Number) spinPumpSpeed.getValue()).intValue()));

			btnScrew.addActionListener(a -> FlowModel.instance.setValue(Target.SCREW, btnScrew.isSelected()));
			spinScrewSpeed.addChangeListener(e -> FlowModel.instance.setValue(Target.SCREW_SPEED, ((Number) spinScrewSpeed.getValue()).intValue()));
			
			FlowModel.instance.addSelectionListener(() -> updateComponents(FlowModel.instance.getSelected()));
			// Starts with every action control disabled, whatever the model holds, until the first
			// selection notification arrives.
			updateComponents(null);
		}
		
		
		/**
		 * Lays out a toggle button on the left, a caption looked up from the given resource key
		 * above, and the spinner filling the rest.
		 */
		private JPanel addAction(JToggleButton btn, String caption, JSpinner spinner) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(btn, BorderLayout.WEST);
			panel.add(new JLabel(Constructor.getString(caption)), BorderLayout.NORTH);
			panel.add(spinner, BorderLayout.CENTER);
			return panel;
		}
		
		/**
		 * A null set disables every control and leaves the current values alone. A non-null set
		 * enables them and loads time, the three on/off flags and the three speeds.
		 */
		private void updateComponents(ActionsSet actions) {
			if (actions == null) {
				spinTime.setEnabled(false);
				
				btnScrew.setEnabled(false);
				spinScrewSpeed.setEnabled(false);
				
				btnPump.setEnabled(false);
				spinPumpSpeed.setEnabled(false);
				
				btnMixer.setEnabled(false);
				spinMixerSpeed.setEnabled(false);
				
			} else {
				spinTime.setEnabled(true);
				
				btnScrew.setEnabled(true);
				spinScrewSpeed.setEnabled(true);
				
				btnPump.setEnabled(true);
				spinPumpSpeed.setEnabled(true);
				
				btnMixer.setEnabled(true);
				spinMixerSpeed.setEnabled(true);
				
				spinTime.setValue(actions.getTime());
				
				// Targets missing from the set fall back to off and speed 0, so a fresh item shows
				// all actions off. The flag values must be Booleans for the cast to succeed.
				btnScrew.setSelected((Boolean) actions.getOrDefault(Target.SCREW, false));
				spinScrewSpeed.setValue(actions.getOrDefault(Target.SCREW_SPEED, 0));
				
				btnPump.setSelected((Boolean) actions.getOrDefault(Target.PUMP, false));
				spinPumpSpeed.setValue(actions.getOrDefault(Target.WATER_SPEED, 0));

				btnMixer.setSelected((Boolean) actions.getOrDefault(Target.MIXER, false));
				spinMixerSpeed.setValue(actions.getOrDefault(Target.MIXER_SPEED, 0));
			}
		}
	}
}
