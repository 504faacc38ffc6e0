/*
 * Every test here shares one working folder, wd, built once under a class-wide temporary folder by
 * start(). The numbered tests run in order and pass files along: test 3 trains the bary models
 * that tests 5, 6 and 8 read under other names, and test 7 reads the IC model copied in at start.
 * The unnumbered tests run after them and work in-process on their own temporary folders. Each
 * in-process test resets the static User registry before loading, because the mains and earlier
 * tests leave users in it.
 */
package simon.sd;

import static org.junit.jupiter.api.Assertions.*;

import core.Env;
import core.Post;
import core.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import simon.evalGraphPred.EvalRandomGraphPred;
import standin.MongoFixture;
import sytaVia.IC;
import sytaVia.MultiSetsPropagationStructLoader;
import sytaVia.NaiveLink;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

/**
 * The simon.sd jobs on the databases lastfm_songs, tinySimon100, weibo and digg of
 * src/test/resources/mongo. The mains that write or read files relative to their working folder
 * run as their own process in a temporary folder laid out like the project root (the shipped
 * model files, sourceDetectModels/, and ../Propagation4 next to it); the training jobs run first
 * and the evaluations read what they wrote.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(MongoFixture.class)
class SourceDetectJobsTest {

	/**
	 * Paths relative to wd: the first three are the model files the bary runs of test 3 must
	 * write, the last a model inside the copied sytaVia folder.
	 */
	static final String BARY_TINY = "sourceDetectModels/barymodeltinySimon100cascades_1_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30";
	static final String BARY_LASTFM = "sourceDetectModels/barymodellastfm_songscascades_1_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30";
	static final String WSDM_LASTFM = "sourceDetectModels/wsdmmodellastfm_songscascades_1_allHidTru_allSourcefalse_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30";
	static final String IC_LASTFM = "sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits-1_db-lastfm_songs_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.1_globalExtern-0.0_individualExtern-0.0";

	@TempDir
	static Path tmp;
	/**
	 * wd is tmp/wd, so "../Propagation4" seen from wd lands in tmp/Propagation4, which tests 6 and
	 * 7 fill.
	 */
	static Path wd;

	@BeforeAll
	static void start() throws Exception {
		wd = tmp.resolve("wd");
		Files.createDirectories(wd.resolve("sourceDetectModels"));
		// Both sources resolve against the test JVM's working folder, the project root.
		copy(Path.of("sytaVia"), wd.resolve("sytaVia"));
		copy(Path.of("quickIC-user100degrees2_3_maxIter5_maxDelay1"), wd.resolve("quickIC-user100degrees2_3_maxIter5_maxDelay1"));
	}

	/**
	 * Copies a tree; Files.walk lists a folder before its contents, so each directory exists
	 * before files go into it, and the root maps to "to" itself.
	 */
	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> s = Files.walk(from)) {
			// The paths are collected first, so the stream is fully read before any copy starts;
			// try-with-resources closes it.
			for (Path p : s.collect(Collectors.toList())) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(q);
				else
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Runs main in the working folder wd, in its own process; returns what it printed. */
	static String run(String main, String... args) throws Exception {
		return MongoFixture.run(wd, main, args);
	}

	/**
	 * Reads a file written by a main, relative to wd.
	 */
	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(wd.resolve(file));
	}

	/**
	 * Fixed options first, extra ones appended; test 3 appends nD=5 after nD=30 and expects a
	 * bsc5_dp model, so the later value must take effect.
	 */
	static String bary(String db, String allSources, String... more) throws Exception {
		List<String> a = new ArrayList<String>(List.of("db=" + db, "u=users_1", "c=cascades_1", "allHidden=true", "afterUser=false",
				"allSources=" + allSources, "rMode=false", "dP=true", "nD=30", "nI=20000", "line=0.05", "pR=0.0", "dF=1", "lambda=0"));
		a.addAll(List.of(more));
		return run("simon.sd.BarySourceDetect", a.toArray(new String[0]));
	}

	@Test
	@Order(1)
	void pintoScoresTheSourcesOfItsSevenNodeGraph() {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			// Runs in-process: the main needs no database and writes nothing.
			PintoSourceDetect.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Line separators are normalised so the exact expected text holds on any platform,
		// warnings included.
		assertEquals("WARNING:ignoring var !\n{a=0.0, f=0.5}\nWARNING:ignoring var !\n{a=6.0, f=3.5}\n",
				b.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	@Order(2)
	void aprioriCountsTheCascadesEachUserStarted() throws Exception {
		run("simon.sd.AprioriSourceDetect");
		HashMap<String, Double> counts = new HashMap<String, Double>();
		// Each line is "user<TAB>count".
		for (String l : lines("sourceDetectModels/apriorilastfm_songscascades_1_partial_100_minSize_5unsureSource_1allHiddentrue"))
			counts.put(l.split("\t")[0], Double.parseDouble(l.split("\t")[1]));
		assertEquals(14, counts.size());
		User.reinitUsers();
		HashMap<String, Double> expected = new HashMap<String, Double>();
		// The expected count for a user is the number of cascades whose first initial user is that
		// user, summed with merge; a user in no cascade gets 0.0.
		for (PropagationStruct ps : new PropagationStructLoader("lastfm_songs", "cascades_1_partial_100_minSize_5unsureSource_1", 1, 1, 1, 1, -1)
				.getCascades().values())
			expected.merge(ps.getArrayInit().get(0), 1.0, Double::sum);
		// Only the users in the file are checked, each against the count recomputed from the same
		// database.
		for (String u : counts.keySet())
			assertEquals(expected.getOrDefault(u, 0.0), counts.get(u), u);
	}

	@Test
	@Order(3)
	void baryTrainsThenEvaluatesOnItsTrainingCascades() throws Exception {
		// Outside allHiddenMode the main splits the users, and training draws cascades started by hidden users
		assertTimeoutPreemptively(Duration.ofSeconds(120), () -> bary("tinySimon100", "false", "allHidden=false", "nD=5", "nI=2000"));
		// Each bary run rewrites tmp, so this checks the first run's result before the next
		// overwrites it.
		assertTrue(lines("tmp").get(3).startsWith("bsc5_dp\t"), lines("tmp").toString());
		bary("tinySimon100", "true");
		bary("lastfm_songs", "true");
		bary("lastfm_songs", "false", "wsdmMode=true");
		for (String m : new String[] {BARY_TINY, BARY_LASTFM, WSDM_LASTFM})
			assertTrue(Files.exists(wd.resolve(m)) && Files.exists(wd.resolve(m + ".log")), m);
		// After the four runs tmp holds only the last, wsdmMode run's evaluation, hence
		// WSDM_LASTFM on its first line.
		List<String> res = lines("tmp");
		assertEquals(List.of(WSDM_LASTFM, "lastfm_songs : cascades_1 minSize 1 maxSize -1", "model\tTop 1\tMeanRank"), res.subList(0, 3));
		assertEquals("20.0 cascades", res.get(4));
		String[] r = res.get(3).split("\t");
		assertEquals("bsc30_dp", r[0]);
		// Top 1 is a fraction of cascades, so within [0, 1]; a mean rank is at least 1.
		assertTrue(Double.parseDouble(r[1]) >= 0 && Double.parseDouble(r[1]) <= 1 && Double.parseDouble(r[2]) >= 1, res.get(3));
		// tmp.details has one line per evaluated cascade, matching "20.0 cascades".
		assertEquals(20, lines("tmp.details").size());
		// the saved model: its header, then each user's point and source point (30 values each)
		List<String> model = lines(BARY_TINY);
		assertEquals("dualPoint=true", model.get(0));
		assertEquals(8 + 20, model.size());
		// 61 fields per user line: the user id, then 30 + 30 coordinates.
		assertEquals(61, model.get(8).split("\t").length);
	}

	@Test
	@Order(4)
	void randomProjectionsCompleteTheTestCascades() throws Exception {
		run("simon.sd.RandomProjSourceDetect");
		List<String> res = lines("tempres");
		assertEquals("lastfm_songs cascades_2 0.2 seen of minSize 10", res.get(1));
		String[] r = res.get(2).split("\t");
		assertTrue(r[0].startsWith("simon.sd.RandomProjSourceDetect"));
		for (int i = 1; i <= 3; i++)
			assertTrue(Math.abs(Double.parseDouble(r[i])) <= 1, res.get(2));
	}

	@Test
	@Order(5)
	void cascadeCompletionEvaluatesTheTrainedModels() throws Exception {
		// The model names the main reads differ from the ones the training mains write: copies.
		Files.copy(wd.resolve(WSDM_LASTFM), wd.resolve(WSDM_LASTFM.replace("wsdmmodel", "wsdmbarymodel")));
		// Empty observed and hidden sets; the model is learned here and saved where
		// EvalCascadeCompletion reads it, before that main runs.
		NaiveLinkSourceDetect nl = new NaiveLinkSourceDetect(new HashSet<String>(), new HashSet<String>(), true,
				wd.resolve("sourceDetectModels/nllastfm_songs_cascades_1_partial_10000_minSize_2_1_users_5_orientedtrue_myLearnfalse").toString());
		nl.learn(new PropagationStructLoader("lastfm_songs", "cascades_1_partial_10000_minSize_2_1", 1, 1.0, 1, 1, 300000), "lastfm_songs", "users_5", true);
		nl.save();
		run("simon.sd.EvalCascadeCompletion");
		List<String> res = lines("temprescc2lastfm_songs");
		// Seven lines: headers up to the data description, then three model rows, the last being
		// Apriori.
		assertEquals(7, res.size());
		assertEquals("lastfm_songs cascades_2 0.8 seen of minSize 10", res.get(3));
		assertTrue(res.get(6).startsWith("Apriori\t"));
		for (String l : res.subList(4, 7))
			for (String v : l.substring(l.indexOf('\t') + 1).split("\t"))
				assertTrue(Math.abs(Double.parseDouble(v)) <= 1, l);
	}

	@Test
	@Order(6)
	void evalSourceDetectModelRanksTheHiddenSourceWithTwoBaryModels() throws Exception {
		// Placed under tmp/Propagation4 so the main reaches it as ../Propagation4/... from wd, as
		// the second line of its result shows.
		Path bis = tmp.resolve("Propagation4/temp/sourceDetectModels/barybarymodellastfm_songscascades_1_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30.2000000");
		Files.createDirectories(bis.getParent());
		Files.copy(wd.resolve(BARY_LASTFM), bis);
		run("simon.sd.EvalSourceDetectModel", "lastfm_songs", "cascades_2", BARY_LASTFM);
		List<String> res = lines("tempressd2lastfm_songs");
		assertEquals(List.of(BARY_LASTFM, "../Propagation4/temp/sourceDetectModels/" + bis.getFileName()), res.subList(0, 2));
		assertEquals("model\tTop 1\tTop 3\tTop 5\tTop 10\tTop 20\tTop 100\tTop 200\tMeanRank", res.get(3));
		assertEquals("1.0 cascades", res.get(6));
		String[] r = res.get(4).split("\t");
		assertEquals("bsc30_dp", r[0]);
		// Column 8 is MeanRank and column 4 is Top 10 in the header above; with one cascade, a
		// rank of 3 gives Top 10 = 1.0 and a rank of 12 gives 0.0.
		double rank = Double.parseDouble(r[8]);
		assertTrue(rank >= 1 && rank <= 14);
		assertEquals(rank <= 10 ? 1.0 : 0.0, Double.parseDouble(r[4]));
		assertEquals(1, lines("tempressd2lastfm_songs.details").size());
	}

	@Test
	@Order(7)
	void icCentralitiesFromTheModelNextToTheProject() throws Exception {
		// The main reads its IC model from ../Propagation4/sytaVia, so the copy from start() is
		// duplicated there.
		copy(wd.resolve("sytaVia"), tmp.resolve("Propagation4/sytaVia"));
		run("simon.sd.ICSourceDetect");
		List<String> res = lines("icCentrallast");
		// one line per user with an incoming link in the model
		IC ic = new IC(IC_LASTFM, 0);
		ic.load();
		HashSet<String> targets = new HashSet<String>();
		// A user counts as a target when some link into it has probability at least 1e-6; with
		// links {a:{b:0.5, c:1e-7}} only b qualifies.
		ic.getProbas().values().forEach(h -> h.forEach((v, p) -> {
			if (p >= 0.000001)
				targets.add(v);
		}));
		assertEquals(targets.size(), res.size());
		for (String l : res)
			assertTrue(targets.contains(l.split("\t")[0]) && Double.parseDouble(l.split("\t")[1]) > 0, l);
	}

	@Test
	@Order(8)
	void basicGraphPintoLoadsEveryDetectorOfTinySimon100() throws Exception {
		// BasicGraphPinto reads the tiny bary model under the barybarymodel name.
		Files.copy(wd.resolve(BARY_TINY), wd.resolve(BARY_TINY.replace("barymodel", "barybarymodel")));
		String out = run("simon.sd.BasicGraphPinto");
		assertTrue(out.contains("20 possible sources over 20"), out);
	}

	@Test
	void naiveLinkLearnsAsItsMainThenRanksTheSources(@TempDir Path dir) throws Exception {
		// The main saves to an absolute /local path: the same steps with a temporary file.
		User.reinitUsers();
		PropagationStructLoader ploader = new PropagationStructLoader("lastfm_songs", "cascades_1_partial_20_minSize_2unsureSource_1", 1, 1.0, 1, 1, 300000);
		User.loadUsersFrom("lastfm_songs", "users_5");
		HashSet<String> obs = new HashSet<String>(), hid = new HashSet<String>();
		// Splits users by name length, even into observed, odd into hidden, so the split is the
		// same on each run: "ab" observed, "abc" hidden.
		for (String u : User.users.keySet())
			(u.length() % 2 == 0 ? obs : hid).add(u);
		String file = dir.resolve("nl").toString();
		NaiveLinkSourceDetect nlsd = new NaiveLinkSourceDetect(obs, hid, true, file);
		nlsd.learn(ploader, "lastfm_songs", "users_5", true);
		nlsd.save();
		// Reads the saved file with the plain NaiveLink loader to check probabilities were
		// written.
		NaiveLink nl = new NaiveLink(file);
		nl.load();
		assertFalse(nl.getProbas().isEmpty());
		// A fresh detector loaded from the file, so the evaluation uses what was saved rather than
		// the trained object.
		NaiveLinkSourceDetect loaded = new NaiveLinkSourceDetect(obs, hid, true, file);
		loaded.load();
		ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>(List.of(loaded));
		ArrayList<Measure> m = new ArrayList<Measure>(List.of(new TopKmeasure(3), new MeanRank()));
		String res = dir.resolve("res").toString();
		new EvalSourceDetectModel(mods, obs, m, res, true, "lastfm_songs", "cascades_1_partial_20_minSize_2unsureSource_1", 1, 1000, true, 2).run();
		String[] r = Files.readAllLines(Path.of(res)).get(3).split("\t");
		assertTrue(Double.parseDouble(r[1]) >= 0.5, "top 3 on the training cascades " + r[1]);
	}

	@Test
	void linearLearnsSavesAndLoadsItsNetwork(@TempDir Path dir) throws Exception {
		// The main's 10^7 iterations, here 300, on weibo/cascades_1 as the main loads it.
		User.reinitUsers();
		PropagationStructLoader ploader = new PropagationStructLoader("weibo", "cascades_1", 1L, 1.0, 1, 1, -1);
		String file = dir.resolve("linearModel30_weibo_cascades_1").toString();
		LinearSourceDetect lsd = new LinearSourceDetect(30, file);
		lsd.learn(ploader, 300L);
		lsd.save();
		List<String> model = Files.readAllLines(Path.of(file));
		// Two header lines, 18 user lines, then "/USERS" at index 20.
		assertEquals(List.of("nbUsers=18", "nbDims=30"), model.subList(0, 2));
		assertEquals("/USERS", model.get(20));
		// 21 lines before the values, then two 18 × 30 matrices one value per line: 21 + 540 + 540
		// = 1101.
		assertEquals(21 + 18 * 30 + 30 * 18, model.size());
		LinearSourceDetect back = new LinearSourceDetect(30, file);
		back.load();
		// Both detectors get the same seen users so they score the same candidates.
		back.setAllreadySeen(User.users.keySet());
		PropagationStruct ps = ploader.getCascades().values().iterator().next();
		// Separate structures, so each detector fills its own score map from the same cascade.
		SourceDetectStructure a = new SourceDetectStructure(ps, null), b = new SourceDetectStructure(ps, null);
		lsd.setAllreadySeen(User.users.keySet());
		lsd.detect(a);
		back.detect(b);
		assertEquals(18, b.getSourcesScores().size());
		for (String u : a.getSourcesScores().keySet())
			assertEquals(a.getSourcesScores().get(u), b.getSourcesScores().get(u), 1e-5, u);
		// learning on after the load, with one user more loaded than the model has
		User.getUser("v");
		// Passes as long as learning does not fail with a user the loaded model lacks.
		back.learn(ploader, 10L);
	}

	@Test
	void randomGraphPredictionAgainstTheShippedProjection(@TempDir Path dir) throws Exception {
		// Relative to the test JVM's working folder, not wd.
		String model = "sytaVia/MLPProj_Dims-25_step-1_ratioInits-1.0_nbMaxInits--1_db-digg_cascadesCol-cascades_1_start1_nbC2000/"
				+ "dP-true_tS-false_tR-false_tSC-false_diag-false_wDC-false_wDS-false_wDR-false_sim-5_unbiased-true_regul-1.0_multiSource-true/last";
		User.reinitUsers();
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Only the first call's output is captured; the second is checked through the file it
		// writes.
		System.setOut(new PrintStream(b));
		try {
			EvalRandomGraphPred.main(new String[] {model, "digg", "users_1", "true", "true", dir.resolve("o1").toString(), "1"});
		} finally {
			System.setOut(old);
		}
		// 9 of the 19 couples of the training cascades are links of digg/users_1
		assertTrue(b.toString().startsWith("Liens comptes : 9"), b.toString());
		EvalRandomGraphPred.main(new String[] {model, "digg", "users_1", "true", "false", dir.resolve("o2").toString(), "2"});
		List<String> pr = Files.readAllLines(dir.resolve("o2"));
		// One line per couple of the training cascades, 19 in all.
		assertEquals(19, pr.size());
		String[] last = pr.get(18).split("\t");
		// The last line is the running result after all 19 couples: 9/19 ≈ 0.474 and 9/10 = 0.9.
		assertEquals(9 / 19., Double.parseDouble(last[0]), 1e-9);
		assertEquals(9 / 10., Double.parseDouble(last[1]), 1e-9);
	}

	@Test
	void shippedModelsAreWhatTheLearnersMake() throws Exception {
		// IC as sytaVia.LT's main learns it (-db lastfm_songs -us users_1 -nI 1 -lR 0.1; -db tinySimon100 -mD 1 -iter 5)
		Object[][] ics = {{"lastfm_songs", "1", -1, 100, 0.1, IC_LASTFM}, {"tinySimon100", "-1", 1, 5, 0.0, "quickIC-user100degrees2_3_maxIter5_maxDelay1"}};
		for (Object[] c : ics) {
			// Reseeding before each learn makes the learner's random draws repeat, so its
			// probabilities can equal the shipped file exactly.
			Env.reinitRandom(1);
			IC ic = new IC((Integer) c[2]);
			ic.learn(new MultiSetsPropagationStructLoader((String) c[0], "cascades_1", 1, "1.0", (String) c[1], "1", "-1"), (String) c[0], "users_1",
					(Integer) c[3], 1, 0.1, 0.3, 0, 0, 1, (Double) c[4], 0, 0);
			IC shipped = new IC((String) c[5], 0);
			shipped.load();
			// Map equality compares every probability exactly, with no tolerance.
			assertEquals(ic.getProbas(), shipped.getProbas());
		}
		NaiveLink nl = new NaiveLink("");
		nl.learn(new PropagationStructLoader("tinySimon100", "cascades_1", 1, 1.0, 1, 1, -1), "tinySimon100", "users_2", 1.0, true);
		NaiveLink shipped = new NaiveLink("sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-1_db-tinySimon100_cascadesCol-cascades_1_users-users_2_linkThreshold-1.0_timeOriented-true_start1_nbC-1");
		shipped.load();
		// NaiveLink is learned without reseeding; exact equality with the shipped file is still
		// required.
		assertEquals(nl.getProbas(), shipped.getProbas());
	}
}
