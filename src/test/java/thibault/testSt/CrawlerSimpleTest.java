package thibault.testSt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import twitter4j.JSONObject;
import twitterstandin.TwitterStandIn;

class CrawlerSimpleTest {

	/**
	 * The main, run as its own program against the Twitter stand-in on a free port, prints the
	 * replayed statuses in order for its ten seconds, then "husss", and ends.
	 */
	@Test
	void printsTheReplayedStatusesAndEnds(@TempDir Path dir) throws Exception {
		TwitterStandIn standIn = new TwitterStandIn(0, TwitterStandIn.DEFAULT_REPLAY, TwitterStandIn.DEFAULT_PACE);
		try {
			String base = "http://127.0.0.1:" + standIn.getPort() + "/1.1/";
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "-Dtwitter4j.streamBaseURL=" + base,
					"-Dtwitter4j.restBaseURL=" + base, CrawlerSimple.class.getName())
					.redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile()).start();
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			List<String> out = Files.readAllLines(dir.resolve("out"));
			List<String> replay = Files.readAllLines(new File(TwitterStandIn.DEFAULT_REPLAY).toPath());
			// A status on its way when the stream is cleaned up may still print after "husss".
			assertTrue(out.remove("husss"));
			assertTrue(out.size() > 10 && out.size() <= replay.size(), "" + out.size());
			for (int i = 0; i < out.size(); i++)
				assertEquals(new JSONObject(replay.get(i)).getString("text"), out.get(i));
			assertFalse(Files.readString(dir.resolve("err")).contains("Exception"));
		} finally {
			standIn.stop();
		}
	}
}
