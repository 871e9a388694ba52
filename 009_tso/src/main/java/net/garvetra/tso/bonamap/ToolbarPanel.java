/*
 * Builds the main toolbar in three titled groups and wires each button to FlowModel.instance or
 * ConnectionModel.instance; both must exist before construction. Clicks never enable or disable
 * buttons directly. Instead, every selection change, flow change, connection event and execution
 * event funnels into updateButtons, which recomputes all button states from the models' current
 * values. Saving and loading a scenario go through ScenarioDialog, and an IllegalArgumentException
 * from the model is shown as a message.
 */
package net.garvetra.tso.bonamap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.bonamap.ConnectionModel.ConnectionListener;
import net.garvetra.tso.bonamap.ConnectionModel.ConnectionState;
import net.garvetra.tso.bonamap.ConnectionModel.ExecutionListener;
import net.garvetra.tso.bonamap.ConnectionModel.ExecutionState;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.ActionsSet;

public class ToolbarPanel extends JPanel {
	private JToggleButton btnConnect;
	private JButton btnStart;
	private JButton btnAddAction;
	private JButton btnDeleteAction;
	private JButton btnMoveLeft;
	private JButton btnMoveRight;
	private JButton btnExecute;
	private JButton btnStep;
	private JButton btnOpen;
	private JButton btnSave;
	
	public ToolbarPanel() {
		super(new MigLayout("alignx left"));
		
		JPanel panelMachine = new JPanel(new MigLayout());
		panelMachine.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Constructor.getString("titles.machine")));
		add(panelMachine);
		btnConnect = new JToggleButton(new ImageIcon(Constructor.loadImage("tb_connection")));
		btnConnect.setToolTipText(Constructor.getString("caption.toolbar.connect"));
		btnConnect.setFocusable(false);
		// "sg toolbar" puts every toolbar button in one MigLayout size group, so all of them get
		// the same size across the three panels.
		panelMachine.add(btnConnect, "sg toolbar");
		btnStart = new JButton(new ImageIcon(Constructor.loadImage("tb_start")));
		btnStart.setToolTipText(Constructor.getString("caption.toolbar.start"));
		btnStart.setFocusable(false);
		panelMachine.add(btnStart, "sg toolbar");

		JPanel panelEditor = new JPanel(new MigLayout());
		panelEditor.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Constructor.getString("titles.editor")));
		add(panelEditor);
		btnAddAction = new JButton(new ImageIcon(Constructor.loadImage("tb_add")));
		btnAddAction.setToolTipText(Constructor.getString("caption.toolbar.add"));
		btnAddAction.setFocusable(false);
		panelEditor.add(btnAddAction, "sg toolbar");
		btnDeleteAction = new JButton(new ImageIcon(Constructor.loadImage("tb_delete")));
		btnDeleteAction.setToolTipText(Constructor.getString("caption.toolbar.delete"));
		btnDeleteAction.setFocusable(false);
		panelEditor.add(btnDeleteAction, "sg toolbar");
		btnMoveLeft = new JButton(new ImageIcon(Constructor.loadImage("tb_left")));
		btnMoveLeft.setToolTipText(Constructor.getString("caption.toolbar.move_left"));
		btnMoveLeft.setFocusable(false);
		panelEditor.add(btnMoveLeft, "sg toolbar");
		btnMoveRight = new JButton(new ImageIcon(Constructor.loadImage("tb_right")));
		btnMoveRight.setToolTipText(Constructor.getString("caption.toolbar.move_right"));
		btnMoveRight.setFocusable(false);
		panelEditor.add(btnMoveRight, "sg toolbar");
		
		btnExecute = new JButton(new ImageIcon(Constructor.loadImage("tb_run")));
		btnExecute.setToolTipText(Constructor.getString("caption.toolbar.execute"));
		btnExecute.setFocusable(false);
		panelEditor.add(btnExecute, "sg toolbar");
		btnStep = new JButton(new ImageIcon(Constructor.loadImage("tb_step")));
		btnStep.setToolTipText(Constructor.getString("caption.toolbar.step"));
		btnStep.setFocusable(false);
		panelEditor.add(btnStep, "sg toolbar");

		JPanel panelData = new JPanel(new MigLayout());
		panelData.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Constructor.getString("titles.scenario")));
		add(panelData);
		btnOpen = new JButton(new ImageIcon(Constructor.loadImage("tb_open")));
		btnOpen.setToolTipText(Constructor.getString("caption.toolbar.open"));
		btnOpen.setFocusable(false);
		panelData.add(btnOpen, "sg toolbar");
		btnSave = new JButton(new ImageIcon(Constructor.loadImage("tb_save")));
		btnSave.setToolTipText(Constructor.getString("caption.toolbar.save"));
		btnSave.setFocusable(false);
		panelData.add(btnSave, "sg toolbar");

		// Both selection and list contents decide which editor and run buttons are allowed, so
		// either change refreshes them.
		FlowModel.instance.addSelectionListener(() -> updateButtons());
		FlowModel.instance.addChangeListener(() -> updateButtons());
		
		ConnectionModel.instance.addListener(new ConnectionListener() {
			@Override
			public void onStateChanged(ConnectionState state) {
				updateButtons();
			}
			
			@Override
			public void onConnectionError(Exception e) {
				// Shows the error first and refreshes afterwards, so the connect toggle is reset
				// to the model's state once the message is dismissed.
				JOptionPane.showMessageDialog(ConstructorFrame.instance, Constructor.getString("msg.connection_error", e.getMessage()));
				updateButtons();
			}
		});
		ConnectionModel.instance.addExecListener(new ExecutionListener() {
			@Override
			public void onRunningFailed(String message) {
				JOptionPane.showMessageDialog(ConstructorFrame.instance, message);
				updateButtons();
			}
			
			@Override
			public void onRunning(int step) {
				updateButtons();
			}
			
			@Override
			public void onRunFinished() {
				updateButtons();
			}
		});
		// Sets initial states before any event arrives. With no actions and nothing selected,
		// Execute, Step, Save, Delete and both Move buttons start disabled.
		updateButtons();
		
		btnMoveLeft.addActionListener((ActionEvent a) -> FlowModel.instance.moveLeft());
		btnMoveRight.addActionListener((ActionEvent a) -> FlowModel.instance.moveRight());
		// With a selection, the new ActionsSet is built from the selected one; otherwise a default
		// ActionsSet is added.
		btnAddAction.addActionListener((ActionEvent a) -> {
			if(FlowModel.instance.getSelected() != null) {
				FlowModel.instance.addAction(new ActionsSet(FlowModel.instance.getSelected()));
			}
			else {
				FlowModel.instance.addAction(new ActionsSet());
			}
		});
		btnDeleteAction.addActionListener((ActionEvent a) -> FlowModel.instance.deleteSelected());
		
		btnSave.addActionListener((ActionEvent a) -> saveScenario());
		btnOpen.addActionListener((ActionEvent a) -> loadScenario());
		
		btnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The toggle has already flipped when this listener runs, so isSelected gives the
				// requested state: selected means connect.
				if(!btnConnect.isSelected())
					ConnectionModel.instance.disconnect();
				else
					ConnectionModel.instance.connect();
			}
		});
		btnExecute.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ConnectionModel.instance.executeProgram();
			}
		});
		btnStep.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection is non-null whenever Step is enabled, because updateButtons
				// requires a selection for it.
				ConnectionModel.instance.oneStep(FlowModel.instance.getSelected());
			}
		});
		btnStart.addActionListener((ActionEvent a) -> ConnectionModel.instance.sendStart());
	}
	
	/**
	 * Encoding happens before the dialog opens, so an IllegalArgumentException skips the dialog
	 * and shows an error instead. The save dialog's result is not read.
	 */
	private void saveScenario() {
		try {
			String encoded = FlowModel.instance.saveScenario();
			ScenarioDialog dlg = new ScenarioDialog(encoded);
			dlg.setVisible(true);
		}
		catch(IllegalArgumentException e) {
			JOptionPane.showMessageDialog(ConstructorFrame.instance, Constructor.getString("msg.scenario_error", e.getMessage()));
		}
	}
	
	private void loadScenario() {
		// Null means the dialog was cancelled or closed, and the flow is left unchanged.
		String encoded = ScenarioDialog.showDialog();
		if(encoded != null) {
			try {
				FlowModel.instance.loadScenario(encoded);
			}
			catch(IllegalArgumentException e) {
				// Prints the stack trace as well as showing the message.
				e.printStackTrace();
				JOptionPane.showMessageDialog(ConstructorFrame.instance, Constructor.getString("msg.scenario_load_error", e.getMessage()));
			}
		}
	}
	
	/**
	 * Depends only on model state, so it can be called any number of times in any order. Execute
	 * needs a connection, a stopped execution and at least one action. Step needs the same
	 * connection and execution state, plus a selection instead of actions.
	 */
	private void updateButtons() {
		btnExecute.setEnabled(ConnectionModel.instance.getConnectionState() == ConnectionState.CONNECTED &&
				ConnectionModel.instance.getExecutionState() == ExecutionState.STOPPED &&
				!FlowModel.instance.getActions().isEmpty());		
		btnStep.setEnabled(ConnectionModel.instance.getConnectionState() == ConnectionState.CONNECTED &&
				ConnectionModel.instance.getExecutionState() == ExecutionState.STOPPED &&
				FlowModel.instance.getSelected() != null);
		btnSave.setEnabled(!FlowModel.instance.getActions().isEmpty());
		// The toggle's selection comes from the connection state, not the last click. It reads
		// pressed while connecting or connected and released only with no connection. It is
		// disabled during CONNECTING, so no second request can be made.
		switch(ConnectionModel.instance.getConnectionState()) {
		case CONNECTED:
			btnConnect.setSelected(true);
			btnConnect.setEnabled(true);
			btnStart.setEnabled(ConnectionModel.instance.getExecutionState() == ExecutionState.STOPPED);
			break;
		case CONNECTING:
			btnConnect.setSelected(true);
			btnConnect.setEnabled(false);
			btnStart.setEnabled(false);
			break;
		case NO_CONNECTION:
			btnConnect.setSelected(false);
			btnConnect.setEnabled(true);
			btnStart.setEnabled(false);
			break;
		}
		if(FlowModel.instance.getSelected() == null) {
			btnDeleteAction.setEnabled(false);
			btnMoveLeft.setEnabled(false);
			btnMoveRight.setEnabled(false);
		}
		else {
			btnDeleteAction.setEnabled(true);
			// The move buttons depend on position. With 3 actions and the last one selected, index
			// 2 enables Move Left (2 > 0) but disables Move Right (2 < 2 is false).
			int index = FlowModel.instance.getActions().indexOf(FlowModel.instance.getSelected());
			btnMoveLeft.setEnabled(index > 0);
			btnMoveRight.setEnabled(index < FlowModel.instance.getActions().size() - 1);
		}
	}		
}
