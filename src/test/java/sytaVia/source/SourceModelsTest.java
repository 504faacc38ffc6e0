package sytaVia.source;

import static org.junit.jupiter.api.Assertions.*;

import core.Env;
import core.Post;
import core.User;

import experiments.EvalSourceModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import mlp.Descent;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Optimizer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import standin.MongoFixture;
import sytaVia.MultiSetsPropagationStructLoader;
import sytaVia.NaiveLink;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;
import sytaVia.SourceModel;

/**
 * The source models trained as their mains do (learn with a gradient descent), on fdms/cascades_1
 * of src/test/resources/mongo, for a few rounds of iterations, each followed by save(); then the
 * EvalSourceModel job on weibo with the model files its main names.
 */
@ExtendWith(MongoFixture.class)
class SourceModelsTest {

	@BeforeAll
	static void start() {
		// the models wait for a line before going on: none comes
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}

	@BeforeEach
	void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
		Env.reinitRandom(1);
	}

	static PropagationStructLoader loader(String db) {
		return new MultiSetsPropagationStructLoader(db, "cascades_1", 1L, "1.0", "-1", "1", "-1");
	}

	/** The main's descent, cut to nb rounds of size iterations, each followed by save() and a new loss window. */
	static Optimizer rounds(float line, int nb, int size, Runnable reinitLoss) {
		return new Descent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(line, 1)) {
			@Override
			public void optimize(MLPModel loss, float epsilon, long maxit, int minit, float max_norm, boolean copyParams) {
				for (int i = 0; i < nb; i++) {
					super.optimize(loss, epsilon, size, size, max_norm, copyParams);
					try {
						loss.save();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					reinitLoss.run();
				}
			}
		};
	}

	/**
	 * Trains m, then checks the losses the iterations file holds went down, and that the last model
	 * file loads into a model inferring the same scores on the test cascades; removes the files.
	 */
	static <M extends MLPModel & SourceModel> void trainAndReload(M m, Function<Optimizer, String> learn, Runnable reinitLoss,
			Function<String, M> reload) throws IOException {
		File dir = null;
		try {
			dir = new File(learn.apply(rounds(0.05f, 8, 250, reinitLoss))).getParentFile();
			ArrayList<Double> losses = new ArrayList<Double>();
			for (String l : Files.readAllLines(dir.toPath().resolve("iterations")).subList(2, 10))
				losses.add(Double.parseDouble(l.split("\t")[1]));
			assertTrue(losses.get(7) < 0.8 * losses.get(0), losses.toString());
			M loaded = reload.apply(dir + "/last");
			loaded.load();
			PropagationStructLoader test = new PropagationStructLoader("fdms", "cascades_2", 1L, 1.0, 1, 1, -1);
			for (PropagationStruct c : test.getCascades().values()) {
				PropagationStruct ps = new PropagationStruct(c);
				ps.removeTimeStep(1L);
				LinkedHashMap<String, Double> s = m.infer(ps);
				assertFalse(s.isEmpty());
				assertEquals(s, loaded.infer(ps));
			}
		} finally {
			if (dir != null)
				delete(dir);
		}
	}

	/** Deletes the files of the model folder dir, then dir and its parents while they are empty. */
	static void delete(File dir) {
		for (File x : dir.listFiles())
			x.delete();
		for (File f = dir; f != null && f.delete(); f = f.getParentFile())
			;
	}

	@Test
	void mlpSourceWithOnePointPerUser() throws IOException {
		// the main's default dP false: a source's receiver vector is its sender vector
		MLPSource m = new MLPSource(2, false);
		trainAndReload(m, o -> {
			m.learn(loader("fdms"), o);
			return m.model_name;
		}, m::reinitLoss, MLPSource::new);
	}

	@Test
	void mlpSource2() throws IOException {
		MLPSource2 m = new MLPSource2(2, false, 1f);
		m.lambda = 1;
		trainAndReload(m, o -> {
			m.learn(loader("fdms"), o);
			return m.model_name;
		}, m::reinitLoss, MLPSource2::new);
	}

	@Test
	void mlpSource3() throws IOException {
		MLPSource3 m = new MLPSource3(2, false, 1f);
		m.lambda = 1;
		trainAndReload(m, o -> {
			m.learn(loader("fdms"), o);
			return m.model_name;
		}, m::reinitLoss, MLPSource3::new);
	}

	@Test
	void sourceDetectnn() throws IOException {
		SourceDetectnn m = new SourceDetectnn(0, 1);
		trainAndReload(m, o -> {
			m.learn(loader("fdms"), o);
			return m.model_name;
		}, m::reinitLoss, SourceDetectnn::new);
	}

	static final String ROOT = "/local/asmith/asmith/Propagation/Java/Propagation/";

	/**
	 * EvalSourceModel's main on weibo (test cascades_2), with its model files: the NaiveLink file
	 * shipped under sytaVia/ (what NaiveLink learns from cascades_1 and users_3), and the MLPSource2
	 * and MLPSource3 files it names under ROOT, trained briefly with the settings their paths name.
	 */
	@Test
	void evalSourceModel(@TempDir Path tmp) throws IOException {
		NaiveLink nl = new NaiveLink(tmp + "/nl");
		nl.learn(new PropagationStructLoader("weibo", "cascades_1", 1L, 1.0, 1, 1, -1), "weibo", "users_3", 1.0, true);
		NaiveLink shipped = new NaiveLink("./sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-1_db-weibo_cascadesCol-cascades_1_users-users_3_linkThreshold-1.0_timeOriented-true_start1_nbC-1");
		shipped.load();
		assertEquals(nl.getProbas(), shipped.getProbas());
		ArrayList<File> files = new ArrayList<File>();
		try {
			for (float lambda : new float[] {1e-7f, 10f, 100f}) {
				Env.reinitRandom(1);
				String name;
				Consumer<String> save;
				if (lambda < 100) {
					MLPSource2 m = new MLPSource2(20, false, 1f);
					m.gpu = true;
					m.barymode = true;
					m.lambda = lambda;
					m.learn(loader("weibo"), rounds(0.02f, 1, 2000, m::reinitLoss));
					name = m.model_name;
					save = d -> m.save(d, "last");
				} else {
					MLPSource3 m = new MLPSource3(20, false, 1f);
					m.barymode = true;
					m.lambda = lambda;
					m.learn(loader("weibo"), rounds(0.02f, 1, 2000, m::reinitLoss));
					name = m.model_name;
					save = d -> m.save(d, "last");
				}
				File dir = new File(name).getParentFile();
				delete(dir);
				files.add(new File(ROOT + dir + "/last"));
				save.accept(ROOT + dir);
			}
			Env.reinitRandom(1);
			EvalSourceModel.main(new String[] {"weibo", "cascades_1", "cascades_2", "users_3", tmp + "/res/evalSource"});
		} finally {
			for (File f : files)
				for (File x = f; x != null && x.delete(); x = x.getParentFile())
					;
		}
		List<String> lines = Files.readAllLines(tmp.resolve("res/evalSource"));
		assertEquals(6, lines.size());
		assertTrue(lines.get(0).startsWith("EvalSourceModel") && lines.get(0).endsWith(": 8 cascades"), lines.get(0));
		String[] models = {"NaiveSource_./sytaVia/naiveLinkModel", "NaiveSource_noNeg_./sytaVia/naiveLinkModel", "MLPSource2_" + files.get(0),
				"MLPSource2_" + files.get(1), "MLPSource3_" + files.get(2)};
		for (int i = 0; i < 5; i++) {
			String l = lines.get(i + 1);
			assertTrue(l.startsWith("EvalSourceModels\t" + models[i]) && l.contains("\t8 cascades\t"), l);
			// the counts of NaiveLink, and MLPSource2 with a small lambda, find most sources at once
			double p1 = Double.parseDouble(l.replaceAll(".*\tP@1=([^\t]*).*", "$1"));
			assertTrue(i > 2 || p1 >= 0.6, l);
		}
	}
}
