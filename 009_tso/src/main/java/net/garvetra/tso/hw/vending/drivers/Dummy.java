/*
 * Emulates a spiral vending dispenser without hardware. Opening and closing do nothing, lift moves
 * are only logged, and each dispense blocks for five seconds before it is logged. Its
 * configuration panel lets the user give each of up to eight shelves a width of 8 or 12 cells and
 * a capacity per cell, then writes them back into the vending configuration. The panel reads the
 * config passed to the constructor when it is built, and per-shelf listeners keep the cell fields
 * in step with the chosen width.
 */
package net.garvetra.tso.hw.vending.drivers;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlShelfCellConfig;
import net.garvetra.tso.config.jaxb.main.XmlShelfConfig;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.vending.ItemDispenseException;
import net.garvetra.tso.hw.vending.VendingDispenser;

public class Dummy implements VendingDispenser.SpiralDispense, ConfigurableDevice {
	
	/**
	 * These bound the configuration grid: shelf rows 0-7 and cell columns 0-11.
	 */
	public static final int MAX_SHELVES = 8;
	public static final int MAX_CELLS = 12;	
	
	/**
	 * May be null; the panel then starts with every shelf disabled and every cell field empty and
	 * read-only.
	 */
	private XmlVendingConfig config;
	
	public Dummy(XmlVendingConfig config) {
		this.config = config;
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public String getModelName() {
		return "Vending Dispenser emulation";
	}

	@Override
	public void open() throws DeviceNotFoundException {}

	@Override
	public void close() {}

	@Override
	public boolean hasLift() {
		return true;
	}
	
	/**
	 * Reports true, so any code branching on this flag treats the emulator as a SNEK board.
	 */
	@Override
	public boolean isSnekBoard() {
		return true;
	}	

	@Override
	public void repositionLift(int level) {
		Main.logger.info("Reposition lift to {}", level);		
	}

	@Override
	public void dispenseItem(int shelf, int cell) throws ItemDispenseException {
	      // Mimics a mechanical dispense by blocking for five seconds. An interrupt cuts the wait
	      // short and restores the interrupt flag, but the method still logs and returns normally
	      // without throwing.
	      try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
            Thread.currentThread().interrupt();
		}
	      Main.logger.info("Dispensing emulation at shelf {}, cell {}", shelf, cell);
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}
	
	public class DummyPanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		/**
		 * Both maps are keyed by shelf index 0-7. Each list holds exactly MAX_CELLS fields in cell
		 * order, and the listeners and saveChanges look them up by the same index.
		 */
		private Map<Integer, List<JTextField>> shelves = new HashMap<>();
		private Map<Integer, JComboBox<String>> shelfSizes = new HashMap<>();
		
		public DummyPanel() {
			super(new MigLayout("aligny top, alignx left"));
			
			JPanel cellConfigPanel = new JPanel(new MigLayout("fillx"));
			cellConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
		            Configurator.getString("captions.vending.cell_sizes")));
			
			cellConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
		            Configurator.getString("captions.vending.cell_sizes")));			
			// Shelves are added from the highest index down, so the top row is labelled 8 and the
			// bottom row 1.
			for (int shelf = MAX_SHELVES - 1; shelf >= 0; shelf --) {
				XmlShelfConfig shelfConfig = config == null ? null : config.getShelf(shelf);
				cellConfigPanel.add(new JLabel(Integer.toString(shelf + 1)), "newline");				

				// Index 0 means disabled. The other entries are parsed as the shelf width, so they
				// must stay numeric strings.
				JComboBox<String> cb = new JComboBox<>(new String[] {Configurator.getString("captions.vending.cell_disabled"), "8", "12"});
				cellConfigPanel.add(cb);
				shelfSizes.put(shelf, cb);
				
				// The listener is attached before the stored width is selected below. That
				// selection therefore fires it, which locks and clears every field past the width.
				cb.addItemListener(new ShelfSizeChanger(shelf));
				
				int cellsCount = 0;
				if (shelfConfig != null) 
					cellsCount = shelfConfig.getWidth();	
				
				List<JTextField> cells = new ArrayList<>();
				shelves.put(shelf, cells);
				
				for (int i = 0; i < MAX_CELLS; i++) {
					JTextField tf = new JTextField(2);
					// For example, a stored width of 8 makes fields 0-7 editable and fields 8-11
					// read-only.
					tf.setEditable(i < cellsCount);
					cells.add(tf);
					cellConfigPanel.add(tf);

					if (shelfConfig != null) {
						XmlShelfCellConfig cellConfig = shelfConfig.getCell(i);
						if (cellConfig != null)
							tf.setText(Integer.toString(cellConfig.getCapacity()));
					}
				}
				
				if (shelfConfig != null) {
					cb.setSelectedItem(Integer.toString(cellsCount));
				}
			}
			
			add(cellConfigPanel);
		}
		
		private class ShelfSizeChanger implements ItemListener {
			
			private int shelf;

			public ShelfSizeChanger(int shelf) {
				this.shelf = shelf;
			}

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the SELECTED half of a change is handled; the DESELECTED event for the
				// previous item is ignored.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					JComboBox<String> cb = shelfSizes.get(shelf);
					List<JTextField> fields = shelves.get(shelf);
					
					int w = 0;
					if (cb.getSelectedIndex() > 0) {						
						w = Integer.parseInt((String)cb.getSelectedItem());
					}
					
					// Fields past the width are emptied as well as locked, and saveChanges skips
					// read-only fields, so their values are lost when the width shrinks.
					for (int i = 0; i < fields.size(); i ++) {
						if (i < w) {
							fields.get(i).setEditable(true);
						} else {
							fields.get(i).setEditable(false);
							fields.get(i).setText("");
						}
					}
				}
			}
			
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			((XmlVendingConfig)config).setSerialSettings(null);
			List<XmlShelfConfig> xmlShelves = new ArrayList<>();
			// Shelf i is written with pos i. A disabled shelf, or one with no filled cell, is left
			// out entirely.
			for (int i = 0; i < MAX_SHELVES; i ++) {
				JComboBox<String> cb = shelfSizes.get(i);
				
				int width = 0;
				if (cb.getSelectedIndex() > 0) {						
					width = Integer.parseInt((String)cb.getSelectedItem());
				}				
				if (width > 0) {					
					XmlShelfConfig shelfConfig = new XmlShelfConfig();
					shelfConfig.setWidth(width);
					shelfConfig.setPos(i);
					
					List<XmlShelfCellConfig> cells = new ArrayList<>();

					for (int j = 0; j < MAX_CELLS; j ++) {
						JTextField tf = shelves.get(i).get(j);
						// Only editable, non-blank fields count. Integer.parseInt throws
						// NumberFormatException, which is an IllegalArgumentException; the bad
						// field then gets focus and the save aborts with a message quoting its
						// text. Any capacity that parses is stored, including zero or a negative
						// number.
						if (tf.isEditable() && !tf.getText().trim().isEmpty()) {
							try {
								XmlShelfCellConfig xmlCell = new XmlShelfCellConfig();
								xmlCell.setPos(j);
								xmlCell.setCapacity(Integer.parseInt(tf.getText().trim()));
								cells.add(xmlCell);
							} catch (IllegalArgumentException e) {
								tf.requestFocus();
								throw new ConfigurationException(Configurator.getString("msg.incorrect_cell_capacity", 
										tf.getText()));
							}							
						}
					}					
					if (!cells.isEmpty()) {
						shelfConfig.setCells(cells);
						xmlShelves.add(shelfConfig);						
					}
				}
			}
			// When no shelf qualifies, setShelves is not called, so whatever shelves the config
			// object already held stay in it.
			if (!xmlShelves.isEmpty())
				((XmlVendingConfig)config).setShelves(xmlShelves);
		}

		@Override
		public void applyDetectedSettings(Object config) {}
		
	}


}
