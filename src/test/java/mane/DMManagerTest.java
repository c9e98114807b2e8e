package mane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

import mane.metamodel.Manager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DMManagerTest {
	private final DMManager dm = new DMManager("models", "srcGen");

	@Test
	void generatesAndLoadsModel() {
		assertTrue(Arrays.asList(dm.getDMSpecifications()).contains("Publishing.xml"));
		dm.generateModel("Publishing");
		assertTrue(dm.generatedModelExists("publishing"));
		assertTrue(Arrays.asList(dm.getGeneratedDMNames()).contains("publishing"));

		Manager m = dm.getModelManager("publishing");
		assertEquals(Set.of("Person", "Paper"), m.getValidConceptTypes());
		assertEquals(Set.of("Authorship", "Review"), m.getValidAssociationTypes());
	}

	@Test
	void deletesGeneratedModel() {
		dm.generateModel("Publishing.xml");
		dm.deleteGeneratedModel("publishing");
		assertFalse(dm.generatedModelExists("publishing"));
		assertNull(dm.getModelManager("publishing"));
	}

	@Test
	void refusesInvalidModel(@TempDir Path models) throws IOException {
		Files.copy(Paths.get("models", "metamodelSchema.xsd"), models.resolve("metamodelSchema.xsd"));
		Files.writeString(models.resolve("Broken.xml"), "<model name=\"Broken\" version=\"1\"><association name=\"NoRoles\"/></model>");
		DMManager broken = new DMManager(models.toString(), "srcGen");
		assertEquals(1, broken.getDMSpecifications().length);

		broken.generateModel("Broken");
		assertFalse(broken.generatedModelExists("broken"));
	}
}
