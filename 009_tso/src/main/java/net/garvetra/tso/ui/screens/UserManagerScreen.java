/*
 * Lets staff view shop employees and change their roles. UsersModel copies the employees from
 * PasswordsManager into a list and fills one row per employee. Each row's button opens
 * ChooseRoleDialog and writes the chosen roles back through PasswordsManager, then reloads the
 * list if that succeeded. RolesModel shows every role as a toggle and keeps the selected roles in
 * a sorted set.
 */
package net.garvetra.tso.ui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.dialogs.ChooseRoleDialog;

@UiTsoPanel("screen.users.manager")
@UiHeadlessScreen
public class UserManagerScreen extends BaseScreen<NullContext> implements DeniedBannerScreen, DeniedGoHomeByTimer {

	@UiModel
	UsersModel userModel;
	@UiModel
	RolesModel rolesModel;

	@UiAutowire
	ScreenNavigator navi;

	@UiPanelComponent(id = "label.return.back")
	UiLabel labelReturn;

	public UserManagerScreen() {
		super(TsoScreen.usersManagers);
		// The inactivity period is 1000 * 60 * 2 = 120 000 ms, two minutes.
		inactivityGoHomePeriod = 1000 * 60 * 2;

		labelReturn.addActionListener(e -> {
			Main.logger.debug("on end -> userModel.employees {}", userModel.employees);
			navi.navigateBack();
		});

	}
	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// Employees are reloaded every time the screen is shown. The roles model is only told to
		// redraw; its role list stays as loaded in its constructor.
		userModel.updateEmployees();
		rolesModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		Main.logger.debug("on start -> userModel.employees {}", userModel.employees);
	}
	@Override
	public NullContext getCurrentContext() {
		// The screen keeps no context and always returns null.
		return null;
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}
	
	@UiModel("user.manager.model")
	public static class UsersModel extends DefaultScrollableModel {

		/**
		 * This field is resolved in its initializer, which runs before the constructor body, so
		 * the updateEmployees call there already has it.
		 */
		PasswordsManager passMan = Main.findService(PasswordsManager.class);
		List<ShopEmployeesResponse.Employee> employees;

		public UsersModel() {
			super();
			updateEmployees();

		}

		public void updateEmployees() {
			// Builds a fresh list from the manager's user map values in the map's iteration order,
			// and row indexes refer to this list.
			employees = new ArrayList<>(passMan.getUsersList().values());
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public int getTotalItems() {

			return employees.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			System.out.println("UsersModel prepareComponent");

			TsoPanel panel = (TsoPanel) component;
			UiLabel labelUserId = (UiLabel) panel.getById("label.user.id");
			UiLabel labelFullname = (UiLabel) panel.getById("label.user.fullname");
			UiLabel labelRoles = (UiLabel) panel.getById("label.user.roles");
			UiButton btnAction = (UiButton) panel.getById("btn.change.and.save");

			// nItem indexes the employees list, so it must stay below getTotalItems.
			ShopEmployeesResponse.Employee empl = employees.get(nItem);

			labelUserId.setText("" + empl.id);
			labelFullname.setText(empl.fullName);
			labelRoles.setText(empl.roles.toString());

			btnAction.addActionListener(e -> {
				// показать диалоговое окно
				Set<String> newRole = (Set<String>) new ChooseRoleDialog(empl).showModal();
				if (passMan.updateRoleForUser(empl, newRole)) {
					labelRoles.setText(newRole.toString());
					updateEmployees();
				} else {
					labelRoles.setText("Возникли ошибки при обновлении роли");
				}
				labelRoles.repaint();

			});

		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {

		}
	}
	
	
	@UiModel("user.manager.roles")
	public static class RolesModel extends DefaultUiModel implements ComponentsCloningModel {
		PasswordsManager passMan;
		/**
		 * A TreeSet keeps the chosen roles sorted and unique.
		 */
		private Set<String> currentChosenRole = new TreeSet<>();
		List<String> roles = new ArrayList<String>();

		public RolesModel() {
			super();
			passMan = Main.findService(PasswordsManager.class);
			// The role list is fetched only once, here.
			roles = passMan.getRolesList();
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);

		}

		@Override
		public int getCloneCount() {
			return roles.size();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			UiToggleButton labelRole = (UiToggleButton) component;
			String role = roles.get(n);
			labelRole.setText(role);
			// A toggle starts out selected when its role is already in the chosen set.
			labelRole.setSelected(currentChosenRole.contains(role));

			// Если выбрали какую-то кнопку, добавим роль в выбранный набор
			labelRole.addActionListener(e -> {
				if (labelRole.isSelected()) {
					currentChosenRole.add(role);
				} else {
					currentChosenRole.remove(role);
				}
				// Both toggle directions fire CHANGED_STATE, so listeners see the new selection.
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
			});

		}

		@Override
		public void updateComponentState(int n, UiComponent component) {

		}

		public Set<String> getCurrentChosenRole() {
			// Returns the live set, not a copy, so the caller sees later toggles.
			return currentChosenRole;
		}

		public void setCurrentChosenRole(Set<String> currentChosenRole) {
			// Replacing the set fires CHANGED_DATA, so toggles prepared again read their selection
			// from the new set.
			this.currentChosenRole = currentChosenRole;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		
	}
	
}
