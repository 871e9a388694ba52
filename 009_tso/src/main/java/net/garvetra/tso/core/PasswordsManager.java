/*
 * Keeps an in-memory map of active shop employees fetched from the server and mirrors them into
 * the terminal database tables employees and roles. startModule loads the list once, then starts a
 * background thread that reloads it every hour through refreshEmployees. Each reload replaces the
 * map whole and then syncs each employee's row with the database, attaching the role set read back
 * from the database to the cached Employee objects. Role checks, PIN lookups and barcode
 * navigation all read that shared map, and updateRoleForUser rewrites one employee's roles both in
 * the database and on the given object.
 */
package net.garvetra.tso.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.FindEmployeeRequest;
import net.garvetra.tso.core.server.req.GetEmployeeByIdRequest;
import net.garvetra.tso.core.server.resp.ShopEmployeeResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse.Employee;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.profiles.AuthorizedForRole.Roles;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.CoffeeMaintainancePopup;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.context.VendingShelvesContext;

public class PasswordsManager implements AppModule, Runnable {

	@UiAutowire
	private TransactionManager transactionsManager;
	@UiAutowire
	private ProgressWindow progress;
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private PaysManager paysManager;
	private Thread refreshThread;
	private List<String> roles = new ArrayList<String>();
	public static String PIN_SALT = "PIN_SALT_PLACEHOLDER";

	/**
	 * refreshEmployees builds a new map and swaps this reference, so readers on other threads see
	 * either the old map or the new one whole.
	 */
	private volatile Map<Integer, Employee> employees = new HashMap<Integer, Employee>();

	@Override
	public void preStartModule() {
		// progress may be absent; the one step reserved here is completed by stepIt in
		// startModule.
		if (progress != null)
			progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		if (progress != null)
			progress.setProgressText(this, TextResources.getString("progress.load_employees"));
		try {
			// The first load runs synchronously, so a transaction failure aborts startup as a
			// ConfigurationException, while failures during the hourly reloads in run are only
			// logged.
			refreshEmployees();
		} catch (TransactionException e) {
			throw new ConfigurationException("Error fetching employees from server", e);
		}
		refreshThread = new Thread(this);
		refreshThread.setName("Employees refresher");
		refreshThread.start();

		if (progress != null)
			progress.stepIt();

		// Every Roles constant name is appended, so each call to startModule adds another full set
		// to the list.
		for (Roles roll : AuthorizedForRole.Roles.values()) {
			roles.add(roll.name());
		}
	}

	public void refreshEmployees() throws TransactionException {

		ShopEmployeesResponse response = (ShopEmployeesResponse) transactionsManager
				.sendRequest(new FindEmployeeRequest(paysManager.getProfileId(), paysManager.getChannelId()));

		Map<Integer, Employee> newEmployees = new HashMap<Integer, Employee>();
		// A null result or null employee list leaves the new map empty; only employees whose
		// status slug equals "worked" (case-sensitive here) are kept, keyed by id.
		if (response.result != null && response.result.employees != null) {
			for (Employee e : response.result.employees)
				if (e.status.slug.equals("worked")) {
					newEmployees.put(e.id, e);
				}
		}
		employees = newEmployees;
		// The sync runs after the swap, so it iterates the freshly published map.
		checkAndUpdateEmployees();

	}

	private void checkAndUpdateEmployees() {
		Main.logger.debug("Checking and update users in DB");
		try (Connection connection = TerminalDatabase.getConnection();
				PreparedStatement checkEmployee = connection.prepareStatement(
						"select id, first_name, last_name, fullname from employees e where e.id=?");
				PreparedStatement checkRoles = connection.prepareStatement("select \"role\" from roles where user_id=?");
				PreparedStatement insertEmployee = connection.prepareStatement("insert into employees values(?,?,?,?)");
				PreparedStatement updateEmployee = connection.prepareStatement(
						"update employees set first_name=?, last_name=?, fullname=? where id=?");
				PreparedStatement deleteEmployeeRoles = connection
						.prepareStatement("delete from roles where user_id=? and \"role\"='ADMIN'");
				PreparedStatement insertEmployeeRole = connection.prepareStatement("insert into roles values(?,?)");) {

			// Each employee is handled inside its own try, so a database or role-parsing error for
			// one is logged and the rest are still processed.
			employees.values().forEach(empl -> {
				try {
					// Holds the employee's database row; id stays null when no row exists, and
					// that null is what picks insert over update below.
					class EmployeeDB {
						public String id;
						public String firstName;
						public String lastName;
						public String fullName;
						public Set<AuthorizedForRole.Roles> roles = new TreeSet<AuthorizedForRole.Roles>();

						public void fetch(ResultSet rs) {
							try {
								this.id = rs.getString(1);
								this.firstName = rs.getString(2);
								this.lastName = rs.getString(3);
								this.fullName = rs.getString(4);

							} catch (SQLException e) {
							}

						}

						public boolean isEquals(Employee empl) {
							// Ids are compared as strings and names ignoring case; with no row, id
							// is null so the check fails and the employee is inserted.
							return ("" + empl.id).equals(this.id) && empl.first_name.equalsIgnoreCase(this.firstName)
									&& empl.last_name.equalsIgnoreCase(this.lastName) && empl.fullName.equalsIgnoreCase(this.fullName);
						}

						public void setRoles(ResultSet rs) throws SQLException {
							// valueOf throws for a role name that is not a Roles constant, which
							// ends this employee's sync in the per-employee catch.
							this.roles.add(AuthorizedForRole.Roles.valueOf(rs.getString(1)));

						}

					}

					EmployeeDB exists = new EmployeeDB();
					checkEmployee.setInt(1, empl.id);
					try (ResultSet rs = checkEmployee.executeQuery()) {
						if (rs.next()) {
							exists.fetch(rs);
						}
					}
					checkRoles.setInt(1, empl.id);
					try (ResultSet rs = checkRoles.executeQuery()) {
						while (rs.next()) {
							exists.setRoles(rs);
						}
					}

					if (!exists.isEquals(empl)) {

						// Only the insert uses this list; its order id, first name, last name,
						// full name matches the four columns the insert fills.
						List<Object> params = new ArrayList<Object>();
						params.add(empl.id);
						params.add(empl.first_name);
						params.add(empl.last_name);
						params.add(empl.fullName);
						if (exists.id != null) {
							updateEmployee.setObject(1, empl.first_name);
							updateEmployee.setObject(2, empl.last_name);
							updateEmployee.setObject(3, empl.fullName);
							updateEmployee.setObject(4, empl.id);
							updateEmployee.executeUpdate();
						} else {
							for (int i = 0; i < params.size(); i++)
								insertEmployee.setObject(i + 1, params.get(i));
							insertEmployee.executeUpdate();
						}
					}

					// roles is initialised in the local class and never reassigned, so the cached
					// employee always receives the set read from the database, possibly empty,
					// replacing what the server sent.
					if (exists.roles != null) {
						empl.roles = exists.roles;
					}
					// For merchants the ADMIN row is deleted and reinserted, leaving one ADMIN
					// row; the in-memory roles were read before this step, so they show it only
					// from the next refresh.
					if (empl.is_merchant) {
						Main.logger.debug("Set is_merchant as an admin {}", empl);
						deleteEmployeeRoles.setInt(1, empl.id);
						Main.logger.debug("Remove admin role {}", deleteEmployeeRoles.executeUpdate());
						insertEmployeeRole.setObject(1, empl.id);
						insertEmployeeRole.setObject(2, Roles.ADMIN.name());
						Main.logger.debug("Insert admin role {}", insertEmployeeRole.executeUpdate());
					}

				} catch (Exception e) {
					Main.logger.error("Error in updating user`s roles inner {}", e);
				}

			});

		} catch (Exception e) {
			Main.logger.error("Error in updating user`s roles {}", e);

		}
		// The model change is fired only once startup has finished.
		if (!Main.isStarting())
			Models.findModel("user.manager.model").fireModelChanged(ModelChangedEvent.CHANGED_STATE);

	}

	/**
	 * Returns the hex MD5 of the PIN followed by a fixed string, encoded as ASCII; if the
	 * algorithm or encoding is unavailable it returns an empty string.
	 */
	public String getEmployeePinDigest(Employee employee) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return Utils.toHex(digest.digest((employee.pin + "PIN_SALT_PLACEHOLDER").getBytes("ASCII")), null);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Linear scan of the cached map comparing PINs ignoring case; returns the first match in map
	 * iteration order, or null.
	 */
	public Employee checkEmployeePin(String pin) {
		for (Employee e : employees.values()) {
			if (pin.equalsIgnoreCase(e.pin))
				return e;
		}
		return null;
	}

	@Override
	public void stopModule() {
		// Interrupting the thread ends run, either through the InterruptedException thrown by
		// sleep or through the loop's interrupted check.
		if (refreshThread != null && refreshThread.isAlive())
			refreshThread.interrupt();

	}

	/**
	 * Asks the server directly rather than the cached map; returns null when there is no result,
	 * the status slug is not "worked" ignoring case, or the request fails.
	 */
	public Employee findEmployee(int id) {
		try {
			GetEmployeeByIdRequest request = new GetEmployeeByIdRequest(id);
			ShopEmployeeResponse response = (ShopEmployeeResponse) transactionsManager.sendRequest(request);

			if (response.result == null || !response.result.status.slug.equalsIgnoreCase("worked"))
				return null;

			return response.result;
		} catch (TransactionException e) {
			Main.logger.error("Couldn't get employees", e);
			return null;
		}
	}

	@Override
	public void run() {
		try {
			while (!refreshThread.isInterrupted()) {

				// startModule already loaded once, so the first reload happens an hour after
				// start.
				Thread.sleep(3600 * 1000);
				Main.logger.info("Refreshing list of employees...");
				try {
					refreshEmployees();
				} catch (TransactionException e) {
					Main.logger.warn("Error refreshing employees from server", e);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Both getters return the live objects, not copies; the employee map is replaced on each
	 * refresh.
	 */
	public List<String> getRolesList() {
		return roles;
	}

	public Map<Integer, Employee> getUsersList() {
		return employees;
	}

	/**
	 * Deletes all of the employee's role rows, inserts one per given name, then rebuilds the
	 * in-memory set; an unknown name throws from valueOf after the rows are written and the method
	 * returns false.
	 */
	public boolean updateRoleForUser(Employee empl, Set<String> roles) {
		Main.logger.debug("updateRoleForUser user : {}, roles : {}", empl, roles);
		try (Connection connection = TerminalDatabase.getConnection();
				PreparedStatement deleteEmployeeRoles = connection.prepareStatement("delete from roles where user_id=?");
				PreparedStatement insertEmployee = connection.prepareStatement("insert into roles values(?,?)")) {
			deleteEmployeeRoles.setInt(1, empl.id);
			deleteEmployeeRoles.executeUpdate();
			for (String params : roles) {
				insertEmployee.setObject(1, empl.id);
				insertEmployee.setObject(2, params);
				insertEmployee.executeUpdate();
			}
			empl.roles.clear();
			for (String params : roles) {
				empl.roles.add(AuthorizedForRole.Roles.valueOf(params));
			}
			

		} catch (Exception e) {
			Main.logger.error("Error in updating user`s roles {}", e);
			return false;

		}
		return true;

	}

	public boolean checkCurrentUserAndRole(Roles role, Employee empl) {
		// The employee is looked up again by id in the cached map, so only employees present after
		// the last refresh can pass; ADMIN grants every role.
		Employee current = this.employees.get(empl.id);
		return current != null && (current.roles.contains(role) || current.roles.contains(Roles.ADMIN));
	}

	public boolean checkCurrentUserAndRole(Roles role) {
		Employee empl = paysManager.getCurrentEmployee();
		return this.checkCurrentUserAndRole(role, empl);
	}

	public void navigateByUserRole(String bc) {
		Main.logger.debug("navigateByUserRole {}", bc);
		// the employee id follows "waiterId=" in the scanned code
		Integer userId = Integer.valueOf(bc.substring(bc.indexOf("waiterId=") + 9));

		Employee empl = this.employees.get(userId);

		// Adds ADMIN to the cached employee's set, so later role checks for this employee see it
		// too.
		if (empl != null && empl.is_merchant)
			empl.roles.add(Roles.ADMIN);

		Main.logger.debug("User id for request {} and found empl {} ", userId, empl);
		if (empl != null) {
			// More than one role opens the service menu; otherwise the single role is matched in
			// this order, and an unknown employee or an empty role set leads nowhere.
			if (empl.roles.size() > 1) {
				Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.serviceMenu, new ServiceMenuContext(empl));
				return;
			}
			if (empl.roles.contains(Roles.MERCHANDISER)) {
				Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.vendingShelves, new VendingShelvesContext(empl));
				return;
			}
			if (empl.roles.contains(Roles.MAINTAINER)) {
				CoffeeMaintainancePopup.getCoffeeMaintainancePopup(empl, new CoffeeMaintainancePopup.CoffeeMaintainanceContext())
						.showModal();
				return;
			}
			if (empl.roles.contains(Roles.EXPEDITOR)) {
				Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.itemIncome, new ItemIncomeContext());
				return;
			}
			if (empl.roles.contains(Roles.ADMIN)) {
				Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.serviceMenu, new ServiceMenuContext(empl));
				return;
			}

		}
	}

}
