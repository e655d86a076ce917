package edu.upenn.crimson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.upenn.crimson.io.NexusFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * Tree statistics, Newick output and the sampling rules, on free trees parsed in memory.
 */
class TreeTest {

	/**
	 * Temporal depths: X 1, A 2, B 3, Y 1, C 2, Z 2, D 3, E 3, F 3. Levels: X 1, A 2, B 2, Y 1,
	 * C 2, Z 2, D 3, E 3, F 1.
	 */
	static final String SAMPLE = "((A:1,B:2)X:1,(C:1,(D:1,E:1)Z:1)Y:1,F:3)R";

	static Tree parse(String newick) {
		Tree tree = NexusFile.parseNewick(new Tree("S", false), newick + ";");
		tree.computeStats();
		return tree;
	}

	static String leaves(Tree tree) {
		ArrayList ids = new ArrayList();
		for (Iterator i = tree.getLeaves().iterator(); i.hasNext(); ) {
			ids.add(((Species)i.next()).getID());
		}
		Collections.sort(ids);
		return String.join(",", ids);
	}

	@Test
	void statsAndNewick() {
		Tree tree = parse(TestDB.NEWICK);
		assertEquals(7, tree.getNumSpecies());
		assertEquals(4, tree.getNumLeaves());
		assertTrue(tree.isBinary());
		assertTrue(tree.isUltrametric());
		assertEquals(2, tree.getMinLevel());
		assertEquals(2, tree.getMaxLevel());
		assertEquals(0.5, tree.getMinStemLength());
		assertEquals(1.5, tree.getMaxStemLength());
		assertEquals(2.0, tree.getMaxTempDepth());
		assertEquals(TestDB.NEWICK, tree.toNewick(true));
		assertEquals("((A,B),(C,D))", tree.toNewick(false, false));
		// what is written parses back to the same tree
		assertEquals(TestDB.NEWICK, parse(tree.toNewick(true)).toNewick(true));

		Tree sample = parse(SAMPLE);
		assertTrue(!sample.isBinary() && !sample.isUltrametric());
		assertEquals(1, sample.getMinLevel());
		assertEquals(3, sample.getMaxLevel());
		assertEquals(2.0, sample.getMinTempDepth());
		assertEquals(3.0, sample.getMaxTempDepth());
	}

	@Test
	void randomSampleDrawsDistinctLeavesAndRepeatsWithASeed() {
		Tree tree = parse(SAMPLE);
		CrimsonUtils.setRandomSeed(11);
		Tree first = tree.randomSample(4);
		CrimsonUtils.setRandomSeed(11);
		Tree again = tree.randomSample(4);
		assertEquals(4, first.getNumLeaves());
		assertEquals(first.toNewick(true), again.toNewick(true));
		// the original is untouched
		assertEquals(6, tree.getNumLeaves());

		assertNull(tree.randomSample(7));
		assertNull(tree.randomSample(0));
	}

	@Test
	void prunedTreeKeepsDepthsAndCollapsesOneChildNodes() {
		Tree tree = parse(SAMPLE);
		Tree pruned = tree.manualSampleByID(Arrays.asList("A", "d"));
		assertEquals("(A:2.0,D:3.0):0.0", pruned.toNewick(false));
		assertEquals(3, pruned.getNumSpecies());
		assertEquals(3.0, pruned.getMaxTempDepth());
		assertEquals(1, pruned.getMaxLevel());

		assertEquals("A:0.0", tree.manualSampleByID(Arrays.asList("A")).toNewick(false));
		assertNull(tree.manualSampleByID(Arrays.asList("A", "Q")));
		assertNull(tree.manualSampleByID(new ArrayList()));
	}

	@Test
	void groupSamplingTakesOneLeafFromEachGroupBelowTheCut() {
		Tree tree = parse(SAMPLE);
		// cut at depth 1: groups X {A,B}, Y {C,D,E} and F
		for (int seed = 0; seed < 20; seed++) {
			CrimsonUtils.setRandomSeed(seed);
			String chosen = leaves(tree.uniformSampleByTempDepth(1.0, 3));
			assertTrue(chosen.matches("[AB],[CDE],F"), chosen);
			CrimsonUtils.setRandomSeed(seed);
			chosen = leaves(tree.weightedSampleByTempDepth(1.5, 5));
			assertTrue(chosen.matches("A,B,C,[DE],F"), chosen);
		}
		assertNull(tree.uniformSampleByTempDepth(1.0, 4));

		// cut at level 2: groups A, B, C, Z {D,E}; F sits above the cut and is its own group
		CrimsonUtils.setRandomSeed(3);
		assertTrue(leaves(tree.uniformSampleByLevel(2, 5)).matches("A,B,C,[DE],F"));
		assertNull(tree.weightedSampleByLevel(2, 6));
	}

	@Test
	void weightedSamplingFavoursLargerGroups() {
		Tree tree = parse(SAMPLE);
		int[] uniform = new int[3];
		int[] weighted = new int[3];
		CrimsonUtils.setRandomSeed(5);
		for (int i = 0; i < 3000; i++) {
			uniform[group(leaves(tree.uniformSampleByLevel(1, 1)))]++;
			weighted[group(leaves(tree.weightedSampleByLevel(1, 1)))]++;
		}
		// groups X {A,B}, Y {C,D,E}, F: weights 2/6, 3/6, 1/6 against 1/3 each
		assertEquals(1000, uniform[2], 100);
		assertEquals(500, weighted[2], 100);
		assertEquals(1000, weighted[0], 100);
	}

	private static int group(String leaf) {
		return "001112".charAt("ABCDEF".indexOf(leaf)) - '0';
	}
}
