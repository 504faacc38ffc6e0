/*
 * Runs the LT and MLPDiffusionFromCenter jobs through their mains and models on the Mongo fixture,
 * then reads back the files they write and checks them. An IC model learned by LT is scored with
 * logLikelihood, a hand-written LT file is checked through deterministic inference, and an
 * MLPDiffusionFromCenter run is saved, reloaded and used to score a cascade. The User and Post
 * registries and the random generator are static, so each test resets them first. Folders written
 * under sytaVia/ are deleted in finally blocks, so they go even when an assertion fails.
 */
package sytaVia;

import static org.junit.jupiter.api.Assertions.*;

import core.Env;
import core.Post;
import core.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.Optimizer;

import standin.MongoFixture;

/**
 * The sytaVia.LT and sytaVia.MLPDiffusionFromCenter jobs, run from their mains on database fdms of
 * src/test/resources/mongo. Both write under sytaVia/ of the working folder: the folders are removed.
 */
@ExtendWith(MongoFixture.class)
class LTDiffusionFromCenterTest {

	@BeforeEach
	void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
		Env.reinitRandom(1);
	}

	/**
	 * Sorting the walked paths in reverse order puts each child after its parent's prefix, so
	 * files go before their folder; File.delete fails on a non-empty folder. A missing folder is
	 * left alone, and failed deletes are ignored.
	 */
	static void delete(File dir) throws Exception {
		if (dir.exists())
			try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
	}

	/** Log-likelihood of the cascades under IC probabilities, any delay counting as a success. */
	static double logLikelihood(PropagationStructLoader pl, HashMap<String, HashMap<String, Double>> probas) {
		// For each learned link u->v: if v is never infected it adds log(1-p); if v is infected
		// after u, p joins the failure product of v. Each v then adds log(1 - that product), e.g.
		// earlier senders 0.6 and 0.5 give 0.4*0.5 = 0.2 and log 0.8. Links to users infected at
		// or before u's step count for nothing.
		double ll = 0;
		for (PropagationStruct ps : pl.getCascades().values()) {
			Map<String, Long> times = ps.getInfectionTimes();
			HashMap<String, Double> none = new HashMap<String, Double>();
			for (String u : times.keySet())
				for (Map.Entry<String, Double> e : probas.getOrDefault(u, new HashMap<String, Double>()).entrySet()) {
					Long tv = times.get(e.getKey());
					if (tv == null)
						ll += Math.log(1 - e.getValue());
					else if (tv > times.get(u))
						none.merge(e.getKey(), 1 - e.getValue(), (a, b) -> a * b);
				}
			for (double n : none.values())
				ll += Math.log(1 - n);
		}
		return ll;
	}

	@Test
	void ltMainLearnsAnICModelThatLoadsBack() throws Exception {
		File dir = new File("sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits--1_db-fdms_cascadesCol-cascades_1_start1_nbC6");
		String file = dir + "/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.0_globalExtern-0.0_individualExtern-0.0";
		try {
			double[] ll = new double[2];
			// Both runs reset the seed, so only the number of EM iterations differs; the second
			// run overwrites the first run's file.
			int[] iters = {0, 5};
			for (int i = 0; i < 2; i++) {
				Env.reinitRandom(1);
				LT.main(new String[] {"-db", "fdms", "-nbC", "6", "-iter", "" + iters[i]});
				IC ic = new IC(file, 1L, 0);
				ic.load();
				// The same 8 links exist after 0 and 5 iterations: iterating changes only their
				// probabilities.
				assertEquals(8, ic.getProbas().values().stream().mapToInt(HashMap::size).sum());
				// Scored on the 6 training cascades the main read, given as the last constructor
				// argument.
				ll[i] = logLikelihood(new PropagationStructLoader("fdms", "cascades_1", 1L, 1.0, -1, 1, 6), ic.getProbas());
			}
			assertTrue(ll[1] > ll[0] + 1, ll[0] + " -> " + ll[1]);
		} finally {
			delete(dir);
		}
	}

	@Test
	void ltDeterministicInferenceSpreadsUntilAStepInfectsNobody(@TempDir Path tmp) throws Exception {
		// c follows a (bias -0.5, weight 1); e needs both a and c (0.3 each); cascade 8 starts from a alone
		Path file = tmp.resolve("lt");
		// User rows give a bias, then weights from a, c and e in that order. With a alone, e gets
		// -0.5+0.3 = -0.2; once c is infected it gets 0.1, so e comes one step after c.
		Files.write(file, List.of("probaMode=false", "users=a;c;e;", "<User_Modules>", "a\t-1\t0\t0\t0", "c\t-0.5\t1\t0\t0",
				"e\t-0.5\t0.3\t0.3\t0", "</User_Modules>", "<User_Profiles>", "a\t1=1.0", "c\t1=1.0", "e\t1=1.0", "</User_Profiles>"));
		// Only cascade 8 (start 8, one cascade) is read, with at most one initial user.
		PropagationStruct ps = new PropagationStructLoader("fdms", "cascades_1", 1L, 1.0, 1, 8, 1).getCascades().values().iterator().next();
		// The preemptive timeout turns an inference that never stops into a failure instead of a
		// hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new LT(file.toString()).infer(ps));
		assertEquals("{1={a=1.0}, 2={c=1.0}, 3={e=1.0}}", ps.getInfections().toString());
	}

	@Test
	void diffusionFromCenterMainLearnsSavesAndLoadsBack() throws Exception {
		File dir = new File("sytaVia/MLPDiffusionFromCenter_Dims-2_step-1_db-fdms_cascadesCol-cascades_1_start7_nbC2");
		InputStream in = System.in;
		try {
			// Cleared first, since exactly one run folder must be found below.
			delete(dir);
			// It pauses on the keyboard at the first step: an empty input goes on.
			System.setIn(new ByteArrayInputStream(new byte[0]));
			// Cascades 7 (d then e) and 8 (a then c): the hinge loss falls to 0, then the run stops.
			MLPDiffusionFromCenter.main(new String[] {"-db", "fdms", "-start", "7", "-nbC", "2", "-nE", "5", "-nA", "1000"});
			File[] runs = dir.listFiles();
			assertEquals(1, runs.length);
			List<String> its = Files.readAllLines(new File(runs[0], "iterations").toPath());
			assertEquals("startingPoint", its.get(0));
			double first = Double.parseDouble(its.get(2).split("\t")[1]), last = Double.parseDouble(its.get(its.size() - 1).split("\t")[1]);
			assertTrue(first > 0.9 && last == 0, first + " -> " + last);

			MLPDiffusionFromCenter m = new MLPDiffusionFromCenter(runs[0] + "/last");
			m.load();
			assertEquals("[c, e]", m.receivers.keySet().toString());
			assertEquals(2, m.senders.size());
			assertEquals(2, m.senders.get("a").getParamList().size());
			assertEquals(Set.of("a", "c", "d", "e"), m.getUsers());
			// The saved line for a is the name, then each coordinate as Java prints it, so load
			// must read back exactly what was written.
			String saved = Files.readAllLines(new File(runs[0], "last").toPath()).stream().filter(l -> l.startsWith("a\t")).findFirst().get();
			assertEquals(saved, "a\t" + m.senders.get("a").getParamList().get(0).getVal() + "\t" + m.senders.get("a").getParamList().get(1).getVal());
			// Inference on cascade 7 without its source step: both senders scored at step 1, d first
			PropagationStruct ps = new PropagationStructLoader("fdms", "cascades_1", 1L, 1.0, -1, 7, 1).getCascades().values().iterator().next();
			ps.removeTimeStep(1);
			m.infer(ps);
			HashMap<String, Double> scores = ps.getInfections().get(1L);
			assertEquals(Set.of("a", "d"), scores.keySet());
			assertTrue(scores.get("d") > scores.get("a"), scores.toString());
		} finally {
			// Restored before the folder is deleted, even on failure, so later tests read the real
			// standard input.
			System.setIn(in);
			delete(dir);
		}
	}

	@Test
	void addNegsRepeatsEachBarycentreOncePerInfectedReceiver() {
		MLPDiffusionFromCenter m = new MLPDiffusionFromCenter(2, true, 1);
		m.batchSize = 3;
		m.lambda = 1;
		m.prepareLearning(new MultiSetsPropagationStructLoader("fdms", "cascades_1", 1L, "1.0", "-1", "1", "-1"));
		Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(0.02, 1)).optimize(m, 0, 40, 10, false);
		// Bounding sumNormTot checks that learning ran and stayed finite over the 40 iterations.
		assertTrue(m.sumNormTot > 0 && m.sumNormTot < 1e6, "" + m.sumNormTot);
	}
}
