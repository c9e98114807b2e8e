/*
 * A Role heading an Association that keeps a list of sub-roles allowed under it, plus a
 * cardinality string and a sub-occurrence flag. Lookups by name scan that list in order.
 */
package mane.metamodel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * @composed - - - 0..n Role
 * @depend - - - Association
 * @depend - - - Role
 */
public class RootRole extends Role {

	/**
	 * A Vector may hold several roles with the same name; getValidRole returns the first of them.
	 */
	private Vector<Role> validRoles;
	private String cardinality;
	private boolean subOccurOnce;

	private Association parent;

	public RootRole(Association parent, String roleName, String card, boolean subOccurOnce) {
		super(roleName);
		this.cardinality = card;
		this.subOccurOnce = subOccurOnce;

		this.parent = parent;
	}

	public boolean validRolesContain(String roleName) {
		Iterator<Role> it = getValidRoles().iterator();
		while (it.hasNext()) {
			Role role = it.next();
			if (role.getRoleName().equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when no valid role has the name; this root role's own name is not checked.
	 */
	public Role getValidRole(String roleName) {
		Iterator<Role> it = getValidRoles().iterator();
		while (it.hasNext()) {
			Role role = it.next();
			if (role.getRoleName().equals(roleName)) {
				return role;
			}
		}
		return null;
	}

	public Set<String> getAllValidRoleNames() {
		// Unlike getValidRoleNames, this adds the root role's own name: root "a" with valid roles
		// "b" and "c" gives {a, b, c}.
		HashSet<String> sRN = new HashSet<String>();
		sRN.add(this.getRoleName());
		sRN.addAll(getValidRoleNames());
		return sRN;
	}

	public Set<String> getValidRoleNames() {
		Iterator<Role> it = getValidRoles().iterator();
		HashSet<String> sSrN = new HashSet<String>();
		while (it.hasNext()) {
			sSrN.add(it.next().getRoleName());
		}
		return sSrN;
	}

	public Vector<Role> getValidRoles() {
		// Created on first access, so getValidRoles never returns null and callers can add to the
		// returned list directly.
		if (validRoles == null) {
			validRoles = new Vector<Role>();
		}
		return validRoles;
	}

	public boolean hasValidRoles() {
		if (getValidRoles().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public String getCardinality() {
		return cardinality;
	}

	public Association getParent() {
		return parent;
	}

	public boolean getSubOccurOnce() {
		return subOccurOnce;
	}

	/**
	 * The Boolean argument is unboxed, so passing null throws a NullPointerException.
	 */
	protected void setSubOccurOnce(Boolean subOccurOnce) {
		this.subOccurOnce = subOccurOnce;
	}
}
