/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

import java.util.HashSet;
import java.util.Set;

/** One scope per set of context topics; its contents are the associations and occurrences in it. */
public class Scope {
	private final Set<Topic> context;
	private final Set<Object> contents = new HashSet<>();

	Scope(Set<Topic> context) {
		this.context = context;
	}

	public Set<Topic> getContext() {
		return context;
	}

	public Set<Object> getContents() {
		return contents;
	}

	/** Moves an association or occurrence from the contents of one scope to another's. */
	static Scope move(Object item, Scope from, Scope to) {
		if (from != null) {
			from.contents.remove(item);
		}
		if (to != null) {
			to.contents.add(item);
		}
		return to;
	}
}
