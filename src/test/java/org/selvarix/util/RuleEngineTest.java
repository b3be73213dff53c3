/*
 * Checks that both rule engines apply a rules file. The test writes a two-fact family graph and
 * one grandparent rule to a temporary folder. It runs ParseRDF there once with -r fw and once with
 * -r bw, and each run must print the derived triple ann grandparentOf cid in N-Triples.
 */
package org.selvarix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rule engines (-r fw, -r bw) read the rules of -rf. */
public class RuleEngineTest {

	@Test
	void bothRuleEnginesDeriveWhatTheRulesSay(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("data.n3"), "@prefix : <http://example.org/family#> .\n"
				+ ":ann :parentOf :bob .\n:bob :parentOf :cid .\n");
		Files.writeString(tmp.resolve("family.rules"), "@prefix : <http://example.org/family#> .\n"
				+ "[grand: (?a :parentOf ?b) (?b :parentOf ?c) -> (?a :grandparentOf ?c)]\n");
		for (String engine : new String[] { "fw", "bw" }) {
			// The raw run form is used because the files live in the temporary folder rather than
			// in the examples folder.
			String[] result = ParseRDFTest.run(tmp.toFile(), "-t", "-r", engine, "-rf", "family.rules",
					"-if", "data.n3", "-ol", "N-TRIPLE");
			assertEquals("0", result[0], result[1]);
			assertTrue(result[1].contains("<http://example.org/family#ann> <http://example.org/family#grandparentOf> "
					+ "<http://example.org/family#cid> ."), result[1]);
		}
	}
}
