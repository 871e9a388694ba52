/*
 * Runs a modal card pre-authorization for the configured minimum amount. The dialog yields true
 * once the accepted pre-authorization has been cancelled again, and false on a decline or any
 * error. The constructor builds the panel, sets the header and cancel hint, and starts the
 * pre-authorization on a background session thread. The acquiring manager then reports progress
 * and outcome through the listener callbacks, which update the message label or end the dialog.
 * SessionThread lets only one acquiring session run at a time, tracked in a field that is claimed
 * and released under the dialog's monitor.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class CreditCardAuthDialog extends UiPopupBox<Boolean> implements AcquringListener {
	private UiLabel labelCancelMessage;
	private UiLabel labelMessage;
	private TsoPanel panelTerminal;
	private UiLabel labelHeader;
	private AcquiringManager acquiring;
	private PosConfiguration config;
	/**
	 * Fallback only; the constructor replaces it with the configured minimum vending amount before
	 * it is first used.
	 */
	private int preAuthAmountMin=50000;
	/**
	 * Formats amounts in the main currency; used here for the header text.
	 */
	NumberFormat format = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
	
	/**
	 * Set in preAuth before the session thread starts, and read by that thread.
	 */
	private BigDecimal preAuthAmount;
	
	public CreditCardAuthDialog() {
		super(UiResources.getPanel("popup.credit.card.auth"), 0);
		this.panel.setBackground(new Color(0,0,0,85));
		
		acquiring = Main.findService(AcquiringManager.class);
		config = Main.findService(PosConfiguration.class);
		
		labelCancelMessage = (UiLabel) this.panel.getById("label.cancelOnPinPad");
		labelMessage = (UiLabel) this.panel.getById("label.message");
		panelTerminal = (TsoPanel) this.panel.getById("panel.terminal");
		
		preAuthAmountMin = config.getConfig().getCommonVending().getMinAmount();
		
		labelHeader = (UiLabel) this.panel.getById("label.header");
		labelHeader.setText(TextResources.getString("header.prepayment", format.format(preAuthAmountMin)));
		labelCancelMessage.setText(TextResources.getString("captions.cancel.on.pinpad"));
		// In self-service mode the hint ends up visible only when the session cannot be cancelled,
		// because the second call overrides the first; otherwise it is visible only when it can be
		// cancelled.
		if(config.isYourselfService()){
			labelCancelMessage.setVisible(true);
			labelCancelMessage.setVisible(!acquiring.canCancelSession());
		}else{
			labelCancelMessage.setVisible(acquiring.canCancelSession());
		}
		
		// Paints a gradient-filled oval with a thick gray outline behind the terminal picture;
		// zero insets mean it takes no layout space.
		panelTerminal.setBorder(new Border() {
			Color gray = Color.decode("#E5E5E5");
			
            @Override
            public void paintBorder( final Component c, final Graphics g, int x, int y, int width, int height) {
                final Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setPaint( new GradientPaint(0, 0, Color.WHITE, 0, height, gray) );
                g2d.fillOval(10, 10, width-15, height-15);
                g2d.setColor(gray);
                g2d.setStroke(new BasicStroke(10.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, null, 0));
                g2d.drawOval(10, 10, width-15, height-15);
            }
            
            @Override
            public boolean isBorderOpaque() {
                return false;
            }
            
            @Override
            public Insets getBorderInsets( final Component c ) {
                return CustomBordersFactory.zeroInsets;
            }
        });
		
		// Animated terminal image loaded from the classpath root, added with grow and push
		// constraints so it fills the panel.
		JLabel video = new JLabel(new ImageIcon(getClass().getResource("/terminal_540.gif")));
		panelTerminal.add(video, "grow, push, align center");
		
		// The session starts while the dialog is still being built, so callbacks may arrive before
		// it is shown.
		preAuth();
	}
	
	public void initializationError(String errorMessage) {
		Main.logger.debug("initializationError {}", errorMessage);
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.init_error", errorMessage), BoxButton.getBtnOk());
		endModal(false);
    };

	public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
		Main.logger.debug("transactionAccepted {}, {}, {}", fields, invoiceId, slipReceipt);
		// An accepted pre-authorization is cancelled at once. The dialog reports true, meaning
		// the card was accepted, once the cancel has started, and false if it cannot be started.
		rollback();
		labelMessage.setText(TextResources.getString("captions.acquiring.card.is.applied"));
	}
	
	public void transactionDeclined(Map<SlipField, String> fields) {
		Main.logger.debug("transactionDeclined {}", fields);
		
		// The slip amount uses the currency's fraction digits with half-even rounding, e.g. 50000
		// with two digits becomes 50000.00.
		BigDecimal amount = new BigDecimal(preAuthAmountMin).setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		acquiring.printSlip(fields, amount, false);
		
		endModal(false);
	};

	public void cardError(String errorMessage) {
		Main.logger.info("Card error: {}", errorMessage);
		endModal(false);
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.card_error", errorMessage), BoxButton.getBtnOk());
	};

	public void displayMessage(CardMessageType msgType) {
		// The text is looked up under the key captions.acquiring followed by the enum constant's
		// name, e.g. captions.acquiring.X for a constant X.
		Main.logger.debug("displayMessage {}", TextResources.getString("captions.acquiring." + msgType.name()));
		labelMessage.setText(TextResources.getString("captions.acquiring." + msgType.name()));
	};

	public void processingError() {
		Main.logger.debug("processingError");
		endModal(false);
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.error"), BoxButton.getBtnOk());
	};
	
	public void displayMessageString(String message) {
		Main.logger.debug("displayMessageString {}", message);
		labelMessage.setText(message);
	};
	
	private void preAuth(){		
		try{
			// Turns the whole-unit minimum into an amount with two decimal places, e.g. 50000
			// becomes 50000.00, before it is sent to the acquiring manager.
			preAuthAmount = new BigDecimal(preAuthAmountMin).setScale(2);
		}
		catch(IllegalArgumentException e){
			Main.logger.error("\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430");
			return;
		}
		
		// Runs the call off the constructing thread; if another session already holds the claim,
		// no pre-authorization is sent.
		new SessionThread(()-> {
			try {
				acquiring.preAuthTransaction(this, CurrencyManager.getMainCurrency(), preAuthAmount, null);
			} catch (AcquiringException e1) {
				Main.logger.error("\u041e\u0448\u0438\u0431\u043a\u0430: {}",e1.getMessage());
				// On the event thread, so the dialog's modal loop is running when it ends.
				SwingUtilities.invokeLater(() -> endModal(false));
			}
		}).start();
	}
	
	private void rollback(){
		// Called from the session that holds the claim, the cancel runs in that session. Otherwise
		// a new thread does nothing, and ends no dialog, if another session still holds the claim
		// when it starts.
		Runnable cancel = () -> {
			try {
				// The cancel's own callbacks are ignored; only whether this call throws decides
				// the dialog's result.
				acquiring.cancelLastTransaction(new AcquringListener(){
		
					@Override
					public void transactionDeclined(Map<SlipField, String> fields) {}
		
					@Override
					public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {}
		
					@Override
					public void processingError() {}
		
					@Override
					public void initializationError(String errorMessage) {}
		
					@Override
					public void displayMessageString(String message) {}
		
					@Override
					public void displayMessage(CardMessageType msgType) {}
		
					@Override
					public void cardError(String errorMessage) {}
					
				});
				// Reached only when cancelLastTransaction returns without an AcquiringException.
				endModal(true);
			} catch (AcquiringException e) {
				Main.logger.error("\u041e\u0448\u0438\u0431\u043a\u0430: {}",e.getMessage());
				endModal(false);
			}
		};
		if(Thread.currentThread() == sessionThread){
			cancel.run();
		}else{
			new SessionThread(cancel).start();
		}
	}
	
	/**
	 * Thread that currently holds the session claim, or null when no session is running.
	 */
	private SessionThread sessionThread;
	
	// Runs one acquiring session at a time; a thread started while another session is active does nothing.
	private class SessionThread extends Thread{
		private Runnable r;
		public SessionThread(Runnable r){
			this.r = r;
		}
		
		@Override
		public void run() {
			// The check and the claim happen under one lock, so two threads cannot both take the
			// session.
			synchronized(CreditCardAuthDialog.this){
				if(sessionThread != null){
					return;
				}
				sessionThread = this;
			}
			try{
				r.run();
			}
			finally{
				synchronized(CreditCardAuthDialog.this){
					sessionThread = null;
				}
			}
		}
	}
}
