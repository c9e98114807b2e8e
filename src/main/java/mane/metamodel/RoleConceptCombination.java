/*
 * Pairs a Role with a set of Concepts inside a ValidCombination, caching the role name at
 * construction so the root role can later be found through the combination's parent.
 */
package mane.metamodel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * @depend - - - Concept
 * @navassoc - - - ValidCombination
 */
public class RoleConceptCombination {

	private Role role;
	private String roleName;
	private Set<Concept> concepts;
	private ValidCombination parent;

	public RoleConceptCombination(Role role, Set<Concept> concepts, ValidCombination parent) {
		this.role = role;
		this.roleName = role.getRoleName();
		this.concepts = concepts;
		this.parent = parent;
	}

	protected Set<String> getRootRoleANDRoleNames() {
		// The returned names include the root role's own name as well as all its valid role names.
		RootRole rR = getParent().getParent().getValidRootRole4RoleName(this.roleName);
		Set<String> names = new HashSet<String>();
		names.addAll(rR.getAllValidRoleNames());
		return names;
	}

	protected Set<String> getConceptTypes() {
		HashSet<String> h = new HashSet<String>();

		// Concepts sharing a type add that type only once.
		Iterator<Concept> it = concepts.iterator();
		while (it.hasNext()) {
			h.add(it.next().getType());
		}
		return h;
	}

	protected void addRoleConceptCombinationToConcepts() {
		// Registers this combination on each concept; the concepts set is the one passed to the
		// constructor, held by reference.
		Iterator<Concept> it = concepts.iterator();
		while (it.hasNext()) {
			it.next().addRoleConceptCombination(this);
		}
	}

	public Role getRole() {
		return role;
	}

	public String getRoleName() {
		return roleName;
	}

	public Set<Concept> getConcepts() {
		return concepts;
	}

	public ValidCombination getParent() {
		return parent;
	}
}
