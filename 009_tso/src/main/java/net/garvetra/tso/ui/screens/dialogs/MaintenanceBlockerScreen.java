package net.garvetra.tso.ui.screens.dialogs;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Full-screen lock with no autoclose. Only a scanned code carrying a maintainer's waiterId removes
 * it.
 */
public class MaintenanceBlockerScreen extends UiPopupBox<Boolean> implements KeyboardListener {
	private static final long serialVersionUID = 3821901589944835501L;

	private StringBuilder barcode = new StringBuilder();
	private PosConfiguration config = Main.findService(PosConfiguration.class);
	private PasswordsManager passwordsManager = Main.findService(PasswordsManager.class);
	
	public MaintenanceBlockerScreen() {
		super(UiResources.getPanel("popup.maintenance.blocker"), 0);
	}

	@Override
	public void onBackspace() {}

	@Override
	public void onCharacterTyped(char ch) {
		// Every character is buffered until Enter, since scanner input arrives as typed keys.
		barcode.append(ch);
	}

	@Override
	public void onEnterPressed() {
		UiUtils.checkRussianQRText(barcode);
		String bc = barcode.toString();
		if (config.isYourselfService() && bc.contains("waiterId=")) {
			// self-service mode and the scanned code carries an employee id
			Main.logger.debug("Navigate by user role");
			// The id is all text after "waiterId=" (9 characters): "...waiterId=42" gives 42, so
			// the id must run to the end of the scan; any other scan is ignored.
			try {
				Integer userId = Integer.valueOf(bc.substring(bc.indexOf("waiterId=") + 9));
				ShopEmployeesResponse.Employee empl = passwordsManager.findEmployee(userId);
				if (passwordsManager.checkCurrentUserAndRole(AuthorizedForRole.Roles.MAINTAINER, empl)) {
					//если нашли в базе админа и он админ, убрать экран блокировки
					super.endModal(null);
					barcode.delete(0, barcode.length());
				}
			} catch (NumberFormatException e) {
				Main.logger.debug("No employee id in scanned code");
			}
		}
		// The buffer is emptied after every Enter, whether or not the lock was lifted.
		barcode.delete(0, barcode.length());
	}
	
	
}
