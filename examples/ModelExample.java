/*
 * Runs a full round trip of the publishing model: DMManager generates the model, and its Manager
 * builds one instance with two concepts joined by an association. That instance becomes a topic
 * map, which is written to XTM. A second Manager, rebuilt from the same topic map, reads the
 * instance back and prints it. Each step works on the objects the step before it produced.
 */
import ce.tm4scholion.tm.TopicMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mane.DMManager;
import mane.metamodel.Association;
import mane.metamodel.Concept;
import mane.metamodel.Manager;
import mane.metamodel.Manager.RoleConcept;
import mane.metamodel.Realisation;

/**
 * Runs the library once through DMManager, from the project's root (see README):
 * generates the example model, fills a model instance, maps it to a topic map, stores that as XTM
 * and loads the model and its instance back from the topic map.
 */
public class ModelExample {

	public static void main(String[] args) {
		DMManager dm = new DMManager("models", "srcGen");
		System.out.println("Model specifications: " + Arrays.toString(dm.getDMSpecifications()));
		dm.generateModel("Publishing.xml");
		System.out.println("Generated models: " + Arrays.toString(dm.getGeneratedDMNames()));

		Manager m = dm.getModelManager("publishing");
		System.out.println("Valid concepts: " + m.getValidConceptTypes() + ", valid associations: " + m.getValidAssociationTypes());

		m.newModelInstance("Proceedings", "Ada", "1");
		Concept ada = m.generateConcept("Person", "Ada");
		ada.addRealisation("workEmail", "ada@example.org");
		Concept notes = m.generateConcept("Paper", "Notes");
		notes.addRealisation("pdf", "notes.pdf", true);
		// Each RoleConcept pairs a role name with the concept that plays it, so this set ties Ada
		// and the paper into one association.
		Set<RoleConcept> roles = new HashSet<RoleConcept>();
		roles.add(new RoleConcept("firstAuthor", ada));
		roles.add(new RoleConcept("work", notes));
		Association authorship = m.generateAssociation("Authorship", roles);
		// A null result would mean the association was not generated, so this line prints a flag
		// instead of the object.
		System.out.println("Authorship generated: " + (authorship != null) + ", Ada's associated concepts: " + ada.getAssociatedConcepts().size());

		TopicMap tm = m.toTopicMap();
		System.out.println("Stored as XTM: " + dm.storeTopicMapAsXTM(tm, "target/publishing.xtm"));

		// The model is rebuilt from the topic-map manager held by m's mapper, not by reading back
		// the XTM file written above.
		Manager back = dm.getModelFromTopicMap(m.getM2TMMapper().getTmManager(), "publishing");
		System.out.println("Valid concepts from the topic map: " + back.getValidConceptTypes() + ", instances: " + back.getModelInstanceNamesFromTopicMap());
		back.retrieveModelInstanceFromTopicMap("Proceedings");
		System.out.println("Retrieved " + back.getMInstanceName() + " by " + back.getMIAuthor() + ", version " + back.getMIVersion());
		// getConcepts() maps to sets of concepts, so the nested loops visit every retrieved
		// concept once.
		for (Set<Concept> concepts : back.getConcepts().values()) {
			for (Concept c : concepts) {
				StringBuilder reals = new StringBuilder();
				for (Realisation r : c.getCurrentRealisations()) {
					reals.append(" ").append(r.getType()).append("=").append(r.getData());
				}
				System.out.println("  " + c.getType() + " " + c.getName() + ":" + reals + ", associations: " + c.getRelatedAssociations().size());
			}
		}
	}
}
