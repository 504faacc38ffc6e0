package thibault.SNCollect;

import static org.junit.jupiter.api.Assertions.*;

import actionsBD.MongoDB;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.MongoServerLauncher;

/** Each configuration family run through the start on the posts fixture (sncollect.posts_1: 8 windows of 60 s). */
class CollectEvalTest {

	static MongoServer server;

	@BeforeAll
	static void start() throws Exception {
		server = MongoServerLauncher.start(0, new File("src/test/resources/mongo"));
		System.setProperty(MongoDB.SERVER_PROPERTY, "127.0.0.1:" + server.getLocalAddress().getPort());
	}

	@AfterAll
	static void stop() {
		server.shutdownNow();
	}

	// last column: the total at the end, when known by hand (the oracle plays the 2 users with the most
	// positive posts after their first window: alice 10, erin 5), else -1
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"SentiPolicyBase sncollect 5 2 60 positive|1|15",
			"SentiTextCatPolicyBase sncollect 1 2 60 positive politic|1|-1",
			"CosineCountPolicyBase sncollect 2 2 60 data/sncollect/rewardsCosine.txt|3|-1",
			"CosineCountPolicyRelational sncollect 0 2 60 data/sncollect/rewardsCosine.txt 0|3|-1",
			"SentiPolicyRelational sncollect 1 2 60 negative 0.5|1|-1",
			"CosineCountPolicyContextPartiallyHidden sncollect 1 2 60 data/sncollect/rewardsCosine.txt 20 1 0.5|3|-1",
			"SentiPolicyContextPartiallyHidden sncollect 7 2 60 positive 20 1 0.3|1|-1" })
	void configurationRunsThroughTheStart(String conf, int nbRewards, double total, @TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		String[] args = (out + " " + conf).split(" ");
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> CollectEval.main(args));
		List<String> lines = Files.readAllLines(out);
		// per reward: the measures at the first record and at the last one (after the 8 windows)
		List<String> first = lines.stream().filter(l -> l.contains("_t=0 :")).collect(Collectors.toList());
		List<String> last = lines.stream().filter(l -> l.contains("_t=8 :")).collect(Collectors.toList());
		assertEquals(nbRewards, first.size());
		assertEquals(nbRewards, last.size());
		for (String line : lines) {
			double sum = Double.parseDouble(line.substring(line.lastIndexOf('=') + 1));
			if (first.contains(line)) {
				assertEquals(0, sum);
			} else if (total >= 0) {
				assertEquals(total, sum);
			} else {
				assertTrue(sum > 0);
			}
		}
	}
}
