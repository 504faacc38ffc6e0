/*
 * Trains MLPHeatDiff2 and MLPHeatDiff3 on digg/cascades_1 with a descent cut to 300 samples per
 * window, saves after each of two windows, then checks the iterations file shows the loss falling
 * and that the last saved file loads back to the same points. Each model's file name is moved into
 * a JUnit temporary folder by overriding prepareLearning, so saved files go there. The models'
 * printing goes to a null stream while they learn. A last test checks CPUIncompleteGamma at order
 * zero against reference E1 values.
 */
package sytaVia;

import static org.junit.jupiter.api.Assertions.*;

import core.Env;
import core.Post;
import core.User;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import mlp.CPUIncompleteGamma;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.Descent;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Optimizer;
import mlp.Tensor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.MongoFixture;

/**
 * The MLPHeatDiff2 and MLPHeatDiff3 jobs on digg/cascades_1 (10 cascades of 7 users), learned as
 * their mains do, with two windows of a few hundred samples each saved as the mains' nE does.
 */
@ExtendWith(MongoFixture.class)
class MLPHeatDiffTest {

	/**
	 * Static user and post registries and the seed are reset so every test learns the same points.
	 */
	@BeforeEach
	void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
		Env.reinitRandom(1);
	}

	/** The mains' descent (gradient, factor line 0.02), stopped after n samples. */
	static Optimizer descent(int n) {
		// Whatever maxit the model passes, this override replaces it with n, so each window stops
		// after n samples.
		return new Descent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(0.02, 1)) {
			@Override
			public void optimize(MLPModel loss, float epsilon, long maxit, int minit, float max_norm, boolean copyParams) {
				super.optimize(loss, epsilon, n, minit, max_norm, copyParams);
			}
		};
	}

	/** learn, then a second window, each saved; returns the model's folder. The models print every sample: muted. */
	static File learnTwoWindows(MLP m, Runnable learn, Runnable reinitLoss) throws Exception {
		PrintStream out = System.out;
		// System.out is swapped for a null stream and restored in finally, even when learning
		// throws.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			learn.run();
			m.save();
			// Starting a new loss window makes the second save log only the second window's mean
			// loss.
			reinitLoss.run();
			descent(300).optimize(m);
			m.save();
		} finally {
			System.setOut(out);
		}
		// The model file lies in the run folder; its parent is the folder the checks read.
		return new File(m.getModelFile()).getParentFile();
	}

	/** The iterations file: startingPoint, the start (NaN), then each window's mean loss. */
	static void assertLossWentDown(File dir) throws Exception {
		List<String> it = Files.readAllLines(dir.toPath().resolve("iterations"));
		// Four lines: startingPoint, the NaN start, the mean after 300 samples, and after 300+300
		// = 600, hence the 600 prefix.
		assertEquals(4, it.size(), it.toString());
		assertEquals("startingPoint", it.get(0));
		double first = Double.parseDouble(it.get(2).split("\t")[1]), second = Double.parseDouble(it.get(3).split("\t")[1]);
		assertTrue(it.get(3).startsWith("600\t") && second < first, it.toString());
	}

	/**
	 * Values are compared without tolerance, so save and load must round-trip each coordinate
	 * exactly.
	 */
	static void assertSamePoints(HashMap<String, CPUParams> saved, HashMap<String, CPUParams> loaded) {
		assertEquals(saved.keySet(), loaded.keySet());
		for (String u : saved.keySet())
			for (int i = 0; i < saved.get(u).getParamList().size(); i++)
				assertEquals(saved.get(u).getParamList().get(i).getVal(), loaded.get(u).getParamList().get(i).getVal());
	}

	@Test
	void mlpHeatDiff2LearnsSavesAndLoads(@TempDir Path tmp) throws Exception {
		// nD=3, the main's default: the inverse gamma of shape nD/2-1 has no density at nD=2
		MLPHeatDiff2 m = new MLPHeatDiff2(3, false) {
			@Override
			public void prepareLearning(PropagationStructLoader ploader) {
				super.prepareLearning(ploader);
				// Must follow super.prepareLearning, which sets model_name; prefixing it moves
				// every saved file under tmp.
				model_name = tmp + "/" + model_name;
			}
		};
		PropagationStructLoader train = new MultiSetsPropagationStructLoader("digg", "cascades_1", 1, "1.0", "-1", "1", "-1");
		File dir = learnTwoWindows(m, () -> m.learn(train, descent(300)), m::reinitLoss);
		assertTrue(dir.getPath().contains("propagationModels/MLPHeatDiff2_Dims-3_step-1_db-digg_cascadesCol-cascades_1"), dir.getPath());
		assertLossWentDown(dir);
		// One receiver per user of the 7 users in the cascades.
		assertEquals(7, m.receivers.size());

		MLPHeatDiff2 loaded = new MLPHeatDiff2(new File(dir, "last").getPath());
		loaded.load();
		assertEquals(5, loaded.maxT);
		assertSamePoints(m.receivers, loaded.receivers);
	}

	@Test
	void mlpHeatDiff3LearnsSavesAndLoadsAtTwoDimensions(@TempDir Path tmp) throws Exception {
		MLPHeatDiff3 m = new MLPHeatDiff3(2, false) {
			@Override
			public void prepareLearning(PropagationStructLoader ploader) {
				super.prepareLearning(ploader);
				model_name = tmp + "/" + model_name;
			}
		};
		PropagationStructLoader train = new MultiSetsPropagationStructLoader("digg", "cascades_1", 1L, "1.0", "-1", "1", "-1");
		File dir = learnTwoWindows(m, () -> m.learn(train, descent(300)), m::reinitLoss);
		assertTrue(dir.getPath().contains("sytaVia/MLPHeatDiff3_Dims-2_step-1_db-digg_cascadesCol-cascades_1"), dir.getPath());
		assertLossWentDown(dir);

		MLPHeatDiff3 loaded = new MLPHeatDiff3(new File(dir, "last").getPath());
		loaded.load();
		assertSamePoints(m.receivers, loaded.receivers);
		assertSamePoints(m.seuils, loaded.seuils);
	}

	@Test
	void upperIncompleteGammaOfOrderZeroIsTheExponentialIntegral() {
		// The heat of MLPHeatDiff3 at nD=2 takes Gamma(0, x) = E1(x)
		CPUMatrix x = new CPUMatrix(3, 1);
		float[] in = {0.5f, 2f, 5f};
		for (int i = 0; i < 3; i++)
			x.setValue(i, 0, in[i]);
		// Reference values of E1 at 0.5, 2 and 5; the tolerance is relative because E1(5) is near
		// 1e-3.
		CPUIncompleteGamma g = new CPUIncompleteGamma(1, 2, 0);
		g.forward(new Tensor(x));
		double[] e1 = {0.5597736, 0.04890051, 0.001148296};
		for (int i = 0; i < 3; i++)
			assertEquals(e1[i], g.getOutput().getMatrix(0).getValue(i, 0), 1e-6 * e1[i]);
	}
}
