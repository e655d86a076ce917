/*
 * Exercises publishing, listing, loading and running queries against the test database. Each test
 * starts from a reset database with tree T1 and partition P1 loaded from the shared Newick NEXUS
 * file. Runs write NEXUS or Phylip files into a per-test temporary directory, and their text is
 * matched against the expected matrix, structure and tree blocks.
 */
package edu.upenn.crimson.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.TestDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Publishing, loading and running queries against the test database.
 */
class QueriesTest {

	/**
	 * JUnit creates a fresh directory for each test, so output files never carry over between
	 * tests.
	 */
	@TempDir
	File dir;

	@BeforeEach
	void setUp() throws Exception {
		TestDB.reset();
		NexusFile.load(TestDB.nexus(dir, "t.nex", TestDB.NEWICK).getPath(), "T1", "P1");
	}

	/**
	 * Resolves a bare file name inside the temporary directory.
	 */
	private String out(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	void publishedQueryLoadsBackWithItsSets() {
		Query query = new Query("T1", "q1");
		// The apostrophe checks that notes survive the round trip, because toString is compared
		// after loading.
		query.setNotes("it's a test");
		query.setLeafSelection(6);
		query.addLeaf("A");
		query.addLeaf("C");
		query.addPartition("p1");
		query.setSequenceSelection(4);
		// The string splits on ':' into the positions "1-3" and "5", as the check after loading
		// shows.
		query.addPositions("1-3:5");
		query.setSeed(42);
		Queries.publish(query);
		assertTrue(query.isSaved());
		// published twice under a lower-case id, the one row is found and updated
		Queries.publish(query, "q2", false);
		Queries.publish(query, "q2", true);
		// Ids come back upper-case, and q2 is listed once although it was published twice.
		assertEquals(new HashSet(Arrays.asList("Q1", "Q2")), new HashSet(Queries.dbList()));
		Query struct = new Query("T1", "S1");
		struct.setOnlyStruct(true);
		Queries.publish(struct);

		ObjectHandles.clearQueryLists();
		Queries.load("");
		Query loaded = ObjectHandles.getQuery("Q1");
		// Comparing toString checks notes, selections, seed and sets together.
		assertEquals(query.toString(), loaded.toString());
		assertEquals(new HashSet(Arrays.asList("1-3", "5")), loaded.getPositions());
		assertTrue(ObjectHandles.getQuery("S1").isOnlyStruct());
	}

	@Test
	void aCloneHasItsOwnSetsAndStaysStructureOnly() {
		Query query = new Query("T1", "Q1");
		query.addLeaf("A");
		query.setOnlyStruct(true);
		// Adding B to the copy must leave the original's leaves at just A, so the clone holds its
		// own sets.
		Query copy = (Query)query.clone();
		copy.addLeaf("B");
		assertEquals(new HashSet(Arrays.asList("A")), query.getLeaves());
		assertTrue(copy.isOnlyStruct());
	}

	@Test
	void loadingAnotherTreeKeepsOneCopyOfEachQuery() throws Exception {
		Queries.publish(new Query("T1", "Q1"));
		NexusFile.load(TestDB.nexus(dir, "t2.nex", TestDB.NEWICK).getPath(), "T2", "P2");
		// Loading T2 must not add a second Q1 to the query handles.
		assertEquals(new HashSet(Arrays.asList("Q1")), new HashSet(ObjectHandles.getQueries()));
	}

	@Test
	void runWritesTheSampleAndRepeatsWithItsSeed() throws Exception {
		Query query = new Query("T1", "Q1");
		query.setLeafSelection(1);
		query.setNumLeaves(2);
		query.setSequenceSelection(2);
		query.setNumPositions(3);
		query.setSeed(7);
		// With seed 7 both runs draw the same 2 leaves and 3 positions, so a.nex and b.nex must
		// match.
		Queries.run("Q1", out("a.nex"), false, 1);
		Queries.run("Q1", out("b.nex"), false, 1);

		String text = TestDB.read(new File(out("a.nex")));
		assertEquals(text, TestDB.read(new File(out("b.nex"))));
		assertTrue(text.contains("DIMENSIONS NTAX=2 NCHAR=3;"), text);
		// Each row is two spaces, a leaf label, three spaces, then three bases.
		assertTrue(text.matches("(?s).*MATRIX\n  [A-D]   [ACGU]{3}\n  [A-D]   [ACGU]{3}\n.*"), text);
		assertTrue(text.contains("BEGIN CRIMSON;"));
		// The sampled tree holds the two leaves, each with a one-digit branch length, and a root
		// length of 0.0.
		assertTrue(text.matches("(?s).*TREE Q1 = \\([A-D]:\\d\\.\\d,[A-D]:\\d\\.\\d\\):0\\.0;.*"), text);

		// repetitions would all draw the same sample, so a fixed seed refuses them
		Queries.run("Q1", out("r"), false, 3);
		// With a fixed seed, three repetitions are refused, so not even r_0 is written.
		assertFalse(new File(out("r_0")).exists());
		query.setSeed(-1);
		Queries.run("Q1", out("r"), false, 3);
		// Seed -1 allows repetitions, which are written as r_0 through r_2.
		assertTrue(new File(out("r_2")).exists());

		// random codons: NCHAR counts the characters written, three a codon or two for the last
		query.setSequenceSelection(1);
		query.setNumPositions(2);
		Queries.run("Q1", out("c.nex"), false, 1);
		text = TestDB.read(new File(out("c.nex")));
		// Captures NCHAR and the first matrix row, so the declared count can be checked against
		// the characters written.
		Matcher row = Pattern.compile("NCHAR=(\\d+);(?s).*MATRIX\n  [A-D]   ([ACGU]+)\n").matcher(text);
		assertTrue(row.find(), text);
		assertEquals(row.group(1), String.valueOf(row.group(2).length()), text);
	}

	@Test
	void sampledPositionsOverAPartitionWithNoStructureWriteEmptyStructureRows() throws Exception {
		File plain = TestDB.nexus(dir, "plain.nex", TestDB.NEWICK);
		// Removing the CRIMSON block leaves T2 with no structure data.
		String nexus = TestDB.read(plain).replaceAll("(?s)BEGIN CRIMSON;.*?END;\n", "");
		Files.write(plain.toPath(), nexus.getBytes(StandardCharsets.UTF_8));
		NexusFile.load(plain.getPath(), "T2", "P2");
		Query query = new Query("T2", "Q2");
		query.setSequenceSelection(2);
		query.setNumPositions(4);
		query.setSeed(3);
		Queries.run("Q2", out("p.nex"), false, 1);
		String text = TestDB.read(new File(out("p.nex")));
		assertTrue(text.matches("(?s).*MATRIX\n(  [A-D]   [ACGU]{4}\n){4}.*"), text);
		// Each of the four leaves gets a structure row with its label and nothing after it.
		assertTrue(text.matches("(?s).*BEGIN CRIMSON;\n  MATRIX\n(  [A-D]   \n){4}.*BEGIN TREES;.*"), text);
	}

	@Test
	void manualPositionsCutEverySequenceAndPhylipPadsLabels() throws Exception {
		Query query = new Query("T1", "Q1");
		query.setSequenceSelection(4);
		query.addPositions("2-4:8");
		Queries.run("Q1", out("m.nex"), false, 1);
		String text = TestDB.read(new File(out("m.nex")));
		// Positions 2-4 and 8 give four bases per leaf, e.g. CGUU for A.
		assertTrue(text.contains("  A   CGUU\n") && text.contains("  D   CGUG\n"), text);
		assertTrue(text.contains("  A   (..)\n"), text);

		Queries.runPhylip("Q1", out("m.phy"), 4);
		// The header gives 4 taxa and 4 characters, and labels are padded to ten characters: A
		// plus nine spaces.
		assertTrue(TestDB.read(new File(out("m.phy"))).startsWith("4 4\nA         CGUU\n"));
		// The tree is written beside the Phylip file, under the same name with .newick added.
		assertEquals("((A,B),(C,D));\n", TestDB.read(new File(out("m.phy.newick"))));
	}
}
