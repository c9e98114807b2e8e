/*
 * Tests extending a generated model at runtime by registering concepts, realisations,
 * associations, roles and valid combinations through the Manager. It checks that these changes
 * persist: a Manager reloaded from the XML and one rebuilt from the topic map see the same model
 * and instance. Registrations that would make the XML invalid must be refused and leave the file
 * unchanged byte for byte. Before each test, Publishing is regenerated so every test starts from
 * the original specification, and an instance and topic map are created.
 */
package mane.metamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import mane.DMManager;
import mane.dmg.CodeGenerator;
import mane.metamodel.Manager.RoleConcept;
import mane.metamodel.utils.XmlDataAccess;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegisterTest {
	private final DMManager dm = new DMManager("models", "srcGen");
	private Manager m;

	@BeforeEach
	void generate() {
		dm.generateModel("Publishing");
		m = dm.getModelManager("publishing");
		m.newModelInstance("Proceedings", "Ada", "1");
		// The topic map is built before the test registers anything; assertKept builds it again at
		// the end.
		m.toTopicMap();
	}

	private static Element parse(String xml) throws Exception {
		// createCopy returns a detached deep copy of the root, so it is free of the parsed
		// Document when handed to the register methods.
		return DocumentHelper.parseText(xml).getRootElement().createCopy();
	}

	/** The model as a Manager loaded afresh from its XML, and the model and instance as one loaded from the topic map, see it. */
	private void assertKept() {
		// Comparing with a fresh Manager from dm shows the registrations reached the XML;
		// comparing with the rebuilt one shows they reached the topic map.
		m.toTopicMap();
		assertEquals(TopicMapTest.validModel(m), TopicMapTest.validModel(dm.getModelManager("publishing")));
		Manager back = dm.getModelFromTopicMap(m.getM2TMMapper().getTmManager(), "publishing");
		assertEquals(TopicMapTest.validModel(m), TopicMapTest.validModel(back));
		assertTrue(back.retrieveModelInstanceFromTopicMap("Proceedings"));
		assertEquals(TopicMapTest.instance(m), TopicMapTest.instance(back));
	}

	@Test
	void registersConcepts() {
		// The author registered with the concept becomes the author of concepts generated from it.
		m.registerConcept("Venue", "Ada", "library");
		Concept icse = m.generateConcept("Venue", "ICSE");
		assertEquals("Ada", icse.getAuthor());

		m.registerRootRealisation("Venue", "location");
		m.registerRealisation("Venue", "location", "city");
		m.registerRootRealisation("Person", "phone");
		m.registerRealisation("Person", "email", "schoolEmail");
		m.registerRootRealisation("Journal", "issn");
		m.registerRealisation("Person", "fax", "officeFax");
		assertTrue(icse.addRealisation("city", "Rome"));
		assertTrue(m.generateConcept("Person", "Ada").addRealisation("schoolEmail", "ada@school.org"));
		assertNull(m.getValidConcept("Journal"));
		assertNull(m.getValidConcept("Person").getValidRootRealisation("fax"));
		assertKept();
	}

	@Test
	void registersAssociations() throws Exception {
		Concept ada = m.generateConcept("Person", "Ada");
		// A concept can be registered with null author and owner.
		m.registerConcept("Editor", null, null);
		Concept bob = m.generateConcept("Editor", "Bob");
		Concept notes = m.generateConcept("Paper", "Notes");
		Concept essay = m.generateConcept("Paper", "Essay");

		// A newly registered association with its roles and one valid combination is usable at
		// once.
		m.registerAssociation(parse("<association name=\"Citation\"><role name=\"citing\" card=\"1\"/><role name=\"cited\" card=\"+\"/>"
				+ "<valid-combination><role-ref name=\"citing\"><concept-ref name=\"Paper\"/></role-ref>"
				+ "<role-ref name=\"cited\"><concept-ref name=\"Paper\"/></role-ref></valid-combination></association>"));
		assertNotNull(m.generateAssociation("Citation", Set.of(new RoleConcept("citing", notes), new RoleConcept("cited", essay))));

		Set<RoleConcept> edited = Set.of(new RoleConcept("reviewer", ada), new RoleConcept("reviewed", notes), new RoleConcept("editor", bob));
		// A new root role alone is not enough: an association using editor fails until a valid
		// combination that includes editor is registered.
		m.registerRootRole4Association("Review", "editor", "1", false);
		assertNull(m.generateAssociation("Review", edited));
		m.registerValidCombination("Review", parse("<valid-combination><role-ref name=\"reviewer\"><concept-ref name=\"Person\"/></role-ref>"
				+ "<role-ref name=\"reviewed\"><concept-ref name=\"Paper\"/></role-ref>"
				+ "<role-ref name=\"editor\"><concept-ref name=\"Editor\"/></role-ref></valid-combination>"));
		assertNotNull(m.generateAssociation("Review", edited));

		Set<RoleConcept> refereed = Set.of(new RoleConcept("referee", ada), new RoleConcept("reviewed", essay));
		assertNull(m.generateAssociation("Review", refereed));
		// Once referee is registered under the root role reviewer, it can be played where reviewer
		// is expected.
		m.registerRole4RootRole("Review", "reviewer", "referee");
		assertNotNull(m.generateAssociation("Review", refereed));
		assertKept();
	}

	@Test
	void refusesWhatMakesXmlInvalid() throws Exception {
		// The bytes of the model's XML are saved so the end of the test can prove that none of the
		// following calls wrote to it.
		Path xml = Paths.get(m.getConfigXML());
		byte[] before = Files.readAllBytes(xml);
		// Each call would break the schema: a concept without a name, an association without
		// roles, an empty combination, a root role on the unregistered Citation, and a role under
		// editor, which Review lacks here.
		m.registerConcept(parse("<concept author=\"Ada\"/>"));
		m.registerAssociation(parse("<association name=\"Citation\"/>"));
		m.registerValidCombination("Review", parse("<valid-combination/>"));
		m.registerRootRole4Association("Citation", "citing", "1", false);
		m.registerRole4RootRole("Review", "editor", "referee");
		// XmlDataAccess is opened directly with the schema that sits beside the XML; its add
		// methods return false for an unknown concept or association.
		XmlDataAccess dA = new XmlDataAccess(xml.toString(), xml.resolveSibling("metamodelSchema.xsd").toString());
		assertFalse(dA.addRootRealisation("Journal", "issn"));
		assertFalse(dA.addRootRole("Citation", "citing", "1", false));
		new CodeGenerator("models/", "srcGen/").generateConceptCode("Publishing", "Journal");
		// resolveSibling with ../ points one directory above the XML's own directory.
		assertFalse(Files.exists(xml.resolveSibling("../Journal.java")));
		assertArrayEquals(before, Files.readAllBytes(xml));
		assertEquals(Set.of("Person", "Paper"), m.getValidConceptTypes());
		assertEquals(Set.of("Authorship", "Review"), m.getValidAssociationTypes());
		// Review must not gain a combination from the empty one refused above.
		assertFalse(m.getValidAssociation("Review").getValidCombinations().size() > 1);
	}
}
