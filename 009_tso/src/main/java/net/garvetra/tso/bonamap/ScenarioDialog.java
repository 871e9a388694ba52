/*
 * Shows an encoded scenario string in a modal dialog, in one of two modes chosen by whether the
 * constructor gets text. With text, the area is read-only for copying and only OK is shown. With
 * null, the area starts empty for pasting, and OK stores its text while Cancel clears it. Being
 * modal, setVisible(true) blocks until a button hides the dialog, after which getResult can be
 * read.
 */
package net.garvetra.tso.bonamap;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class ScenarioDialog extends JDialog {
	/**
	 * Stays null unless OK is pressed, so both Cancel and closing the window make getResult return
	 * null.
	 */
	private String result;
	
	public ScenarioDialog(String encoded) {
		super(ConstructorFrame.instance);
		setModal(true);
		setLayout(new MigLayout("fill"));
		if(encoded != null) {
			setTitle(Constructor.getString("titles.encoded_save"));
		}
		else {
			setTitle(Constructor.getString("titles.encoded_load"));
		}

		if(encoded != null) {
			JLabel label = new JLabel(Constructor.getString("caption.encoded_save"));
			add(label, "growx, wrap");
		}
		else {
			JLabel label = new JLabel(Constructor.getString("caption.encoded_load"));
			add(label, "growx, wrap");			
		}
		final JTextArea textData = new JTextArea(4, 60);
		if(encoded != null) {
			textData.setEditable(false);
			textData.setText(encoded);
		}
		add(textData, "grow, wrap");
		
		JPanel panelBottom = new JPanel(new MigLayout("fillx"));
		add(panelBottom, "growx");

		JButton btnOk = new JButton("OK");
		if(encoded == null) {
			panelBottom.add(btnOk, "alignx right, pushx");
			JButton btnCancel = new JButton(Constructor.getString("caption.cancel"));
			panelBottom.add(btnCancel, "alignx left, pushx");
			btnCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					result = null;
					setVisible(false);
				}
			});
		}
		else {
			panelBottom.add(btnOk, "alignx center");			
		}
		
		// pack must run before centring, because the centring uses the packed width and height;
		// for example, a 1920-wide screen at x 0 and a 600-wide dialog gives x = 660.
		pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		setBounds(screen.x + (screen.width- getWidth())/2, screen.y + (screen.height - getHeight())/2, getWidth(), getHeight());

		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = textData.getText();
				setVisible(false);
			}
		});				
	}
	
	public String getResult() {
		return result;
	}
	
	/**
	 * Blocks until the load dialog is hidden, then returns the entered text, or null on cancel or
	 * close.
	 */
	public static String showDialog() {
		ScenarioDialog dlg = new ScenarioDialog(null);
		dlg.setVisible(true);
		return dlg.getResult();
	}
}
