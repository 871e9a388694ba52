/*
 * Lists shop employees under result.employees. Each employee has names, a PIN, a status slug, a
 * profile id, a merchant flag and a set of roles.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.garvetra.tso.profiles.AuthorizedForRole;

public class ShopEmployeesResponse extends BaseResponse {

	public static class Status {
		public String slug; // FIXME enum
	}
	
	public static class Employee {
		
		public int id;
		public String first_name;
		public String last_name;
		public String fullName;
		public String pin;
		public Status status;
		public int profile_id;
		public boolean is_merchant;
		
		/**
		 * The TreeSet keeps roles sorted in the enum's declaration order with no duplicates.
		 * Because it starts non-null, roles can be added right away.
		 */
		public Set<AuthorizedForRole.Roles> roles = new TreeSet<>();

		@Override
		public String toString() {
			// pin, status and the separate first and last names are left out of this text.
			return "Employee [id=" + id + ", fullName=" + fullName + ", is_merchant="
					+ is_merchant + ", roles=" + roles + "]";
		}
		
	}
	
	public static class Result {
		public List<Employee> employees;
	}
	
	public Result result;
}
