package twitterstandin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import twitter4j.FilterQuery;
import twitter4j.JSONObject;
import twitter4j.Status;
import twitter4j.StatusAdapter;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.ConfigurationBuilder;

class TwitterStandInTest {

	/** twitter4j's filter stream on two user ids gets all of their statuses, in order, and nobody else's. */
	@Test
	void filterStreamDeliversOnlyFollowedUsers() throws Exception {
		List<Long> expected = new ArrayList<Long>();
		for (String line : Files.readAllLines(Paths.get(TwitterStandIn.DEFAULT_REPLAY))) {
			JSONObject s = new JSONObject(line);
			long user = s.getJSONObject("user").getLong("id");
			if (user == 20002 || user == 20005)
				expected.add(s.getLong("id"));
		}
		TwitterStandIn standIn = new TwitterStandIn(0, TwitterStandIn.DEFAULT_REPLAY, 20);
		System.setProperty("twitter4j.streamBaseURL", "http://127.0.0.1:" + standIn.getPort() + "/1.1/");
		List<Long> got = Collections.synchronizedList(new ArrayList<Long>());
		CountDownLatch over = new CountDownLatch(1);
		TwitterStream stream = new TwitterStreamFactory(new ConfigurationBuilder().setOAuthConsumerKey("k")
				.setOAuthConsumerSecret("s").setOAuthAccessToken("t").setOAuthAccessTokenSecret("ts").build()).getInstance();
		try {
			stream.addListener(new StatusAdapter() {
				public void onStatus(Status status) {
					got.add(status.getId());
				}

				// The stand-in closes the stream at the end of the replay.
				public void onException(Exception ex) {
					over.countDown();
				}
			});
			stream.filter(new FilterQuery().follow(20002L, 20005L));
			assertTrue(over.await(10, TimeUnit.SECONDS));
			assertEquals(expected, got);
			assertTrue(expected.size() > 5);
		} finally {
			stream.shutdown();
			System.clearProperty("twitter4j.streamBaseURL");
			standIn.stop();
		}
	}
}
