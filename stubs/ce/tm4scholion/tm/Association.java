/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Association {
	private final Topic type;
	private Scope scope;
	private final Set<AssociationRole> roles = new LinkedHashSet<>();

	Association(Topic type) {
		this.type = type;
	}

	public Topic getType() {
		return type;
	}

	public Scope getScope() {
		return scope;
	}

	/** Sets the scope and keeps the contents of the old and the new scope in step. */
	public void setScope(Scope scope) {
		this.scope = Scope.move(this, this.scope, scope);
	}

	public AssociationRole newAssociationRole() {
		AssociationRole role = new AssociationRole(this);
		roles.add(role);
		return role;
	}

	public void removeAssociationRole(AssociationRole role) {
		roles.remove(role);
		role.setPlayer(null);
	}

	/** @return a copy of the roles */
	public Set<AssociationRole> getRoles() {
		return new LinkedHashSet<>(roles);
	}

	/** @return a new map of each role to its player */
	public Map<AssociationRole, Topic> getAssociatedTopics() {
		Map<AssociationRole, Topic> topics = new LinkedHashMap<>();
		for (AssociationRole role : roles) {
			topics.put(role, role.getPlayer());
		}
		return topics;
	}
}
