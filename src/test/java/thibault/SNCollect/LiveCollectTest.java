package thibault.SNCollect;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import twitterstandin.TwitterStandIn;

/**
 * The live collects, through the start, against the Twitter stand-in on a free port
 * (40 statuses, one every 100 ms) with windows of 1 s.
 */
class LiveCollectTest {

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"LiveTextCatInfluencePolicyBase 1 7 1 2|savedStreamedCollectBaseLiveUsers_CUCBV_7_1.txt",
			"LiveTextCatInfluencePolicyContextPartiallyHidden 0 7 1 1 20 1|savedStreamedBisCollectContextPartiallyHiddenLiveUsersLast_7_1.txt" })
	void collectsUntilTheReplayEnds(String conf, String saved, @TempDir Path dir) throws Exception {
		Path[] written = { Paths.get("src/thibault", saved), Paths.get("tempLiveCUCBV5000") };
		byte[][] kept = new byte[2][];
		for (int i = 0; i < 2; i++) {
			kept[i] = Files.exists(written[i]) ? Files.readAllBytes(written[i]) : null;
		}
		TwitterStandIn standIn = new TwitterStandIn(0, TwitterStandIn.DEFAULT_REPLAY, 100);
		String base = "http://127.0.0.1:" + standIn.getPort() + "/1.1/";
		System.setProperty("twitter4j.streamBaseURL", base);
		System.setProperty("twitter4j.restBaseURL", base);
		try {
			Path out = dir.resolve("out.txt");
			String[] args = (out + " " + conf).split(" ");
			// the run ends by itself when the stand-in closes the streams at the end of the replay
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> CollectEval.main(args));
			List<String> lines = Files.readAllLines(out);
			String last = lines.get(lines.size() - 1);
			long lastT = Long.parseLong(last.substring(last.indexOf("_t=") + 3, last.indexOf(" :")));
			double total = Double.parseDouble(last.substring(last.lastIndexOf('=') + 1));
			assertTrue(lastT >= 3, last);
			assertTrue(lines.get(0).endsWith("_t=0 : sumRewards_from=0=0.0"), lines.get(0));
			assertTrue(total > 0, last);
			// the state saved at the last round: its number, then the arms: the English users the
			// classifier finds in the sample, all played, whose rewards sum to the last measure
			List<String> state = Files.readAllLines(written[0]);
			assertEquals(lastT - 1, Long.parseLong(state.get(0)));
			double sum = 0;
			for (String row : state.subList(2, state.size())) {
				String[] f = row.split("\t");
				assertTrue(Set.of("20001", "20002", "20003").contains(f[0]), row);
				assertTrue(Integer.parseInt(f[1]) > 0, row);
				sum += Double.parseDouble(f[2]);
			}
			assertEquals(total, sum);
		} finally {
			System.clearProperty("twitter4j.streamBaseURL");
			System.clearProperty("twitter4j.restBaseURL");
			standIn.stop();
			for (int i = 0; i < 2; i++) {
				if (kept[i] == null) {
					Files.deleteIfExists(written[i]);
				} else {
					Files.write(written[i], kept[i]);
				}
			}
		}
	}
}
