/*
 * Loads the shared NEXUS file through NexusFile.load and append and checks what lands in the
 * TREES, PARTITIONS and PART_DATA tables and in ObjectHandles. Each test gets emptied tables and a
 * fresh t.nex whose tree is TestDB.NEWICK. Trees are checked both built from their Newick and as
 * stat-only entries that Trees.loadAll registers.
 */
package edu.upenn.crimson.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.upenn.crimson.Model;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Partition;
import edu.upenn.crimson.TestDB;
import edu.upenn.crimson.Tree;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading trees and partitions from NEXUS files into the database, and reading them back.
 */
class NexusFileTest {

	@TempDir
	File dir;
	String file;

	@BeforeEach
	void setUp() throws Exception {
		TestDB.reset();
		file = TestDB.nexus(dir, "t.nex", TestDB.NEWICK).getPath();
	}

	@Test
	void loadStoresTheTreeItsStatsAndItsFirstPartition() {
		assertNotNull(NexusFile.load(file, "T1", "p1"));

		// Reloading registers the tree from its stored columns, unbuilt; the lookup with 't1'
		// still finds it.
		Trees.loadAll();
		Tree tree = ObjectHandles.getTree("t1");
		assertFalse(tree.isBuilt());
		assertEquals(7, tree.getNumSpecies());
		assertEquals(4, tree.getNumLeaves());
		assertTrue(tree.isBinary() && tree.isUltrametric());
		assertEquals(0.5, tree.getMinStemLength());
		assertEquals(2.0, tree.getMaxTempDepth());
		// The tree is not built, yet its Newick text is already available.
		assertEquals(TestDB.NEWICK, tree.getNewick());

		// The length 8 comes from the file's NCHAR=8.
		assertEquals(8, ObjectHandles.getPartition("P1").getLength());
		// Ordered by species ID, the third row is C, with its CRIMSON structure line.
		assertEquals(Arrays.asList("C", "ACGUACCC", "........"), Database.sqlToArray(
				"SELECT species_id, sequence, structure FROM PART_DATA WHERE partition_id = 'P1' ORDER BY species_id").get(2));
	}

	@Test
	void aLowerCaseTreeIDIsStoredUpperCasedAndTheTreeBuildsFromItsWholeNewick() throws Exception {
		// The root keeps its label but loses its branch length, so building from the whole Newick
		// gives "...)ROOT:0.0".
		String newick = TestDB.NEWICK.replace(")R:0.0", ")ROOT");
		NexusFile.load(TestDB.nexus(dir, "r.nex", newick).getPath(), "prim", "coi");
		assertEquals(Arrays.asList("PRIM"), Database.sqlToArray("SELECT id FROM TREES"));

		Tree tree = ObjectHandles.getTree("PRIM");
		tree.buildTree();
		assertEquals(newick + ":0.0", tree.toNewick(true));
	}

	@Test
	void loadRefusesTakenIDsAndNeedsAnOpenDatabase() {
		NexusFile.load(file, "T1", "P1");
		// Each null below is a separate refusal: a taken tree ID, a taken partition ID, a missing
		// file, then a closed database.
		assertNull(NexusFile.load(file, "T1", "P2"));
		assertNull(NexusFile.load(file, "T2", "P1"));
		assertNull(NexusFile.load(new File(dir, "none.nex").getPath(), "T3", "P3"));
		Database.close();
		assertNull(NexusFile.load(file, "T4", "P4"));
	}

	@Test
	void appendAddsAPartitionToALoadedTree() {
		NexusFile.load(file, "T1", "P1");
		Tree tree = NexusFile.append(file, "T1", "P2");
		assertEquals(2, tree.getNumPartitions());
		// Appending to a tree ID that was never loaded returns null.
		assertNull(NexusFile.append(file, "T9", "P3"));
	}

	@Test
	void partitionTakesItsTreeID() {
		NexusFile.load(file, "T1", "P1");
		Partition partition = ObjectHandles.getPartition("P1");
		assertEquals("T1", partition.getTreeID());

		// Both setters write straight to the PARTITIONS row, as the query below shows.
		partition.setNotes("it's noted");
		partition.setModelID(new Model("M1"));
		assertEquals(Arrays.asList("it's noted", "M1"),
				Database.sqlToArray("SELECT notes, model_id FROM PARTITIONS WHERE id = 'P1'").get(0));
	}

	@Test
	void modelIDsSurviveReopening() {
		NexusFile.load(file, "T1", "P1");
		ObjectHandles.getPartition("P1").setModelID(new Model("M1"));

		// Reopening reloads the lists from the tables, so the model ID and the single partition
		// must come from stored rows.
		Database.close();
		Database.open(TestDB.USER, TestDB.PASSWD, TestDB.SERVER, TestDB.PORT, TestDB.DATABASE);
		assertEquals("M1", ObjectHandles.getPartition("P1").getModelID());
		assertEquals(1, ObjectHandles.getTree("T1").getNumPartitions());
	}

	@Test
	void bracketCommentsSpanningLinesAreSkipped() throws Exception {
		File commented = new File(dir, "c.nex");
		// substring(7) drops "#NEXUS\n"; the inserted bracket comment spans four lines, and its
		// text must not be read as file content.
		java.nio.file.Files.write(commented.toPath(), ("#NEXUS\n[\nCRIMSON QUERY:\n Tree ID: T0\n]\n"
				+ TestDB.read(new File(file)).substring(7)).getBytes("UTF-8"));
		assertNotNull(NexusFile.load(commented.getPath(), "T1", "P1"));
		assertEquals(TestDB.NEWICK, ObjectHandles.getTree("T1").getNewick());
	}
}
