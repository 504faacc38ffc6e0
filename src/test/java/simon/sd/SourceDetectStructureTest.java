/*
 * Unit checks on tiny hand-made inputs for SourceDetectStructure, the MeanRank and TopKmeasure
 * measures, and the Gomez, IC, Pinto and random-projection detectors. cascade() clears the User
 * registry and builds one four-post cascade that several tests share. Detectors that load models
 * get them from small text files written to a temporary folder; none of these tests uses the
 * database.
 */
package simon.sd;

import static org.junit.jupiter.api.Assertions.*;

import cascades.ArtificialCascade;

import core.Post;
import core.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

/** What the detectors and the measures rely on: the structure's times, source and scores, and NetRate's ranking. */
class SourceDetectStructureTest {

	/** a at time 1 (the source), b and c at 2, d at 4. */
	static PropagationStruct cascade() {
		User.reinitUsers();
		HashSet<Post> posts = new HashSet<Post>();
		// Times are stored as 1000 + offset; the structure reports them from 1 at the first post,
		// so d at 1003 reads as 4.0.
		long[] ts = {0, 1, 1, 3};
		String[] us = {"a", "b", "c", "d"};
		for (int i = 0; i < 4; i++)
			posts.add(new Post(i + 1, User.getUser(us[i]), 1000 + ts[i]));
		return new PropagationStruct(new ArtificialCascade(1, "c", posts, new HashMap<Integer, Double>()), 1, 1.0);
	}

	@Test
	void observedTimesAndTheActualSourceAlsoOnceRemoved() {
		PropagationStruct ps = cascade();
		// "x" is in no post, so it is dropped; "a" and "c" are left out because they are not in
		// the set.
		SourceDetectStructure some = new SourceDetectStructure(ps, Set.of("b", "d", "x"));
		assertEquals(Map.of("b", 2.0, "d", 4.0), some.getObsTimes());
		assertEquals("a", some.getActualSource());
		SourceDetectStructure all = new SourceDetectStructure(ps, null);
		assertEquals(Map.of("a", 1.0, "b", 2.0, "c", 2.0, "d", 4.0), all.getObsTimes());
		// removeSource drops a from the structure's own times only: the actual source stays a and
		// the cascade keeps its 4 infection times.
		all.removeSource();
		assertEquals(Map.of("b", 2.0, "c", 2.0, "d", 4.0), all.getObsTimes());
		assertEquals("a", all.getActualSource());
		assertEquals(4, ps.getInfectionTimes().size());
	}

	@Test
	void measuresSeeScoresRemovedFromTheLiveMap() {
		SourceDetectStructure sds = new SourceDetectStructure(new HashMap<String, Double>(Map.of("b", 2.0)), "a");
		sds.setSourcesScores(new HashMap<String, Double>(Map.of("a", 1.0, "b", 3.0, "c", 2.0)));
		// Scores a 1, b 3, c 2: the source a ranks third, so MeanRank is 3 and it is outside the
		// top 2.
		assertEquals(3, new MeanRank().compute(sds));
		assertEquals(0, new TopKmeasure(2).compute(sds));
		sds.getSourcesScores().remove("b");
		// Without b, a ranks second: rank 2 and inside the top 2.
		assertEquals(2, new MeanRank().compute(sds));
		assertEquals(1, new TopKmeasure(2).compute(sds));
	}

	@Test
	void netRateRanksTheUserThatExplainsEveryInfectionFirst(@TempDir Path dir) throws Exception {
		// s reaches x and y; z only x; w nobody. x and y are observed at time 2.
		for (String law : new String[] {"law=0", "law=1\ndelta=0.5", "law=2"}) {
			Path f = dir.resolve("best");
			// The first line(s) set the law and, for law 1, delta; then one
			// "from<TAB>to<TAB>weight" per link.
			Files.writeString(f, law + "\ns\tx\t1.0\ns\ty\t1.0\nz\tx\t1.0\nw\tv\t1.0\n");
			HashMap<String, Double> times = new HashMap<String, Double>(Map.of("x", 2.0, "y", 2.0));
			GomezSourceDetector g = new GomezSourceDetector(20, 0.5, f.toString(), new HashSet<String>(), new HashSet<String>());
			g.learn(null);
			SourceDetectStructure sds = new SourceDetectStructure(times, "s");
			g.detect(sds);
			// Every node of the file except the observed x and y is a candidate, v included.
			assertEquals(Set.of("s", "z", "w", "v"), sds.getSourcesScores().keySet(), law);
			assertEquals(1, new TopKmeasure(1).compute(sds), law + " " + sds.getSourcesScores());
			// z explains x while w explains neither observed user.
			assertTrue(sds.getSourcesScores().get("z") > sds.getSourcesScores().get("w"), law);
			// with hidden users, only they are candidates
			g = new GomezSourceDetector(20, 0.5, f.toString(), new HashSet<String>(List.of("x", "y")), new HashSet<String>(List.of("z", "w")));
			g.learn(null);
			// The same structure is reused; detect replaces its scores rather than adding to them.
			g.detect(sds);
			assertEquals(Set.of("z", "w"), sds.getSourcesScores().keySet(), law);
		}
	}

	@Test
	void icScoreIsTheLogProbabilityOfThePaths(@TempDir Path dir) throws Exception {
		User.reinitUsers();
		User.getUser("a");
		User.getUser("b");
		Path f = dir.resolve("ic");
		Files.writeString(f, "a\tb\t0.5\n");
		ICSourceDetect ic = new ICSourceDetect(f.toString(), 0.0);
		ic.load();
		SourceDetectStructure sds = new SourceDetectStructure(new HashMap<String, Double>(Map.of("b", 1.0)), "a");
		ic.detect(sds);
		// The single path a to b has probability 0.5, so the score is log 0.5 ≈ -0.693.
		assertEquals(Math.log(0.5), sds.getSourcesScores().get("a"), 1e-9);
	}

	@Test
	void pintoComparesDelaysFromTheFirstObservation() {
		HashMap<String, HashSet<String>> g = new HashMap<String, HashSet<String>>();
		for (String u : new String[] {"a", "b", "c", "d", "e", "f", "g"})
			g.put(u, new HashSet<String>());
		g.get("a").addAll(Set.of("b", "e"));
		g.get("b").add("c");
		g.get("c").add("d");
		g.get("f").addAll(Set.of("e", "g"));
		g.get("g").add("d");
		// only a reaches e, c and d; u0 = e, delays (1, 2) from it, offsets (1, 2): 1*(1-0.5) + 2*(2-1) = 2.5
		SourceDetectStructure sds = new SourceDetectStructure(new HashMap<String, Double>(Map.of("e", 1., "c", 2., "d", 3.)), "a");
		new PintoSourceDetect(g, 1, 1).detect(sds);
		assertEquals(Map.of("a", 2.5), sds.getSourcesScores());
	}

	@Test
	void randomProjectionScoresStayFiniteWithAUserOfNoCascade() {
		HashMap<Integer, PropagationStruct> cas = new HashMap<Integer, PropagationStruct>(Map.of(1, cascade()));
		// e is registered but in no cascade; its score must still be a number.
		User.getUser("e");
		RandomProjSourceDetect rp = new RandomProjSourceDetect(3, -10, 10);
		// The overridden getCascades hands the one cascade to learn without a database.
		rp.learn(new PropagationStructLoader() {
			@Override
			public HashMap<Integer, PropagationStruct> getCascades() {
				return cas;
			}
		});
		SourceDetectStructure sds = new SourceDetectStructure(new HashMap<String, Double>(Map.of("b", 2.0)), "a");
		rp.detect(sds);
		// The observed b is not a candidate; the others, e included, are.
		assertEquals(Set.of("a", "c", "d", "e"), sds.getSourcesScores().keySet());
		for (double v : sds.getSourcesScores().values())
			assertFalse(Double.isNaN(v), sds.getSourcesScores().toString());
	}
}
