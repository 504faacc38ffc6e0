package thibault.SNCollect;

import actionsBD.MongoDB;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import core.Post;

import java.util.HashSet;
import java.util.Set;

import org.bson.Document;

/**
 * Replays a posts collection of the database (README, "Database layout") window by window:
 * each call returns every post whose timestamp (ms) is in the next t seconds, the first window
 * starting at the first post, and registers them in Post and User. All the posts of the window
 * are returned, whoever follows them: the collects find their new arms among the owners and
 * reward each arm with its own posts. Null once past the last post.
 */
public class StreamerDataBase extends Streamer {

	protected String db;
	protected String collection;
	// start of the next window (ms), Long.MIN_VALUE before the first one
	protected long cur = Long.MIN_VALUE;

	public StreamerDataBase(String db, String collection) {
		this.db = db;
		this.collection = collection;
	}

	@Override
	public HashSet<Post> streamWhileT(Set<String> names, long t) {
		MongoCollection<Document> col = MongoDB.mongoDB.getCollection(db, collection);
		Document next = col.find(Filters.gte("timestamp", cur)).sort(Sorts.ascending("timestamp")).first();
		if (next == null) {
			return null;
		}
		if (cur == Long.MIN_VALUE) {
			cur = ((Number) next.get("timestamp")).longValue();
		}
		HashSet<Post> posts = new HashSet<Post>();
		for (Document d : col.find(Filters.and(Filters.gte("timestamp", cur), Filters.lt("timestamp", cur + t * 1000)))) {
			posts.add(Post.fromDocument(d));
		}
		cur += t * 1000;
		return posts;
	}

	@Override
	public void reinitStreamer() {
		cur = Long.MIN_VALUE;
	}
}
