/*
 * Fits a one-component EM estimator to 100 three-dimensional Gaussian points centred on 0, 20 and
 * 10. It then checks the estimated mean and every value filled in for a missing index against the
 * centre of that value's coordinate.
 */
package thibault.YahooCollect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.junit.jupiter.api.Test;

import core.Env;

class EstimatorGMMEMTest {

	@Test
	void emKeepsEachCoordinateInPlace() {
		// Coordinates around 0, 20 and 10: wherever a point's missing values lie, each estimated
		// mean and each imputed value must stay near its own coordinate's mean.
		double[] means = {0, 20, 10};
		Random rand = new Random(3);
		// The local Random and Env's shared random source are both seeded with 3, so every run
		// sees the same sample and the same random draws.
		Env.reinitRandom(3);
		EstimatorGMMEM estimator = new EstimatorGMMEM(1, 100, 3, 1e-6);
		for (int i = 0; i < 100; i++) {
			estimator.data.add(new ArrayRealVector(new double[] {rand.nextGaussian(), 20 + rand.nextGaussian(), 10 + rand.nextGaussian()}));
		}
		PrintStream out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			estimator.EstimateModel(0.3);
		} finally {
			System.setOut(out);
		}
		assertArrayEquals(means, estimator.estim_mu.get(0).toArray(), 0.5);
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < estimator.missingIndexes.get(i).size(); j++) {
				// For each point i, component 0's estim_eta holds one entry per missing index, in
				// the order of missingIndexes.get(i). A tolerance of 3 is three unit standard
				// deviations.
				assertEquals(means[estimator.missingIndexes.get(i).get(j)], estimator.estim_eta.get(0).get(i).getEntry(j), 3);
			}
		}
	}
}
