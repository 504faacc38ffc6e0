package thibault.SNCollect;

import core.Post;

import java.util.Date;
import java.util.HashSet;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Past posts of a user from its timeline (REST), with account compte.
 */
public class GetTimelineUser {

	protected Twitter twitter;

	public GetTimelineUser(int compte) {
		this.twitter = new TwitterFactory(StreamerLiveUsers.account(compte)).getInstance();
	}

	/**
	 * The posts of user name (a user id) created between start and end, among its last 200
	 * statuses; registered in Post and User.
	 */
	public HashSet<Post> getPastPostFromUser(String name, Date start, Date end) throws TwitterException {
		HashSet<Post> posts = new HashSet<Post>();
		for (Status s : twitter.getUserTimeline(Long.parseLong(name), new Paging(1, 200))) {
			if (!s.getCreatedAt().before(start) && !s.getCreatedAt().after(end)) {
				synchronized (StreamerLiveUsers.LOCK) {
					posts.add(StreamerLiveUsers.toPost(s));
				}
			}
		}
		return posts;
	}
}
