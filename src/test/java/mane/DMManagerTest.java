/*
 * Exercises the model manager end to end against the models and srcGen directories. It generates
 * code from an XML specification, then checks that the result exists and is listed, loads it into
 * a Manager and a class loader, and deletes it. It also checks that broken specifications are
 * refused and that the compiler copes with heavy diagnostic output. All tests share the on-disk
 * srcGen tree, so each regenerates Publishing before relying on it. The specification name is
 * capitalised, but the generated model is addressed by its lowercase name.
 */
package mane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import mane.dmg.CodeGenerator;
import mane.dmg.Compiler;
import mane.dmg.Loader;
import mane.metamodel.Manager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DMManagerTest {
	/**
	 * Each test gets a fresh DMManager over the same relative directories, so the tests must run
	 * from the directory holding models/Publishing.xml.
	 */
	private final DMManager dm = new DMManager("models", "srcGen");

	@Test
	void generatesAndLoadsModel() throws MalformedURLException {
		assertTrue(Arrays.asList(dm.getDMSpecifications()).contains("Publishing.xml"));
		dm.generateModel("Publishing");
		assertTrue(dm.generatedModelExists("publishing"));
		assertTrue(Arrays.asList(dm.getGeneratedDMNames()).contains("publishing"));

		Manager m = dm.getModelManager("publishing");
		assertEquals(Set.of("Person", "Paper"), m.getValidConceptTypes());
		assertEquals(Set.of("Authorship", "Review"), m.getValidAssociationTypes());

		// The anonymous subclass reaches the protected findLoadedClass, so the test sees only
		// classes this loader has already loaded, not ones it could load on demand.
		var loader = new Loader("srcGen/", "publishing") {
			boolean loaded(String name) {
				return findLoadedClass(name) != null;
			}
		};
		// loadModelClasses must run before the check; it has to load both a concept class and an
		// association class of the publishing package.
		loader.loadModelClasses();
		assertTrue(loader.loaded("publishing.Person") && loader.loaded("publishing.Authorship"));
	}

	@Test
	void refusesUnreadableGeneratedModel() throws IOException {
		dm.generateModel("Publishing");
		Path xml = Paths.get("srcGen", "publishing", "xmlSpec", "Publishing.xml");
		// Adds the concept Journal and the association Quote to the copied specification under
		// srcGen/publishing/xmlSpec, yet the Manager must still report only the original two types
		// of each kind.
		Files.writeString(xml, Files.readString(xml).replace("<concept name=\"Paper\">", "<concept name=\"Journal\"/><concept name=\"Paper\">")
				.replace("</model>", "<association name=\"Quote\"><role name=\"quoted\" card=\"1\"/></association></model>"));
		Manager m = dm.getModelManager("publishing");
		assertEquals(Set.of("Person", "Paper"), m.getValidConceptTypes());
		assertEquals(Set.of("Authorship", "Review"), m.getValidAssociationTypes());
		// Truncated XML must make getModelManager throw rather than return a Manager.
		Files.writeString(xml, "<model");
		assertThrows(RuntimeException.class, () -> dm.getModelManager("publishing"));
		dm.deleteGeneratedModel("publishing");
	}

	@Test
	void deletesGeneratedModel() {
		// The name with its .xml extension is accepted as well.
		dm.generateModel("Publishing.xml");
		dm.deleteGeneratedModel("publishing");
		assertFalse(dm.generatedModelExists("publishing"));
		// After deletion, getModelManager returns null instead of throwing.
		assertNull(dm.getModelManager("publishing"));
	}

	@Test
	void refusesInvalidModel(@TempDir Path models) throws IOException {
		// The schema is copied so the temporary directory validates like the real one; Broken.xml
		// holds an association without roles.
		Files.copy(Paths.get("models", "metamodelSchema.xsd"), models.resolve("metamodelSchema.xsd"));
		Files.writeString(models.resolve("Broken.xml"), "<model name=\"Broken\" version=\"1\"><association name=\"NoRoles\"/></model>");
		DMManager broken = new DMManager(models.toString(), "srcGen");
		// Only the .xml file counts as a specification, not the .xsd beside it.
		assertEquals(1, broken.getDMSpecifications().length);

		// An invalid specification, an unparsable one and a CodeGenerator call for a missing name
		// all run without throwing, and none of them leaves a generated model.
		broken.generateModel("Broken");
		assertFalse(broken.generatedModelExists("broken"));
		Files.writeString(models.resolve("Broken.xml"), "<model");
		broken.generateModel("Broken");
		new CodeGenerator(models + "/", "srcGen/").generateModelCode("Missing");
		assertFalse(broken.generatedModelExists("broken") || broken.generatedModelExists("missing"));
	}

	@Test
	void compilesSourcesWithManyMessages(@TempDir Path dir) throws IOException {
		Files.createDirectory(dir.resolve("noisy"));
		// One hundred lines, each assigning a 1000-character string literal to an int, so javac
		// reports a long incompatible-types error for every line.
		Files.writeString(dir.resolve("noisy/Noisy.java"), "class Noisy {\n" + ("int i = \"" + "x".repeat(1000) + "\";\n").repeat(100) + "}\n");
		// System.err is saved and restored in finally so neither a failure nor a timeout leaves it
		// redirected for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		System.setErr(new PrintStream(messages));
		try {
			// A preemptive 60-second timeout makes a compile that never returns fail the test
			// instead of blocking the run.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Compiler.compileDir(dir + "/", "noisy"));
		} finally {
			System.setErr(err);
		}
		// The captured text holds javac's message, showing the diagnostics are written to
		// System.err.
		assertTrue(messages.toString().contains("incompatible types"));
	}
}
