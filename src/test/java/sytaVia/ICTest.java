package sytaVia;

import static org.junit.jupiter.api.Assertions.*;

import core.Env;
import core.Post;
import core.User;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.MongoFixture;

/**
 * IC and NaiveLink learned on fdms/cascades_1 (10 cascades over the graph of fdms/users_1):
 * a is infected in 5 cascades, b follows it in 3 of them (once two steps later), c in 3.
 */
@ExtendWith(MongoFixture.class)
class ICTest {

	@BeforeEach
	void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
		Env.reinitRandom(1);
	}

	static PropagationStructLoader train() {
		return new PropagationStructLoader("fdms", "cascades_1", 1L, 1.0, -1, 1, -1);
	}

	static IC learn(IC ic, int linkThreshold) {
		ic.learn(train(), "fdms", "users_1", 100, linkThreshold, 0.1, 0.3, 0, 0, 1, 0.0, 0, 0);
		return ic;
	}

	@Test
	void learnsLinkProbabilitiesByEM() {
		IC ic = learn(new IC(-1), 1);
		assertEquals(0.6, ic.getProba("a", "b"), 1e-9);
		assertEquals(0.6, ic.getProba("a", "c"), 1e-9);
		assertEquals(1 / 3.0, ic.getProba("e", "f"), 1e-9);
		// Links under the threshold (b->e 0.5, g->a 0.5) are not learned.
		assertEquals(0, ic.getProba("b", "e"));
		assertFalse(ic.getProbas().containsKey("g"));
		// d follows b and c together once (cascade 4): EM reaches the fixed point of the shared infection.
		double pb = ic.getProba("b", "d"), pc = ic.getProba("c", "d"), both = 1 - (1 - pb) * (1 - pc);
		assertEquals((3 + pb / both) / 5, pb, 1e-6);
		assertEquals((1 + pc / both) / 4, pc, 1e-6);
		assertTrue(ic.getModelFile().endsWith("db-fdms_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.0_globalExtern-0.0_individualExtern-0.0"));

		// Within one step, b follows a in 2 of its 5 cascades.
		assertEquals(0.4, learn(new IC(1), 1).getProba("a", "b"), 1e-9);
		// Without a graph, every pair seen in time order is a candidate.
		assertTrue(learn(new IC(-1), 0).getProba("b", "e") > 0);
	}

	@Test
	void savesLoadsAndInfersBySimulation(@TempDir Path tmp) {
		String file = tmp.resolve("sub/ic").toString();
		IC learned = learn(new IC(file, 1L, 0), 1);
		learned.save();
		IC ic = new IC(file, 20000L, 0);
		ic.load();
		assertEquals(learned.getProbas(), ic.getProbas());

		PropagationStruct ps = new PropagationStructLoader("fdms", "cascades_2", 1L, 1.0, 1).getCascades().get(1);
		assertEquals("{1={a=1.0}}", ps.getInitContaminated().toString());
		ic.infer(ps);
		TreeMap<Long, HashMap<String, Double>> inf = ps.getInfections();
		assertEquals(1.0, inf.get(1L).get("a"));
		assertEquals(0.6, inf.get(2L).get("b"), 0.02);
		assertEquals(0.6, inf.get(2L).get("c"), 0.02);
		double d = 1 - (1 - 0.6 * ic.getProba("b", "d")) * (1 - 0.6 * ic.getProba("c", "d"));
		assertEquals(d, inf.get(3L).get("d"), 0.02);
		assertFalse(inf.containsKey(2L) && inf.get(2L).containsKey("d"));
	}

	@Test
	void naiveLinkCountsFollowersAndCoOccurrences(@TempDir Path tmp) {
		String file = tmp.resolve("nl").toString();
		NaiveLink nl = new NaiveLink(file);
		nl.learn(train(), "fdms", "users_1", 0, true);
		assertEquals(0.6, nl.getProbas().get("a").get("b"), 1e-9);
		// b never precedes a: no probability.
		assertFalse(nl.getProbas().get("b").containsKey("a"));
		nl.save();
		NaiveLink loaded = new NaiveLink(file);
		loaded.load();
		assertEquals(nl.getProbas(), loaded.getProbas());

		nl.learn(train(), "fdms", "users_1", 0, false);
		// a and b are together in 3 cascades, each in 5: Jaccard 3/7 both ways.
		assertEquals(3 / 7.0, nl.getProbas().get("a").get("b"), 1e-9);
		assertEquals(3 / 7.0, nl.getProbas().get("b").get("a"), 1e-9);
	}
}
