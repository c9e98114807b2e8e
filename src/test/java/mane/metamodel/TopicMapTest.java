/*
 * Tests conversion between a Manager and a topic map. It covers building the map, rebuilding the
 * model and its instances from it, keeping the map in step with later edits, adding a second
 * instance to an existing map, refusing maps that don't match this model, and writing XTM.
 * validModel and instance flatten a Manager into sorted strings so that two Managers can be
 * compared by equality; RegisterTest uses them too. The fixture holds one instance with a person
 * who has two realisations, a paper, and an Authorship between them.
 */
package mane.metamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import mane.DMManager;
import mane.metamodel.Manager.RoleConcept;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopicMapTest {
	private final DMManager dm = new DMManager("models", "srcGen");
	private Manager m;
	private Concept ada, notes;

	@BeforeAll
	static void generate() {
		new DMManager("models", "srcGen").generateModel("Publishing");
	}

	@BeforeEach
	void fill() {
		m = dm.getModelManager("publishing");
		m.newModelInstance("Proceedings", "Ada", "1");
		ada = m.generateConcept("Person", "Ada");
		ada.addRealisation("workEmail", "ada@example.org");
		ada.addRealisation("homepage", "ada.example.org", true);
		notes = m.generateConcept("Paper", "Notes");
		m.generateAssociation("Authorship", Set.of(new RoleConcept("firstAuthor", ada), new RoleConcept("work", notes)));
	}

	/**
	 * Returns the mapper's topic map manager so tests can rebuild from, or add to, the very map
	 * just written.
	 */
	private ce.tm4scholion.tm.Manager toTopicMap(Manager manager) {
		manager.toTopicMap();
		return manager.getM2TMMapper().getTmManager();
	}

	/** The valid concepts and associations of a model with all that they hold. */
	static Set<String> validModel(Manager manager) {
		// A TreeSet, with sorted inner sets and lists, makes the result independent of the order
		// the Manager returns things in; for example, a type T with realisation types b and a
		// yields "T[a, b]".
		Set<String> model = new TreeSet<>();
		for (Concept c : manager.getValidConcepts().values()) {
			model.add(c.getType() + c.getValidRealisations().stream().map(Realisation::getType).collect(Collectors.toCollection(TreeSet::new)));
			for (RootRealisation rR : c.getValidRootRealisations()) {
				model.add(c.getType() + "." + rR.getType() + rR.getValidRealisationTypes().stream().map(Realisation::getType).collect(Collectors.toCollection(TreeSet::new)));
			}
		}
		for (Association a : manager.getValidAssociations().values()) {
			for (RootRole r : a.getValidRootRoles()) {
				// One entry per root role: association type, role name, cardinality, the
				// subOccurOnce flag and its sorted sub-role names.
				model.add(a.getType() + "." + r.getRoleName() + " " + r.getCardinality() + " " + r.getSubOccurOnce() + new TreeSet<>(r.getValidRoleNames()));
			}
			for (ValidCombination vC : a.getValidCombinations()) {
				// Each combination becomes the association type followed by its sorted
				// role-and-concept-types strings.
				model.add(a.getType() + vC.getCombs().stream().map(rCC -> rCC.getRoleName() + rCC.getConceptTypes()).sorted().toList());
			}
		}
		return model;
	}

	/** The current instance's concepts with their names, authors, owners and realisations, and its associations. */
	static Set<String> instance(Manager manager) {
		Set<String> instance = new TreeSet<>();
		instance.add(manager.getMInstanceName() + " by " + manager.getMIAuthor() + " v" + manager.getMIVersion());
		for (Set<Concept> concepts : manager.getConcepts().values()) {
			for (Concept c : concepts) {
				// Realisations appear as type=data, with * appended when universal, so changing
				// the universal flag alters the comparison.
				instance.add(c.getType() + " " + c.getName() + " by " + c.getAuthor() + " of " + c.getOwner() + c.getCurrentRealisations().stream()
						.map(r -> r.getType() + "=" + r.getData() + (r.isUniversal() ? "*" : "")).collect(Collectors.toCollection(TreeSet::new)));
			}
		}
		for (Set<Association> assocs : manager.getAssociations().values()) {
			for (Association a : assocs) {
				instance.add(a.getType() + a.getRoleConceptCombiniations().stream()
						.map(rCC -> rCC.getRoleName() + "=" + rCC.getConcepts().iterator().next().getName()).sorted().toList());
			}
		}
		return instance;
	}

	private Manager retrieve(ce.tm4scholion.tm.Manager tmManager, String instanceName) {
		// Rebuilds the model from the map and asserts that the named instance can be retrieved.
		Manager back = dm.getModelFromTopicMap(tmManager, "publishing");
		assertTrue(back.retrieveModelInstanceFromTopicMap(instanceName));
		return back;
	}

	@Test
	void roundTrip() {
		ce.tm4scholion.tm.Manager tmManager = toTopicMap(m);
		Manager back = dm.getModelFromTopicMap(tmManager, "publishing");
		assertEquals(validModel(m), validModel(back));
		// The owner isn't part of validModel, so it is checked separately.
		assertEquals("library", back.getValidConcept("Person").getOwner());
		assertEquals(Set.of("Proceedings"), back.getModelInstanceNamesFromTopicMap());
		// An instance name absent from the map returns false.
		assertFalse(back.retrieveModelInstanceFromTopicMap("Journal"));
		assertTrue(back.retrieveModelInstanceFromTopicMap("Proceedings"));
		assertEquals(instance(m), instance(back));
	}

	@Test
	void keepsTopicMapInStep() {
		ce.tm4scholion.tm.Manager tmManager = toTopicMap(m);
		ada.setName("Ada L.");
		ada.setAuthor("Bob");
		ada.setOwner("library");
		ada.deleteRealisation(ada.getRealisationsOfType("workEmail").firstElement());
		ada.addRealisation("homeEmail", "ada@home.org");
		Concept bob = m.generateConcept("Person", "Bob");
		m.deleteConcept(m.generateConcept("Paper", "Draft"));
		Association review = m.generateAssociation("Review", Set.of(new RoleConcept("reviewer", bob), new RoleConcept("reviewed", notes)));
		m.setMIAuthor("Carol");
		m.setMIVersion("2");
		m.alterMInstanceName("Journal");
		m.toTopicMap();
		assertEquals(instance(m), instance(retrieve(tmManager, "Journal")));

		// No toTopicMap follows these deletions, yet the retrieved instance matches, so deletions
		// reach the map at once.
		m.deleteAssociation(review);
		m.deleteConcept(bob);
		assertEquals(instance(m), instance(retrieve(tmManager, "Journal")));

		m.deleteModelInstance();
		// Deleting the model instance removes it from the map, leaving no instance names.
		assertTrue(dm.getModelFromTopicMap(tmManager, "publishing").getModelInstanceNamesFromTopicMap().isEmpty());
	}

	@Test
	void addsInstanceToExistingTopicMap() {
		ce.tm4scholion.tm.Manager tmManager = toTopicMap(m);
		Manager second = dm.getModelManager("publishing");
		second.newModelInstance("Second", "Bob", "1");
		second.generateConcept("Paper", "Essay").addRealisation("pdf", "essay.pdf");
		// The second Manager writes into the first one's map, after which both instances can be
		// retrieved separately with their own content.
		second.toExistingTopicMap(tmManager);

		assertEquals(Set.of("Proceedings", "Second"), dm.getModelFromTopicMap(tmManager, "publishing").getModelInstanceNamesFromTopicMap());
		assertEquals(instance(second), instance(retrieve(tmManager, "Second")));
		assertEquals(instance(m), instance(retrieve(tmManager, "Proceedings")));
	}

	@Test
	void refusesMapWithoutThisModel() {
		// After the version is changed, the map no longer yields a publishing model; an empty map
		// does not yield one either, nor does a model topic exist for version 1.0.
		m.setVersion_InM1("2.0");
		assertNull(dm.getModelFromTopicMap(toTopicMap(m), "publishing"));
		assertNull(dm.getModelFromTopicMap(new ce.tm4scholion.tm.Manager(), "publishing"));
		assertNull(new TM2MMapper("publishing", "1.0", m, new ce.tm4scholion.tm.Manager()).getModelTopic());
	}

	private static List<?> select(Document doc, String path) {
		XPath xpath = doc.createXPath(path);
		// The prefix x is bound to the XTM namespace, since unprefixed XPath names would not match
		// the namespaced elements.
		xpath.setNamespaceURIs(Map.of("x", "http://www.topicmaps.org/xtm/"));
		return xpath.selectNodes(doc);
	}

	@Test
	void storesTopicMapAsXtm(@TempDir Path dir) throws Exception {
		Path xtm = dir.resolve("publishing.xtm");
		assertTrue(dm.storeTopicMapAsXTM(m.toTopicMap(), xtm.toString()));

		Document doc = new SAXReader().read(xtm.toFile());
		// The workEmail occurrence of the Ada topic carries exactly one scope.
		assertEquals(1, select(doc, "//x:topic[x:name/x:value='Ada']/x:occurrence[x:resourceData='ada@example.org']/x:scope").size());
		String authorship = ((Node) select(doc, "//x:topic[x:name/x:value='Authorship']/@id").get(0)).getText();
		// The Authorship topic's id is looked up first, so that the scoped association of that
		// type can be found and its two roles counted.
		assertEquals(2, select(doc, "//x:association[x:type/x:topicRef/@href='#" + authorship + "'][x:scope]/x:role").size());
		// A missing parent directory makes storeTopicMapAsXTM return false instead of throwing.
		assertFalse(dm.storeTopicMapAsXTM(m.toTopicMap(), dir.resolve("missing/publishing.xtm").toString()));
	}
}
