package thibault.SNCollect;

import core.Post;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bson.Document;

import twitter4j.FilterQuery;
import twitter4j.Status;
import twitter4j.StatusAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * The focused stream: each call follows the named users (Twitter user ids) on the filter stream
 * for t seconds with account compte, and returns their statuses as posts, registered in Post and
 * User (the owner is named by its user id). The stream is over when the service closes it (the
 * stand-in does at the end of its replay): the window then ends, and null is returned if none of
 * the users posted in it.
 */
public class StreamerLiveUsers extends Streamer {

	// held while a post is made from a status: the streams run on their own threads
	static final Object LOCK = new Object();

	protected int compte;

	public StreamerLiveUsers(int compte) {
		this.compte = compte;
	}

	@Override
	public HashSet<Post> streamWhileT(Set<String> names, long t) {
		HashSet<Post> posts = new HashSet<Post>();
		long[] ids = names.stream().filter(n -> n.matches("\\d+")).mapToLong(Long::parseLong).toArray();
		boolean over = listen(compte, t, s -> posts.add(toPost(s)), stream -> stream.filter(new FilterQuery().follow(ids)));
		return (over && posts.isEmpty()) ? null : posts;
	}

	/**
	 * Nothing to do: a live stream has no start to go back to.
	 */
	@Override
	public void reinitStreamer() {
	}

	/**
	 * twitter4j's settings (twitter4j.properties, -Dtwitter4j.*) with the credentials of account
	 * compte, set under the prefix compte<N>. (oauth.consumerKey...).
	 */
	static Configuration account(int compte) {
		return ConfigurationContext.getInstance("compte" + compte);
	}

	/**
	 * The post of a status, registered in Post and User; to be called holding LOCK.
	 */
	static Post toPost(Status s) {
		return Post.fromDocument(new Document("id", Long.hashCode(s.getId())).append("owner", Long.toString(s.getUser().getId()))
				.append("timestamp", s.getCreatedAt().getTime()).append("text", s.getText()));
	}

	/**
	 * Opens a stream of account compte (start chooses which) and hands each status to onStatus,
	 * holding LOCK, for t seconds or until the service closes the stream, which is then shut down.
	 * With t < 0 the stream stays open and this returns at once. Returns whether the service
	 * closed the stream.
	 */
	static boolean listen(int compte, long t, Consumer<Status> onStatus, Consumer<TwitterStream> start) {
		TwitterStream stream = new TwitterStreamFactory(account(compte)).getInstance();
		CountDownLatch closed = new CountDownLatch(1);
		boolean[] open = { true };
		stream.addListener(new StatusAdapter() {
			@Override
			public void onStatus(Status status) {
				synchronized (LOCK) {
					if (open[0]) {
						onStatus.accept(status);
					}
				}
			}

			@Override
			public void onException(Exception ex) {
				if (ex instanceof TwitterException && ex.getMessage().startsWith("Stream closed")) {
					closed.countDown();
				}
			}
		});
		start.accept(stream);
		if (t < 0) {
			return false;
		}
		boolean over = false;
		try {
			over = closed.await(t, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (LOCK) {
			open[0] = false;
		}
		stream.shutdown();
		return over;
	}
}
