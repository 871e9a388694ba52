/*
 * Shows machine status as a grid of icons plus a temperature reading, where each icon's enabled
 * state marks that part as on or off. It stores itself in a static field and subscribes to
 * ConnectionModel.instance, which must exist before construction. Any connection state change or
 * error greys out every indicator and resets the temperature. Each info map from the model sets
 * only the indicators whose keys it contains.
 */
package net.garvetra.tso.bonamap;

import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.bonamap.ConnectionModel.ConnectionListener;
import net.garvetra.tso.bonamap.ConnectionModel.ConnectionState;
import net.garvetra.tso.bonamap.ConnectionModel.InfoListener;

public class StatusPanel extends JPanel {
	/**
	 * Holds the most recently constructed panel.
	 */
	public static StatusPanel instance;
	private JLabel labelValve;
	private JLabel labelHeating;
	private JLabel labelHeated;
	private JLabel labelMinipump;
	private JLabel labelFunnel;
	private JLabel labelFloat;
	private JLabel labelTempIcon;
	private JLabel labelTemp;

	public StatusPanel() {
		// Four cells per row, so the eight labels form two rows in the order they are added.
		super(new MigLayout("wrap 4"));
		instance = this;
		
		labelValve = new JLabel(new ImageIcon(Constructor.loadImage("status_valve")));
		labelValve.setToolTipText(Constructor.getString("tooltip.status.valve"));
		add(labelValve);
		labelFunnel = new JLabel(new ImageIcon(Constructor.loadImage("status_funnel")));
		labelFunnel.setToolTipText(Constructor.getString("tooltip.status.funnel"));
		add(labelFunnel);
		labelHeating = new JLabel(new ImageIcon(Constructor.loadImage("status_heating")));
		labelHeating.setToolTipText(Constructor.getString("tooltip.status.heating"));
		add(labelHeating);
		labelHeated = new JLabel(new ImageIcon(Constructor.loadImage("status_heated")));
		labelHeated.setToolTipText(Constructor.getString("tooltip.status.heated"));
		add(labelHeated);
		labelMinipump = new JLabel(new ImageIcon(Constructor.loadImage("status_pump")));
		labelMinipump.setToolTipText(Constructor.getString("tooltip.status.pump"));
		add(labelMinipump);
		labelFloat = new JLabel(new ImageIcon(Constructor.loadImage("status_float")));
		labelFloat.setToolTipText(Constructor.getString("tooltip.status.float"));
		add(labelFloat);
		labelTempIcon = new JLabel(new ImageIcon(Constructor.loadImage("status_temp")));
		labelTempIcon.setToolTipText(Constructor.getString("tooltip.status.temperature"));
		add(labelTempIcon);
		// Starts with the same text that updateLabels writes on reset.
		labelTemp = new JLabel("0°C");
		add(labelTemp);
		
		ConnectionModel.instance.addListener(new ConnectionListener() {
			@Override
			public void onStateChanged(ConnectionState state) {
				updateLabels();
			}
			
			@Override
			public void onConnectionError(Exception e) {
				updateLabels();
			}
		});
		ConnectionModel.instance.addInfoListener(new InfoListener() {
			@Override
			public void onInfo(Map<String, Object> info) {
				updateInfo(info);
			}
		});
	}
	
	/**
	 * Runs on every connection state change and error, whatever the new state. Indicators
	 * therefore light up again only when a later info map arrives. labelTempIcon is never changed.
	 */
	private void updateLabels() {
		labelValve.setEnabled(false);
		labelHeating.setEnabled(false);
		labelHeated.setEnabled(false);
		labelMinipump.setEnabled(false);
		labelFunnel.setEnabled(false);
		labelFloat.setEnabled(false);
		labelTemp.setText("0°C");
	}
	
	/**
	 * Every key is optional, and a missing or null entry leaves its label as it was. Values are
	 * cast directly, so a value of another type throws ClassCastException. Numeric flags mean on
	 * for any nonzero int value: 1 enables the icon and 0 disables it.
	 */
	private void updateInfo(Map<String, Object> info) {
		String valve = (String)info.get("Valve");
		if(valve != null) {
			// The comparison ignores case, so "OPEN" and "open" both enable the valve icon; any
			// other string disables it.
			labelValve.setEnabled(valve.equalsIgnoreCase("Open"));
		}
		Number heating = (Number)info.get("Heating");
		if(heating != null) {
			labelHeating.setEnabled(heating.intValue() != 0);
		}
		Number heated = (Number)info.get("Heated");
		if(heated != null) {
			labelHeated.setEnabled(heated.intValue() != 0);
		}
		Number fl = (Number)info.get("Float");
		if(fl != null) {
			labelFloat.setEnabled(fl.intValue() != 0);
		}
		Number funnel = (Number)info.get("FunnelMoving");
		if(funnel != null) {
			labelFunnel.setEnabled(funnel.intValue() != 0);
		}
		Number pump = (Number)info.get("Minipump");
		if(pump != null) {
			labelMinipump.setEnabled(pump.intValue() != 0);
		}
		Number temp = (Number)info.get("ToC");
		if(temp != null) {
			// Rounds to one decimal using the default locale, e.g. 92.36 becomes "92.4°C".
			labelTemp.setText(String.format("%.1f°C", temp.doubleValue()));
		}
	}
}
