/*
 * Checks the missing-value GMM estimators and the logistic regression built on them. The
 * complete-data main must print a small KL divergence. A four-cluster incomplete fit must give a
 * finite KL against the true mixture and let the regression raise its objective. One Gaussian must
 * get weight 1, and filled-in values must stay near their coordinate's mean.
 */
package thibault.missingValueRegressor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.junit.jupiter.api.Test;

import core.Env;

class EstimatorGMMTest {

	/**
	 * Redirects System.out to a buffer while r runs and restores it in finally even if r throws.
	 * It returns the captured text so that callers can parse printed results.
	 */
	private static String runQuietly(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void completeDataEMFindsTheTwoComponents() {
		// The trimmed output is split on any line break (\R). Its last line is parsed as KL(true
		// || estimated), which must be at least 0 and below 0.5.
		String[] lines = runQuietly(() -> TestEstimatorGMMCompleteFromArtificialData.main(new String[0])).trim().split("\\R");
		double kl = Double.parseDouble(lines[lines.length - 1]);
		assertTrue(kl >= 0 && kl < 0.5, "KL(true || estimated) = " + kl);
	}

	@Test
	void incompleteDataEMThenRegressionOnCompletedValues() {
		// EM starts from random data points and may collapse a component onto too few points
		// (singular covariance); the run is then made again on a fresh sample, as a rerun of the main.
		for (int attempt = 1;; attempt++) {
			try {
				fitThenRegress();
				return;
			} catch (SingularMatrixException e) {
				if (attempt == 3) {
					throw e;
				}
			}
		}
	}

	private static void fitThenRegress() {
		int n = 150;
		double[][] means = {{0, 0}, {4, 4}, {6, 0}, {4, -4}};
		double[][] cov = {{0.1, 0}, {0, 0.1}};
		EstimatorGMMIncomplete estimator = new EstimatorGMMEMIncomplete(4, n, 2, 0.01);
		LogisticRegressionMissingValuesCompletedEM regressor = new LogisticRegressionMissingValuesCompletedEM(n, 2, 0.01);
		for (int t = 0; t < n; t++) {
			// Points cycle through the clusters by t % 4, so 150 points give 38, 38, 37 and 37.
			// Clusters 0 to 2 get output 1.0, and cluster 3 at (4, −4) gets −1.0.
			int k = t % 4;
			RealVector point = new ArrayRealVector(new MultivariateNormalDistribution(means[k], cov).sample());
			estimator.data.add(point);
			regressor.inputs.add(point);
			regressor.outputs.add(k < 3 ? 1.0 : -1.0);
		}
		runQuietly(() -> estimator.EstimateModel(0.5));
		// Builds the true mixture (equal weights 0.25, the four means and the shared covariance
		// 0.1·I) to compare with the estimated weights, means and covariances.
		ArrayList<Double> pi = new ArrayList<>();
		ArrayList<RealVector> mu = new ArrayList<>();
		ArrayList<RealMatrix> sigma = new ArrayList<>();
		for (int k = 0; k < 4; k++) {
			pi.add(0.25);
			mu.add(new ArrayRealVector(means[k]));
			sigma.add(new Array2DRowRealMatrix(cov));
		}
		double kl = new GMMComparator(pi, mu, sigma, estimator.estim_pi, estimator.estim_mu, estimator.estim_sigma).computeKLDivergence();
		assertFalse(Double.isNaN(kl));
		// The fitted estimator is attached before the baseline objective is measured, so both
		// objective values are computed with it attached.
		regressor.estimator = estimator;
		double before = regressor.computeFvalue();
		runQuietly(regressor::runLogisticRegression);
		assertTrue(regressor.computeFvalue() > before, "the regression ascends its log-likelihood");
	}

	@Test
	void completeDataEMRunsWithOneGaussian() {
		EstimatorGMMEMComplete estimator = new EstimatorGMMEMComplete(1, 20, 2, 1e-6);
		for (int i = 0; i < 20; i++) {
			// The first coordinate cycles through 0 to 4 and the second through 0, 2, 1. With a
			// single component, the mixing weight must be 1 up to 1e-9.
			estimator.data.add(new ArrayRealVector(new double[] {i % 5, (i * 7) % 3}));
		}
		runQuietly(estimator::EstimateModel);
		assertEquals(1.0, estimator.estim_pi.get(0), 1e-9);
	}

	@Test
	void incompleteDataEMKeepsEachCoordinateInPlace() {
		// Coordinates around 0, 20 and 10: wherever a point's missing values lie, each estimated
		// mean and each imputed value must stay near its own coordinate's mean.
		double[] means = {0, 20, 10};
		Random rand = new Random(3);
		Env.reinitRandom(3);
		EstimatorGMMEMIncomplete estimator = new EstimatorGMMEMIncomplete(1, 100, 3, 1e-6);
		for (int i = 0; i < 100; i++) {
			estimator.data.add(new ArrayRealVector(new double[] {rand.nextGaussian(), 20 + rand.nextGaussian(), 10 + rand.nextGaussian()}));
		}
		runQuietly(() -> estimator.EstimateModel(0.3));
		assertArrayEquals(means, estimator.estim_mu.get(0).toArray(), 0.5);
		// Each value filled in for a missing index, taken from estim_eta in missingIndexes order,
		// must lie within 3 of that index's centre.
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < estimator.missingIndexes.get(i).size(); j++) {
				assertEquals(means[estimator.missingIndexes.get(i).get(j)], estimator.estim_eta.get(0).get(i).getEntry(j), 3);
			}
		}
	}
}
