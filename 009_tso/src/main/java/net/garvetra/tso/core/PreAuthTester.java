/*
 * A Swing test window that drives card pre-authorization, its confirmation by RRN and auth code,
 * and rollback of the last transaction through AcquiringManager. The window is itself the
 * acquiring listener. Each button runs its acquiring call on a SessionThread, off the event
 * thread. Only one session may run at a time, guarded by the instance lock and the sessionThread
 * field. Callbacks post label and field updates through invokeLater. After an accepted
 * pre-authorization, the stored amount lets transactionAccepted log the RRN and prefill the fields
 * for a later confirmation.
 */
package net.garvetra.tso.core;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class PreAuthTester extends JFrame implements AppModule, AcquringListener {
	@UiAutowire
	private AcquiringManager acquiring;
	private JSpinner spAmount;
	private JTextField tfRRN;
	private JTextField tfAuthCode;
	private JButton btnPreAuth;
	private JButton btnAuthConfirm;
	private JTextArea taLastPreAuth;
	private JLabel labelMessage;
	/**
	 * Non-null while a session runs; read and written only under the PreAuthTester.this lock.
	 */
	private SessionThread sessionThread;
	/**
	 * Volatile because session threads write it and acquiring callbacks read it, possibly on other
	 * threads.
	 */
	private volatile BigDecimal preAuthAmount;
	private JButton btnRollback;

	public static PreAuthTester instance;

	public PreAuthTester() {
		instance = this;
		setLayout(new MigLayout("fill"));
		setAlwaysOnTop(true);

		add(new JLabel("Сумма (коп):"), "alignx left");
		// The amount is entered in kopecks, starting at 100, ranging 1 to 1000 in steps of 1.
		spAmount = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 1));
		add(spAmount, "wrap, growx");

		add(new JLabel("RRN (для расчета)"), "alignx left");
		add(new JLabel("Код авторизации"), "alignx left, wrap");

		tfRRN = new JTextField(10);
		add(tfRRN, "growx");

		tfAuthCode = new JTextField(10);
		add(tfAuthCode, "wrap, growx");

		btnPreAuth = new JButton("Предавторизация");
		add(btnPreAuth, "growx");

		btnAuthConfirm = new JButton("Расчет");
		add(btnAuthConfirm, "growx");

		btnRollback = new JButton("Откат");
		add(btnRollback, "growx, wrap");

		labelMessage = new JLabel();
		add(labelMessage, "spanx 3, growx, wrap");

		add(new JLabel("Последние предавтооризации"), "spanx 3, alignx left, wrap");
		taLastPreAuth = new JTextArea(5, 30);
		add(new JScrollPane(taLastPreAuth), "spanx 3, grow, push");

		btnPreAuth.addActionListener(a -> preAuth());
		btnAuthConfirm.addActionListener(a -> authConfirm());
		btnRollback.addActionListener(a -> rollback());
	}

	private void authConfirm() {
		final BigDecimal amount;
		try {
			// Converts kopecks to a two-decimal amount; for example, 150 becomes 1.5 after the
			// division and 1.50 after setScale(2).
			amount = new BigDecimal(((Number) spAmount.getValue()).intValue()).divide(new BigDecimal(100)).setScale(2);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(this, "Неверная сумма");
			return;
		}
		new SessionThread(() -> {
			try {
				Map<SlipField, String> fields = new HashMap<>();
				// Cleared so that the accept callback for a confirmation is not logged as a new
				// pre-authorization.
				preAuthAmount = null;
				fields.put(SlipField.RRN, tfRRN.getText());
				fields.put(SlipField.authCode, tfAuthCode.getText());
				// Sends the RRN and auth code exactly as typed, including empty text.
				acquiring.preAuthConfirmTransaction(this, fields, CurrencyManager.getMainCurrency(), amount, null);
			} catch (AcquiringException e) {
				JOptionPane.showMessageDialog(this, "Ошибка: " + e.getMessage());
			}
		}).start();
	}

	private void preAuth() {
		final BigDecimal amount;
		try {
			// Stored in a field when the session runs so transactionAccepted can list this amount
			// next to the returned RRN. Confirmations and rollbacks clear it.
			amount = new BigDecimal(((Number) spAmount.getValue()).intValue()).divide(new BigDecimal(100)).setScale(2);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(this, "Неверная сумма");
			return;
		}
		new SessionThread(() -> {
			try {
				// Set inside the session, so a session refused as busy never replaces the amount
				// of the one still running.
				preAuthAmount = amount;
				acquiring.preAuthTransaction(this, CurrencyManager.getMainCurrency(), amount, null);
			} catch (AcquiringException e) {
				JOptionPane.showMessageDialog(this, "Ошибка: " + e.getMessage());
			}
		}).start();
	}

	private void rollback() {
		new SessionThread(() -> {
			try {
				// Cleared so that an accepted rollback is not logged as a pre-authorization.
				preAuthAmount = null;
				acquiring.cancelLastTransaction(this);
			} catch (AcquiringException e) {
				JOptionPane.showMessageDialog(this, "Ошибка: " + e.getMessage());
			}
		}).start();
	}

	@Override
	public void initializationError(String errorMessage) {
		SwingUtilities.invokeLater(() -> labelMessage.setText(errorMessage));
	}

	@Override
	public void displayMessage(CardMessageType msgType) {
	}

	@Override
	public void displayMessageString(String message) {
		SwingUtilities.invokeLater(() -> labelMessage.setText(message));
	}

	@Override
	public void processingError() {
		SwingUtilities.invokeLater(() -> labelMessage.setText("ОШИБКА"));
	}

	@Override
	public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
		SwingUtilities.invokeLater(() -> labelMessage.setText("УСПЕШНО"));
		// Read once before posting, so the UI task shows this transaction's amount even if a later
		// session changes the field.
		final BigDecimal amount = preAuthAmount;
		if (amount != null) {
			SwingUtilities.invokeLater(() -> {
				taLastPreAuth.setText(String.format("%s (%s)\n", fields.get(SlipField.RRN), amount) + taLastPreAuth.getText());
				tfRRN.setText(fields.get(SlipField.RRN));
				// A missing auth code is shown as an empty field rather than the text null.
				tfAuthCode.setText(fields.get(SlipField.authCode) == null ? "" : fields.get(SlipField.authCode));
			});
		}
	}

	@Override
	public void transactionDeclined(Map<SlipField, String> fields) {
		SwingUtilities.invokeLater(() -> labelMessage.setText("ОТКЛОНЕНО"));
	}

	@Override
	public void cardError(String errorMessage) {
		SwingUtilities.invokeLater(() -> labelMessage.setText(errorMessage));
	}

	@Override
	public void preStartModule() {
	}

	@Override
	public void startModule() throws ConfigurationException {
		pack();
		// Keeps the packed size and only moves the window to x=10, y=700.
		setBounds(10, 700, getWidth(), getHeight());
		setVisible(true);
	}

	@Override
	public void stopModule() {
		setVisible(false);
	}

	/**
	 * Runs one acquiring action and marks it as the active session for as long as it runs.
	 */
	private class SessionThread extends Thread {
		private Runnable r;

		public SessionThread(Runnable r) {
			this.r = r;
		}

		@Override
		public void run() {
			// Check and claim happen in one synchronized block, so two threads cannot both start a
			// session. A busy session makes this thread show a notice, wait until it is dismissed,
			// and exit without running r.
			synchronized (PreAuthTester.this) {
				if (sessionThread != null) {
					try {
						SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(PreAuthTester.this, "Сессия активна!"));
					} catch (InvocationTargetException | InterruptedException e) {
						// ignore
					}
					return;
				} else {
					sessionThread = this;
				}
			}
			try {
				r.run();
			} finally {
				synchronized (PreAuthTester.this) {
					sessionThread = null;
				}
			}
		}
	}

}
