package thibault.missingValueRegressor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.junit.jupiter.api.Test;

class EstimatorGMMTest {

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
			int k = t % 4;
			RealVector point = new ArrayRealVector(new MultivariateNormalDistribution(means[k], cov).sample());
			estimator.data.add(point);
			regressor.inputs.add(point);
			regressor.outputs.add(k < 3 ? 1.0 : -1.0);
		}
		runQuietly(() -> estimator.EstimateModel(0.5));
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
		regressor.estimator = estimator;
		double before = regressor.computeFvalue();
		runQuietly(regressor::runLogisticRegression);
		assertTrue(regressor.computeFvalue() > before, "the regression ascends its log-likelihood");
	}

	@Test
	void completeDataEMRunsWithOneGaussian() {
		EstimatorGMMEMComplete estimator = new EstimatorGMMEMComplete(1, 20, 2, 1e-6);
		for (int i = 0; i < 20; i++) {
			estimator.data.add(new ArrayRealVector(new double[] {i % 5, (i * 7) % 3}));
		}
		runQuietly(estimator::EstimateModel);
		assertEquals(1.0, estimator.estim_pi.get(0), 1e-9);
	}
}
