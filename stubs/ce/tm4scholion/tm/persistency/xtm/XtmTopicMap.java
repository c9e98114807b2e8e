/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm.persistency.xtm;

import ce.tm4scholion.tm.Association;
import ce.tm4scholion.tm.AssociationRole;
import ce.tm4scholion.tm.Occurrence;
import ce.tm4scholion.tm.Scope;
import ce.tm4scholion.tm.Topic;
import ce.tm4scholion.tm.TopicMap;
import ce.tm4scholion.tm.TopicName;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** A topic map in its XTM 2.0 form. */
public class XtmTopicMap {
	private static final String XTM = "http://www.topicmaps.org/xtm/";
	private final TopicMap tm;
	private final Map<Topic, String> ids = new HashMap<>();

	public XtmTopicMap(TopicMap tm) {
		this.tm = tm;
	}

	Document toDocument() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("topicMap", XTM).addAttribute("version", "2.0");
		ids.clear();
		for (Topic t : tm.getTopics()) {
			ids.put(t, "t" + (ids.size() + 1));
		}
		for (Topic t : tm.getTopics()) {
			Element topic = root.addElement("topic", XTM).addAttribute("id", ids.get(t));
			for (String subjectIdentifier : t.getSubjectIdentifiers()) {
				topic.addElement("subjectIdentifier", XTM).addAttribute("href", subjectIdentifier);
			}
			if (tm.getTypeOf(t) != null) {
				addTopicRef(topic.addElement("instanceOf", XTM), tm.getTypeOf(t));
			}
			if (t.getTopicNames() != null) {
				for (TopicName n : t.getTopicNames()) {
					Element name = topic.addElement("name", XTM);
					if (n.getType() != null) {
						addTopicRef(name.addElement("type", XTM), n.getType());
					}
					name.addElement("value", XTM).setText(n.getValue());
				}
			}
			for (Occurrence o : t.getOccurrences()) {
				Element occurrence = topic.addElement("occurrence", XTM);
				addTopicRef(occurrence.addElement("type", XTM), o.getType());
				addScope(occurrence, o.getScope());
				occurrence.addElement("resourceData", XTM).addAttribute("datatype", o.getDataType()).setText(o.getValue());
			}
		}
		for (Association a : tm.getAssociations()) {
			Element association = root.addElement("association", XTM);
			addTopicRef(association.addElement("type", XTM), a.getType());
			addScope(association, a.getScope());
			for (AssociationRole r : a.getRoles()) {
				Element role = association.addElement("role", XTM);
				addTopicRef(role.addElement("type", XTM), r.getType());
				addTopicRef(role, r.getPlayer());
			}
		}
		return doc;
	}

	private void addScope(Element parent, Scope scope) {
		if (scope != null) {
			Element element = parent.addElement("scope", XTM);
			for (Topic t : scope.getContext()) {
				addTopicRef(element, t);
			}
		}
	}

	private void addTopicRef(Element parent, Topic t) {
		parent.addElement("topicRef", XTM).addAttribute("href", "#" + ids.get(t));
	}
}
