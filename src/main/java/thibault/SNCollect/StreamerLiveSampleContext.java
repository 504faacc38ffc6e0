package thibault.SNCollect;

import core.Post;

import java.io.IOException;
import java.util.HashSet;

import twitter4j.TwitterStream;

/**
 * The sample stream of StreamerLiveSample that also keeps what each run saw: the statuses of its
 * window as posts (registered in Post and User, to give the context of the users seen) and the
 * ids of their authors.
 */
public class StreamerLiveSampleContext extends StreamerLiveSample {

	public HashSet<Post> posts = new HashSet<Post>();
	public HashSet<String> streamedArmNames = new HashSet<String>();

	public StreamerLiveSampleContext(int compte, long timeWindow) throws ClassNotFoundException, IOException {
		super(compte, timeWindow);
	}

	@Override
	public void run() {
		HashSet<Post> window = new HashSet<Post>();
		HashSet<String> names = new HashSet<String>();
		StreamerLiveUsers.listen(compte, timeWindow, s -> {
			candidate(s);
			window.add(StreamerLiveUsers.toPost(s));
			names.add(Long.toString(s.getUser().getId()));
		}, TwitterStream::sample);
		posts = window;
		streamedArmNames = names;
	}
}
