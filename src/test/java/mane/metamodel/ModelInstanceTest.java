/*
 * Tests a Manager's model instance over the generated Publishing model. It covers the instance's
 * name and metadata, concepts and their realisations, associations that are checked against their
 * roles and concept types, and role cardinalities. The model is generated once before all tests.
 * Each test then gets a new Manager with a fresh instance holding two persons and two papers, so
 * it starts from fresh concepts and no associations.
 */
package mane.metamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import mane.DMManager;
import mane.metamodel.Manager.RoleConcept;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelInstanceTest {
	private Manager m;
	/**
	 * Fixture concepts rebuilt before each test; essay is made without a name.
	 */
	private Concept ada, bob, notes, essay;

	@BeforeAll
	static void generate() {
		new DMManager("models", "srcGen").generateModel("Publishing");
	}

	@BeforeEach
	void load() {
		m = new DMManager("models", "srcGen").getModelManager("publishing");
		// The concepts below are created within the instance started here.
		m.newModelInstance("Proceedings", "Ada", "1");
		ada = m.generateConcept("Person", "Ada");
		bob = m.generateConcept("Person", "Bob");
		notes = m.generateConcept("Paper", "Notes");
		essay = m.generateConcept("Paper");
	}

	@Test
	void modelInstance() {
		m.newModelInstance("", "Ada", "2");
		assertEquals("Proceedings", m.getMInstanceName());

		m.alterMInstanceName("Journal");
		// An empty name is ignored by alterMInstanceName, so "Journal" stays.
		m.alterMInstanceName("");
		m.setMIAuthor("Bob");
		m.setMIVersion("2");
		assertEquals("Journal", m.getMInstanceName());
		assertEquals("Bob", m.getMIAuthor());
		assertEquals("2", m.getMIVersion());

		// deleteModelInstance sets the name to null and empties the concept map.
		m.deleteModelInstance();
		assertNull(m.getMInstanceName());
		assertTrue(m.getConcepts().isEmpty());
	}

	@Test
	void conceptsAndRealisations() {
		// An unknown concept type yields null rather than an exception.
		assertNull(m.generateConcept("Journal", "Nature"));
		// When no author is given, the author defaults to "mane".
		assertEquals("mane", ada.getAuthor());
		assertNull(essay.getName());

		// A realisation type the Person concept doesn't allow is refused, and adding the same type
		// and data a second time returns false.
		assertFalse(ada.addRealisation("pdf", "ada.pdf"));
		assertTrue(ada.addRealisation("workEmail", "ada@example.org"));
		assertFalse(ada.addRealisation("workEmail", "ada@example.org"));
		// The third argument marks the realisation universal; it is the only one
		// getUniversalRealisations returns.
		assertTrue(ada.addRealisation("homepage", "ada.example.org", true));
		assertTrue(ada.realisationExists("homepage", "ada.example.org"));
		assertEquals(1, ada.getUniversalRealisations().size());

		Realisation email = ada.getRealisationsOfType("workEmail").firstElement();
		ada.deleteRealisation(email);
		assertFalse(ada.realisationExists("workEmail", "ada@example.org"));
		ada.deleteRealisations();
		assertTrue(ada.getCurrentRealisations().isEmpty());

		ada.setName("Ada L.");
		ada.setAuthor("Bob");
		ada.setOwner("library");
		assertEquals("Ada L.", ada.getName());
		assertEquals("Bob", ada.getAuthor());
		assertEquals("library", ada.getOwner());

		// Deleting an instance concept removes it from the concept map, but deleting the valid
		// concept returned by getValidConcept has no effect.
		m.deleteConcept(ada);
		assertFalse(m.getConcepts().get("Person").contains(ada));
		m.deleteConcept(m.getValidConcept("Person"));
		assertNotNull(m.getValidConcept("Person"));
	}

	@Test
	void associationRules() {
		// Each of these is refused with null: an unknown association type, an unknown role, roles
		// played by the wrong concept types, and firstAuthor played twice.
		assertNull(m.generateAssociation("Citation", Set.of(new RoleConcept("work", notes))));
		assertNull(m.generateAssociation("Authorship", Set.of(new RoleConcept("editor", ada), new RoleConcept("work", notes))));
		assertNull(m.generateAssociation("Authorship", Set.of(new RoleConcept("writer", notes), new RoleConcept("work", ada))));
		assertNull(m.generateAssociation("Authorship", Set.of(new RoleConcept("firstAuthor", ada), new RoleConcept("firstAuthor", bob),
				new RoleConcept("work", notes))));

		Association a = m.generateAssociation("Authorship", Set.of(new RoleConcept("firstAuthor", ada), new RoleConcept("coAuthor", bob),
				new RoleConcept("work", notes)));
		assertNotNull(a);
		// A concept's associated concepts are the other players of its associations and exclude
		// the concept itself.
		assertEquals(Set.of(bob, notes), Set.copyOf(ada.getAssociatedConcepts()));
		assertEquals(Set.of(a), ada.getRelatedAssociations());
		assertEquals(Set.of(a), notes.getAssociationsOfType("Authorship"));
		assertTrue(notes.getAssociationsOfType("Review").isEmpty());
		// The complementary combinations are the other two of the three in a, not ada's own.
		assertEquals(2, ada.getComplementaryRCCs(a).size());

		// Deleting the association detaches it both from its concepts and from the manager's
		// association map.
		m.deleteAssociation(a);
		assertTrue(ada.getRelatedAssociations().isEmpty());
		assertFalse(m.getAssociations().get("Authorship").contains(a));
	}

	@Test
	void cardinalities() {
		// work: 1
		assertNull(m.generateAssociation("Authorship", Set.of(new RoleConcept("writer", ada), new RoleConcept("work", notes),
				new RoleConcept("work", essay))));
		// reviewer: 1_2, reviewed: +
		Concept carol = m.generateConcept("Person", "Carol");
		// Three reviewers exceed the 1_2 upper bound, while two reviewers with two reviewed papers
		// are accepted under "+".
		assertNull(m.generateAssociation("Review", Set.of(new RoleConcept("reviewer", ada), new RoleConcept("reviewer", bob),
				new RoleConcept("reviewer", carol), new RoleConcept("reviewed", notes))));
		assertNotNull(m.generateAssociation("Review", Set.of(new RoleConcept("reviewer", ada), new RoleConcept("reviewer", bob),
				new RoleConcept("reviewed", notes), new RoleConcept("reviewed", essay))));

		// writer: 1_*, checked again when the association changes
		Association a = m.generateAssociation("Authorship", Set.of(new RoleConcept("firstAuthor", ada), new RoleConcept("work", notes)));
		// A second work exceeds cardinality 1 and a second firstAuthor is refused, while an added
		// writer is accepted and then relates carol to notes.
		assertFalse(a.addRoleConceptCombination(new RoleConcept("work", essay)));
		assertFalse(a.addRoleConceptCombination(new RoleConcept("firstAuthor", bob)));
		assertTrue(a.addRoleConceptCombination(new RoleConcept("writer", carol)));
		assertTrue(carol.getAssociatedConcepts().contains(notes));

		// Removing carol's combination succeeds, but removing the combination of the only first
		// author is refused.
		assertTrue(a.removeRoleConceptCombination(carol.getCombs().iterator().next()));
		assertFalse(a.getAssociatedConcepts().contains(carol));
		RoleConceptCombination adaWrites = a.getRoleConceptCombiniations().stream()
				.filter(rCC -> rCC.getConcepts().contains(ada)).findFirst().get();
		assertFalse(a.removeRoleConceptCombination(adaWrites));
	}
}
