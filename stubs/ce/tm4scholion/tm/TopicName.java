/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

public class TopicName {
	private String value;
	private Topic type;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Topic getType() {
		return type;
	}

	public void setType(Topic type) {
		this.type = type;
	}
}
