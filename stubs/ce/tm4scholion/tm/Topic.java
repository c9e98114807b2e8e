/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Topic {
	private Set<TopicName> topicNames;
	private final Set<String> subjectIdentifiers = new LinkedHashSet<>();
	private final Set<Occurrence> occurrences = new LinkedHashSet<>();
	private final Set<AssociationRole> rolesPlayed = new LinkedHashSet<>();

	/** @return the names, or null for a topic without a name */
	public Set<TopicName> getTopicNames() {
		return topicNames;
	}

	public void addTopicName(TopicName name) {
		if (topicNames == null) {
			topicNames = new LinkedHashSet<>();
		}
		topicNames.add(name);
	}

	public Set<String> getSubjectIdentifiers() {
		return subjectIdentifiers;
	}

	public void addSubjectIdentifier(String subjectIdentifier) {
		subjectIdentifiers.add(subjectIdentifier);
	}

	public Set<Occurrence> getOccurrences() {
		return occurrences;
	}

	public void removeOccurrence(Occurrence occurrence) {
		occurrences.remove(occurrence);
	}

	public Set<AssociationRole> getRolesPlayed() {
		return rolesPlayed;
	}

	public Map<AssociationRole, Association> getAssociatedAssociations() {
		Map<AssociationRole, Association> assocs = new LinkedHashMap<>();
		for (AssociationRole role : rolesPlayed) {
			assocs.put(role, role.getParent());
		}
		return assocs;
	}

	public Set<Association> getAssociatedAssociationsOfType(Topic type) {
		Set<Association> assocs = new LinkedHashSet<>();
		for (AssociationRole role : rolesPlayed) {
			if (role.getParent().getType() == type) {
				assocs.add(role.getParent());
			}
		}
		return assocs;
	}
}
