/*
 * Builds a hand-made hypothesis, then checks each evaluation measure against values worked out
 * from it. The first test checks one prediction. The second pads the hypothesis with empty
 * prediction runs to show averaging over them, and checks that measures with no reference users
 * give NaN.
 */
package experiments;

import static org.junit.jupiter.api.Assertions.*;

import cascades.ArtificialCascade;

import core.Post;
import core.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import sytaVia.PropagationStruct;

/**
 * The measures on a hand-made hypothesis: cascade a (step 1), b and c (step 2), d (step 3), with
 * a as initial user; the prediction scores a 1, b 0.8, x 0.6+0.1 and c 0.3; users a, b, c, d, x, y.
 */
class MeasuresTest {

	/**
	 * nbEmptyPredictions empty contamination maps are appended after the real one, and each counts
	 * as one more run in the averages.
	 */
	static Hyp hypothesis(int nbEmptyPredictions) {
		User.reinitUsers();
		HashSet<Post> posts = new HashSet<Post>();
		String[] users = {"a", "b", "c", "d"};
		long[] times = {0, 1, 1, 2};
		for (int i = 0; i < users.length; i++)
			posts.add(new Post(900 + i, User.getUser(users[i]), times[i]));
		PropagationStruct ps = new PropagationStruct(new ArtificialCascade(1, "", posts, new HashMap<Integer, Double>()), 1, 0.25);
		// Step maps to a user-to-score map; x is scored at two steps, and its scores add up in the
		// totals.
		TreeMap<Long, HashMap<String, Double>> pred = new TreeMap<Long, HashMap<String, Double>>();
		pred.put(1L, new HashMap<>(Map.of("a", 1.0)));
		pred.put(2L, new HashMap<>(Map.of("b", 0.8, "x", 0.6)));
		pred.put(3L, new HashMap<>(Map.of("c", 0.3, "x", 0.1)));
		return new Hyp(ps, null, 1) {
			{
				// The reference is the cascade's own infections, so a, b, c and d are the
				// positives.
				ref = pstruct.getInfections();
				contaminations.add(pred);
				for (int i = 0; i < nbEmptyPredictions; i++)
					contaminations.add(new TreeMap<Long, HashMap<String, Double>>());
			}
		};
	}

	@Test
	void measuresOfOnePrediction() {
		Set<String> all = Set.of("a", "b", "c", "d", "x", "y");
		ArrayList<EvalMeasure> ms = new ArrayList<EvalMeasure>(List.of(new NbContaminated(), new FMeasure(false, 1.0),
				new MAP(all, true), new MeanRank(all, false), new LogLikelihood(all), new PrecisionForRecall(all, 4, true),
				new PrecisionForLevel(all, new int[] {1, 2, 10}, false)));
		Map<String, Double> s = new EvalMeasureList(ms).eval(hypothesis(0)).getScores();
		// 1 + 0.8 + 0.6 + 0.1 + 0.3 = 2.8; x contributes both its scores.
		assertEquals(2.8, s.get("NbContaminated"), 1e-9);
		assertEquals(4, s.get("NbRef"));
		// Expected true positives 1+0.8+0.3 = 2.1 of 2.8 predicted, of 4 infected.
		assertEquals(0.75, s.get("Precision"), 1e-9);
		// Recall 2.1 / 4 = 0.525, and precision 2.1 / 2.8 = 0.75.
		assertEquals(0.525, s.get("Recall"), 1e-9);
		assertEquals(2 * 0.75 * 0.525 / 1.275, s.get("F1.0"), 1e-9);
		// Without a: ranking b, x, c for b, c, d.
		assertEquals((1 + 2 / 3.0) / 3, s.get("MAP"), 1e-9);
		// Ranks of a, b, c: 1, 2, 4; d shares ranks 5 and 6 with y.
		assertEquals((1 + 2 + 4 + 5.5) / 4, s.get("MeanRank"), 1e-9);
		assertEquals((1 + 1 / 2.0 + 1 / 4.0 + 1 / 5.5) / 4, s.get("MRR"), 1e-9);
		// Each score p becomes p * 0.9999 + 0.00001, so a gives 0.99991 and the never-scored
		// infected d gives 0.00001. Uninfected x, at 0.6 + 0.1 = 0.7, and y, at 0, count through
		// log(1 - p').
		double ll = Math.log(0.99991) + Math.log(0.8 * 0.9999 + 0.00001) + Math.log(0.3 * 0.9999 + 0.00001) + Math.log(0.00001)
				+ Math.log(1 - (0.7 * 0.9999 + 0.00001)) + Math.log(1 - 0.00001);
		assertEquals(ll, s.get("LogLikelihood"), 1e-9);
		// With a left out, b hits at rank 1 (recall 1/3) and c at rank 3 (recall 2/3, precision
		// 2/3). d is never ranked, so levels 0.75 and 1.0 give 0.
		assertEquals(1.0, s.get("P@R0.25"), 1e-9);
		assertEquals(2 / 3.0, s.get("P@R0.5"), 1e-9);
		assertEquals(0.0, s.get("P@R0.75"));
		assertEquals(0.0, s.get("P@R1.0"));
		// Here a is kept: the top two, a and b, are both infected. At 10, the ratio is 3 of the 4
		// scored users.
		assertEquals(1.0, s.get("P@1"));
		assertEquals(1.0, s.get("P@2"));
		assertEquals(0.75, s.get("P@10"), 1e-9);
	}

	@Test
	void averagesOverIterationsAndLeavesEmptyReferencesUndefined() {
		Hyp h = hypothesis(1);
		// The empty run halves every mean: 2.8 / 2 = 1.4, and the MAP of one run, (1 + 2/3) / 3,
		// is divided by 2 as well.
		assertEquals(1.4, new NbContaminated().eval(h).getScores().get("NbContaminated"), 1e-9);
		assertEquals((1 + 2 / 3.0) / 6, new MAP(null, true).eval(h).getScores().get("MAP"), 1e-9);
		// Only the initial user is left in the reference, and MAP leaves it out, so no positive
		// remains and the score is NaN.
		h.ref = new TreeMap<Long, HashMap<String, Double>>(Map.of(1L, new HashMap<>(Map.of("a", 1.0))));
		assertTrue(new MAP(null, true).eval(h).getScores().get("MAP").isNaN());
		assertTrue(new MeanRank(Set.of(), true).eval(h).getScores().get("MeanRank").isNaN());
	}
}
