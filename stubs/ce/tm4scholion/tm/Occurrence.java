/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

public class Occurrence {
	private final Topic parent;
	private final Topic type;
	private String value;
	private Scope scope;

	Occurrence(Topic parent, Topic type, String value) {
		this.parent = parent;
		this.type = type;
		this.value = value;
	}

	public Topic getParent() {
		return parent;
	}

	public Topic getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDataType() {
		return "http://www.w3.org/2001/XMLSchema#string";
	}

	public Scope getScope() {
		return scope;
	}

	/** Sets the scope and keeps the contents of the old and the new scope in step. */
	public void setScope(Scope scope) {
		this.scope = Scope.move(this, this.scope, scope);
	}
}
