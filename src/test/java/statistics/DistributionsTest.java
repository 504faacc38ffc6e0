/*
 * Checks that Env's shared generator repeats its draws after reseeding, that an unseeded
 * Distributions follows it, and that seeded draws match their parameters over 20000 samples.
 */
package statistics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import core.Env;

class DistributionsTest {

	@Test
	void envReseedRepeatsTheSameUniformDraws() {
		Env.reinitRandom(7);
		double[] first = new double[1000];
		for (int i = 0; i < first.length; i++) {
			first[i] = Env.random();
			// Each uniform draw lies in [0, 1).
			assertTrue(first[i] >= 0 && first[i] < 1);
		}
		Env.reinitRandom(7);
		for (double v : first) {
			assertEquals(v, Env.random());
		}
		Env.reinitRandom(7);
		double a = new Distributions().nextGamma(2, 1);
		Env.reinitRandom(7);
		assertEquals(a, new Distributions().nextGamma(2, 1), "unseeded Distributions follow Env's seed");
	}

	@Test
	void nextDiscreteTakesUnnormalisedWeightsAndNeverPicksAZero() {
		Distributions d = new Distributions(3);
		// Weights sum to 4, so index 1 should come up 3/4 = 0.75 of the time and index 3 the rest.
		double[] weights = {0, 3, 0, 1, 0};
		int[] counts = new int[weights.length];
		for (int i = 0; i < 20000; i++) {
			counts[d.nextDiscrete(weights)]++;
		}
		assertEquals(0, counts[0] + counts[2] + counts[4]);
		assertEquals(0.75, counts[1] / 20000.0, 0.02);
	}

	@Test
	void nextBooleanAndNextGammaFollowTheirParameters() {
		Distributions d = new Distributions(5);
		int trues = 0;
		double sum = 0;
		for (int i = 0; i < 20000; i++) {
			if (d.nextBoolean(0.9)) {
				trues++;
			}
			assertFalse(d.nextBoolean(0));
			assertTrue(d.nextBoolean(1));
			// Shape 2 and scale 0.5 give an expected mean of 1.0.
			sum += d.nextGamma(2, 0.5);
		}
		assertEquals(0.9, trues / 20000.0, 0.01);
		assertEquals(1.0, sum / 20000, 0.03, "mean of a gamma is shape times scale");
	}
}
