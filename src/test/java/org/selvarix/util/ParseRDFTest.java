/*
 * Drives the ParseRDF command line end to end and checks its printed output. The three-argument
 * run starts a fresh java process in a given folder with the given switches, and returns its exit
 * code and merged output unchecked. The one-argument run always works in the examples folder. It
 * fails the test on a nonzero exit or any "Exception" text. Error cases and other folders use the
 * raw form so that they can inspect both values themselves.
 */
package org.selvarix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command line as a user does: each run in a JVM of its own, since
 * ParseRDF keeps its options in static fields, in the shipped examples folder.
 */
public class ParseRDFTest {

	static final File EXAMPLES = new File("src/main/webapp/examples");

	static final String REX = "<http://selvarix.org/examples/animals#rex>";

	/** the exit code, then the output of java org.selvarix.util.ParseRDF args */
	static String[] run(File dir, String... args) throws IOException, InterruptedException {
		// The child JVM is the java of the running JVM, found under java.home, with the same class
		// path, so ParseRDF and its libraries load just as they do in the test.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ParseRDF.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error messages into the returned output and leaves a
		// single stream to drain.
		Process process = new ProcessBuilder(command).directory(dir)
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, whose exit code is returned as a string
		// such as "0" or "1".
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	static String run(String... args) throws IOException, InterruptedException {
		String[] result = run(EXAMPLES, args);
		// The program's output is the assertion message, so a failing run shows what it printed.
		assertEquals("0", result[0], result[1]);
		assertFalse(result[1].contains("Exception"), result[1]);
		return result[1];
	}

	@Test
	void translatesToAnotherLanguageAndToAFile(@TempDir Path tmp) throws Exception {
		assertTrue(run("-t", "-if", "animals.n3", "-ol", "N-TRIPLE").contains(
				REX + " <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://selvarix.org/examples/animals#Dog> ."));
		Path out = tmp.resolve("people.xml");
		run("-t", "-if", "people.rdf", "-ol", "RDF/XML", "-of", out.toString());
		String written = Files.readString(out);
		assertTrue(written.contains("<rdf:RDF") && written.contains("Alice"), written);
		// a file that cannot be read leaves the others
		String[] result = run(EXAMPLES, "-t", "-if", "missing.n3", "animals.n3", "-ol", "N-TRIPLE");
		assertTrue(result[1].contains("Error accessing file: file:missing.n3") && result[1].contains(REX), result[1]);
	}

	@Test
	void selectCallsAnXPathMathFunction() throws Exception {
		String output = run("-qf", "animals-math.sparql");
		assertTrue(output.contains("| " + REX + " | 4.0e0 |"), output);
		assertTrue(output.contains("Successfully printed 2 query results."), output);
	}

	@Test
	void answersAskAndConstruct() throws Exception {
		assertTrue(run("-qf", "animals-ask.sparql").contains("Answer: True."));
		String graph = run("-q", "-qf", "people-construct.sparql", "-ol", "N-TRIPLE");
		assertTrue(graph.contains("<http://selvarix.org/examples/people#bob> <http://xmlns.com/foaf/0.1/knows> "
				+ "<http://selvarix.org/examples/people#alice> ."), graph);
	}

	@Test
	void inferenceShowsTheSubclassMembers() throws Exception {
		// Without a reasoner the query finds no rows, while both -inf and -pellet must make rex
		// appear in the result table.
		assertTrue(run("-qf", "animals-select.sparql").contains("Successfully printed 0 query results."));
		for (String reasoner : new String[] { "-inf", "-pellet" }) {
			String output = run(reasoner, "-qf", "animals-select.sparql");
			assertTrue(output.contains("| " + REX + " |"), output);
		}
	}

	@Test
	void printsTheClassTreeAndValidates(@TempDir Path tmp) throws Exception {
		assertTrue(run("-e", "-if", "animals.n3").contains("animals:Dog - (animals:rex)"));
		assertTrue(run("-v", "-if", "animals.n3").contains("Model is valid."));
		// A file in a temporary folder whose individual belongs to two disjoint classes, which the
		// -v switch must report as not valid.
		Files.writeString(tmp.resolve("clash.n3"), "@prefix : <http://example.org/#> .\n"
				+ "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
				+ ":A owl:disjointWith :B .\n:x a :A, :B .\n");
		String[] clash = run(tmp.toFile(), "-v", "-if", "clash.n3");
		assertTrue(clash[1].contains("Model is not valid"), clash[1]);
	}

	@Test
	void refusesAnUnknownSwitch() throws Exception {
		// An unknown switch must end the process with exit code 1 and name the switch in the
		// message.
		String[] result = run(EXAMPLES, "-x");
		assertEquals("1", result[0]);
		assertTrue(result[1].contains("Unknown commandline-switch '-x'"), result[1]);
	}
}
