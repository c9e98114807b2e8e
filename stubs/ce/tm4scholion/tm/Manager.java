/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Works on one in-memory TopicMap. A topic made by name has the subject identifier urn:subject:t&lt;name&gt;;
 * association types, association role types and occurrence types have urn:subject:at, :ar and :ot.
 */
public class Manager {
	private final TopicMap tm = new TopicMap();

	public Manager() {
		addTopic("nDefault");
	}

	public TopicMap getTopicMap() {
		return tm;
	}

	/////////topics////////////////

	/** Adds a topic with the given name, or without a name if name is null. */
	public Topic addTopic(String name) {
		return newTopic(name, "urn:subject:t" + name);
	}

	private Topic newTopic(String name, String subjectIdentifier) {
		Topic t = new Topic();
		if (name != null) {
			TopicName tN = new TopicName();
			tN.setValue(name);
			tN.setType(getTopic("nDefault"));
			t.addTopicName(tN);
			t.addSubjectIdentifier(subjectIdentifier);
		}
		tm.topics.add(t);
		return t;
	}

	public Topic getTopic(String name) {
		return getTopicBySubject("urn:subject:t" + name);
	}

	private Topic getTopicBySubject(String subjectIdentifier) {
		for (Topic t : tm.topics) {
			if (t.getSubjectIdentifiers().contains(subjectIdentifier)) {
				return t;
			}
		}
		return null;
	}

	private Topic defineTopic(String prefix, String name) {
		Topic t = getTopicBySubject("urn:subject:" + prefix + name);
		return t != null ? t : newTopic(name, "urn:subject:" + prefix + name);
	}

	private static String nameOf(Topic t) {
		return t.getTopicNames() == null || t.getTopicNames().isEmpty() ? null : t.getTopicNames().iterator().next().getValue();
	}

	/** Removes the topic with its associations and occurrences. */
	public void removeTopic(Topic t) {
		for (AssociationRole role : new ArrayList<>(t.getRolesPlayed())) {
			disassociate(role.getParent());
		}
		for (Occurrence o : t.getOccurrences()) {
			o.setScope(null);
		}
		tm.topics.remove(t);
		tm.typeOf.remove(t);
		tm.typeScope.remove(t);
		tm.topicTypes.remove(t);
	}

	/////////types and instances////////////////

	public void setTypeInstance(Topic instance, Topic type) {
		setTypeInstance(instance, type, null);
	}

	/** Makes instance an instance of type within the given scope. */
	public void setTypeInstance(Topic instance, Topic type, Scope scope) {
		tm.typeOf.put(instance, type);
		tm.typeScope.put(instance, scope);
		tm.topicTypes.add(type);
	}

	public Topic addTopicOfType(String name, Topic type) {
		Topic t = addTopic(name);
		setTypeInstance(t, type);
		return t;
	}

	public void registerTopicType(Topic type) {
		tm.topicTypes.add(type);
	}

	public Topic getTopicType(String name) {
		for (Topic t : tm.topicTypes) {
			if (name.equals(nameOf(t))) {
				return t;
			}
		}
		return null;
	}

	public Topic getTypeOf(Topic instance) {
		return tm.getTypeOf(instance);
	}

	public boolean topicIsInstanceOf(Topic instance, Topic type) {
		return type != null && type == tm.typeOf.get(instance);
	}

	public Set<Topic> getInstancesOf(Topic type) {
		Set<Topic> instances = new LinkedHashSet<>();
		for (Topic t : tm.topics) {
			if (topicIsInstanceOf(t, type)) {
				instances.add(t);
			}
		}
		return instances;
	}

	/** @return the instances of type whose typing is in the given scope */
	public Set<Topic> getInstancesOf(Topic type, Scope scope) {
		Set<Topic> instances = getInstancesOf(type);
		instances.removeIf(t -> tm.typeScope.get(t) != scope);
		return instances;
	}

	public Topic getInstanceOfBy(String name, Topic type) {
		for (Topic t : getInstancesOf(type)) {
			if (name.equals(nameOf(t))) {
				return t;
			}
		}
		return null;
	}

	/////////scopes////////////////

	/** @return the scope of this context, made if it doesn't exist yet */
	public Scope getScope(Set<Topic> context) {
		return tm.scopes.computeIfAbsent(new HashSet<>(context), Scope::new);
	}

	public Scope getScope(Topic context) {
		return getScope(Collections.singleton(context));
	}

	/** @return the scope of this context, or null if none exists */
	public Scope getScopeByContext(Set<Topic> context) {
		return tm.scopes.get(new HashSet<>(context));
	}

	public Set<Scope> getScopesWhereContextContains(Topic t) {
		Set<Scope> scopes = new HashSet<>();
		for (Scope s : tm.scopes.values()) {
			if (s.getContext().contains(t)) {
				scopes.add(s);
			}
		}
		return scopes;
	}

	public void setScope(Association a, Scope scope) {
		a.setScope(scope);
	}

	public void setScope(Occurrence o, Scope scope) {
		o.setScope(scope);
	}

	/////////associations////////////////

	public Topic defineAssociationType(String name, Set<String> roles) {
		for (String role : roles) {
			defineAssociationRoleType(role);
		}
		return defineTopic("at", name);
	}

	public Topic getDefinedAssociationType(String name) {
		return getTopicBySubject("urn:subject:at" + name);
	}

	public Topic defineAssociationRoleType(String name) {
		return defineTopic("ar", name);
	}

	public Topic getDefinedAssociationRoleType(String name) {
		return getTopicBySubject("urn:subject:ar" + name);
	}

	/** Associates the role players in an association of the named type, defining the type and its roles if needed. */
	public Association associate(String typeName, Set<RoleTopic> roles) {
		Association a = new Association(defineTopic("at", typeName));
		for (RoleTopic rt : roles) {
			AssociationRole role = a.newAssociationRole();
			role.setType(defineAssociationRoleType(rt.role));
			role.setPlayer(rt.topic);
		}
		tm.associations.add(a);
		return a;
	}

	public void disassociate(Association a) {
		a.setScope(null);
		for (AssociationRole role : a.getRoles()) {
			a.removeAssociationRole(role);
		}
		tm.associations.remove(a);
	}

	public Set<Association> getAssocsFromScope(Scope scope) {
		Set<Association> assocs = new LinkedHashSet<>();
		for (Association a : tm.associations) {
			if (a.getScope() == scope) {
				assocs.add(a);
			}
		}
		return assocs;
	}

	public Set<Association> getAssociationsOfTypeFromScope(Topic type, Scope scope) {
		Set<Association> assocs = getAssocsFromScope(scope);
		assocs.removeIf(a -> a.getType() != type);
		return assocs;
	}

	public Association getAssociationBy(String typeName, Scope scope) {
		Set<Association> assocs = getAssociationsOfTypeFromScope(getDefinedAssociationType(typeName), scope);
		return assocs.isEmpty() ? null : assocs.iterator().next();
	}

	public Association getAssociationBetween2Topics(String typeName, String roleType1, Topic t1, String roleType2, Topic t2, Scope scope) {
		for (Association a : getAssociationsOfTypeFromScope(getDefinedAssociationType(typeName), scope)) {
			if (plays(a, roleType1, t1) && plays(a, roleType2, t2)) {
				return a;
			}
		}
		return null;
	}

	private boolean plays(Association a, String roleType, Topic t) {
		for (Map.Entry<AssociationRole, Topic> e : a.getAssociatedTopics().entrySet()) {
			if (t != null && e.getValue() == t && e.getKey().getType() == getDefinedAssociationRoleType(roleType)) {
				return true;
			}
		}
		return false;
	}

	/** @return the other players of the associations of the named type in scope that t plays in */
	public Set<Topic> getRelatedTopics(String typeName, Topic t, Scope scope) {
		Set<Topic> related = new LinkedHashSet<>();
		for (Association a : getAssociationsOfTypeFromScope(getDefinedAssociationType(typeName), scope)) {
			Collection<Topic> players = a.getAssociatedTopics().values();
			if (players.contains(t)) {
				related.addAll(players);
				related.remove(t);
			}
		}
		return related;
	}

	/////////occurrences////////////////

	public Topic defineOccurrenceType(String name) {
		return defineTopic("ot", name);
	}

	public Topic getDefinedOccurrenceType(String name) {
		return getTopicBySubject("urn:subject:ot" + name);
	}

	public Occurrence addOccurrence(Topic t, String value, String typeName) {
		Occurrence o = new Occurrence(t, defineOccurrenceType(typeName), value);
		t.getOccurrences().add(o);
		return o;
	}

	/////////innerClass Start////////////////

	/** A topic and the type of the role it plays in an association to be made. */
	public static class RoleTopic {
		String role;
		Topic topic;

		public RoleTopic(String role, Topic topic) {
			this.role = role;
			this.topic = topic;
		}
	}
}
