/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm.persistency.xtm;

import java.io.FileWriter;
import java.io.IOException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/** Stores a topic map as an XTM 2.0 file. */
public class TMxtmPersistency {
	private String path;

	public void connect(String path) {
		this.path = path;
	}

	/** @return true if the map could be written to the connected path */
	public boolean store(XtmTopicMap xtmMap) {
		try (FileWriter file = new FileWriter(path)) {
			XMLWriter writer = new XMLWriter(file, OutputFormat.createPrettyPrint());
			writer.write(xtmMap.toDocument());
			writer.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
