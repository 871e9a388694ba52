/*
 * Shows the roles panel for one employee and returns the chosen role names as a set. The
 * constructor seeds the shared roles model with the employee's roles, and both the close label and
 * Apply end the dialog with whatever the model holds at that moment. endModal turns a null or
 * empty choice into an empty set, so it never passes null on. Enter acts like Apply, and other
 * typed keys are ignored.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.UserManagerScreen;

public class ChooseRoleDialog extends UiPopupBox<Set<String>> implements KeyboardListener {
	UiButton btnApply;
	UserManagerScreen.RolesModel rolesModel = (UserManagerScreen.RolesModel) Models.findModel("user.manager.roles");

	protected ChooseRoleDialog(XmlPanel scheme, int autocloseSeconds, ShopEmployeesResponse.Employee empl) {
		super(scheme, autocloseSeconds);
		panel.setBackground(new Color(0, 0, 0, 85));

		((UiLabel) panel.getById("label.close")).addActionListener(e -> {
			endModal(rolesModel.getCurrentChosenRole());
		});

		btnApply = ((UiButton) panel.getById("btn.apply"));
		btnApply.addActionListener(e -> {
			endModal(rolesModel.getCurrentChosenRole());
		});

		// A TreeSet stores the enum constant names in sorted order, and duplicates collapse into
		// one entry.
		Set<String> roles = new TreeSet<>();
		for (AuthorizedForRole.Roles role : empl.roles) {
			roles.add(role.name());
		}
		rolesModel.setCurrentChosenRole(roles);
	}

	/**
	 * Uses the roles panel with an autoclose value of 30.
	 */
	public ChooseRoleDialog(ShopEmployeesResponse.Employee empl) {
		this(UiResources.getPanel("panel.roles"), 30, empl);
	}

	@Override
	public void endModal(Set<String> result) {
		if (result == null || result.isEmpty()) {
			super.endModal(Collections.emptySet());
		} else {
			super.endModal(result);
		}

	}

	@Override
	public void onBackspace() {
	}

	@Override
	public void onCharacterTyped(char ch) {
	}

	@Override
	public void onEnterPressed() {
		// Clicking the button runs the same listener as a mouse press on Apply.
		btnApply.doClick();
	}
}
