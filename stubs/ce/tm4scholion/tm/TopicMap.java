/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The topics and associations a Manager holds. */
public class TopicMap {
	final List<Topic> topics = new ArrayList<>();
	final List<Association> associations = new ArrayList<>();
	final Map<Set<Topic>, Scope> scopes = new HashMap<>();
	final Map<Topic, Topic> typeOf = new HashMap<>();
	final Map<Topic, Scope> typeScope = new HashMap<>();
	final Set<Topic> topicTypes = new LinkedHashSet<>();

	public List<Topic> getTopics() {
		return topics;
	}

	public List<Association> getAssociations() {
		return associations;
	}

	public Topic getTypeOf(Topic instance) {
		return typeOf.get(instance);
	}
}
