/*
 * Shows a QR code for a mobile app link read from the Cofix settings and lets the user switch it
 * between the Android and iOS links. While the popup is open, keyboard-style input, such as from a
 * scanner, builds up in a buffer. Enter sends the buffer to CofixTransactionManager.tryAuth and
 * then blocks all scanner input through the shared static flag BaseScreen.scannerBlock for about
 * four seconds. The continue label closes the popup, and closing clears the buffer.
 */
package net.garvetra.tso.ui.screens.dialogs.cofix;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.BaseScreen;
import net.garvetra.tso.ui.utils.QRCreator;
import net.garvetra.tso.ui.utils.UiUtils;

public class CofixClubUserDialog extends UiPopupBox<Void> implements KeyboardListener {

	UiLabel labelAppQrCode;
	UiButton labelIosApp;
	UiButton labelAndroidApp;
	UiLabel labelContinue;
	PosConfiguration config;
	/**
	 * Both links start out empty so that a missing settings section or link still gives QRCreator
	 * a string to encode.
	 */
	String androidAppUrl = "";
	String iosAppUrl = "";
	CofixTransactionManager ctm;
	StringBuilder scannedRow = new StringBuilder();

	public CofixClubUserDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);
		panel.setBackground(new Color(0, 0, 0, 85));

		config = Main.findService(PosConfiguration.class);
		ctm = Main.findService(CofixTransactionManager.class);

		labelAppQrCode = (UiLabel) panel.getById("label.app.qr.code");
		if (config.getConfig().getCofixSettings() != null && config.getConfig().getCofixSettings().getUrlToAndroidApp() != null) {
			androidAppUrl = config.getConfig().getCofixSettings().getUrlToAndroidApp();
		}
		if (config.getConfig().getCofixSettings() != null && config.getConfig().getCofixSettings().getUrlToIOsApp() != null) {
			iosAppUrl = config.getConfig().getCofixSettings().getUrlToIOsApp();
		}
		// The Android link is the QR code shown first.
		labelAppQrCode.setImageIcon(QRCreator.createQRImage(androidAppUrl, 200));

		// The button with id "label.android" puts back the Android-link QR code, and the one with
		// id "label.ios" below shows the iOS link. Each repaints the label so the new image
		// appears at once.
		labelIosApp = (UiButton) panel.getById("label.android");
		labelIosApp.addActionListener(e -> {
			labelAppQrCode.setImageIcon(QRCreator.createQRImage(androidAppUrl, 200));
			labelAppQrCode.repaint();
		});

		labelAndroidApp = (UiButton) panel.getById("label.ios");
		labelAndroidApp.addActionListener(e -> {
			labelAppQrCode.setImageIcon(QRCreator.createQRImage(iosAppUrl, 200));
			labelAppQrCode.repaint();
		});

		labelContinue = (UiLabel) panel.getById("label.continue");
		labelContinue.setSelected(true);
		labelContinue.addActionListener(e -> {
			endModal(null);
		});

	}

	public CofixClubUserDialog() {
		this(UiResources.getPanel("popup.cofix.loyalty"), 0);
	}

	/**
	 * Drops the last buffered character. Nothing happens while scanning is blocked or the buffer
	 * is empty.
	 */
	@Override
	public void onBackspace() {
		if (BaseScreen.scannerBlock)
			return;

		if (scannedRow.length() > 0)
			scannedRow.deleteCharAt(scannedRow.length() - 1);
	}

	@Override
	public void onCharacterTyped(char ch) {
		if (BaseScreen.scannerBlock)
			return;

		scannedRow.append(ch);
	}

	/**
	 * Reads the whole buffered scan at Enter. The buffer is passed through checkRussianQRText
	 * before it is read, and it is emptied before authentication so that the next scan starts
	 * fresh.
	 */
	@Override
	public void onEnterPressed() {
		if (BaseScreen.scannerBlock)
			return;
		// The flag is set before any other work, so keys that arrive while this scan is handled
		// are dropped by every handler that checks it.
		BaseScreen.scannerBlock = true;
		UiUtils.checkRussianQRText(scannedRow);
		String bc = scannedRow.toString();
		scannedRow.setLength(0);
		if (bc != null && !bc.isEmpty()) {
			ctm.tryAuth(bc);
		}
		// A separate thread clears the block after 4000 ms so the UI thread is not made to wait.
		// If that thread is interrupted, the block is still cleared, just sooner.
		new Thread(() -> {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e0) {
			}
			BaseScreen.scannerBlock = false;
		}).start();
	}

	/**
	 * Clears the buffer after closing so that a half-finished scan is not left for the next time
	 * the popup opens.
	 */
	@Override
	public void endModal(Void result) {
		super.endModal(result);
		scannedRow.delete(0, scannedRow.length());
	}
}
