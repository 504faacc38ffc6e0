/*
 * Checks the IC propagation models for delays 1 and -1 against what IC learns from the fdms
 * cascades_1 training set. It then runs EvalPropagationModel on cascades_2 and checks its
 * three-line report. The Mongo fixture supplies the fdms database, and the user and post
 * registries are reset once before the test.
 */
package experiments;

import static org.junit.jupiter.api.Assertions.*;

import core.Env;
import core.Post;
import core.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import standin.MongoFixture;
import sytaVia.IC;
import sytaVia.MultiSetsPropagationStructLoader;

/** The EvalPropagationModel job on database fdms of src/test/resources/mongo. */
@ExtendWith(MongoFixture.class)
class EvalPropagationModelTest {

	@BeforeAll
	static void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
	}

	@Test
	void evaluatesTheShippedICModelsLearnedFromTheTrainingCascades(@TempDir Path tmp) throws Exception {
		// The two model files the main names are what IC learns from fdms/cascades_1 (as sytaVia.LT's main runs it).
		for (int delay : new int[] {1, -1}) {
			// Reseeding before each learn makes both runs repeatable, so the learned probabilities
			// can match the model file exactly.
			Env.reinitRandom(1);
			IC ic = new IC(delay);
			ic.learn(new MultiSetsPropagationStructLoader("fdms", "cascades_1", 1, "1.0", "-1", "1", "-1"), "fdms", "users_1",
					100, 1, 0.1, 0.3, 0, 0, 1, 0.0, 0, 0);
			// Loads the file whose name the learner reports; assertEquals on the probability maps
			// needs an exact match, not a tolerance.
			IC shipped = new IC(ic.getModelFile(), 1L, 0);
			shipped.load();
			assertEquals(ic.getProbas(), shipped.getProbas());
		}
		Path out = tmp.resolve("res/evalIC");
		EvalPropagationModel.main(new String[] {"fdms", "cascades_1", "cascades_2", "users_1", out.toString()});
		List<String> lines = Files.readAllLines(out);
		// A header line, then one line per model, delay 1 first and delay -1 second.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("EvalPropagationModel") && lines.get(0).endsWith("5 cascades"));
		assertTrue(lines.get(1).contains("contaMaxDelay1_") && lines.get(2).contains("contaMaxDelay-1_"));
		for (String l : lines.subList(1, 3)) {
			assertTrue(l.contains("\t5 cascades\t"), l);
			for (String m : new String[] {"NbContaminated", "NbRef", "F1.0", "MAP", "MeanRank", "LogLikelihood", "P@R1.0"})
				assertTrue(l.contains("\t" + m + "="), m);
			// The regex keeps only the text between "\tMAP=" and the next tab, so a measure listed
			// after MAP does not spoil the parse.
			double map = Double.parseDouble(l.replaceAll(".*\tMAP=([^\t]*).*", "$1"));
			assertTrue(map > 0.6 && map <= 1, l);
		}
	}
}
