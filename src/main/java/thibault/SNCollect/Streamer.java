package thibault.SNCollect;

import core.Post;

import java.util.HashSet;
import java.util.Set;

/**
 * A source of posts: each call streams the posts of the next t seconds, the followed users
 * being named; null means the stream is over.
 */
public abstract class Streamer {

	public abstract HashSet<Post> streamWhileT(Set<String> names, long t);

	/**
	 * Back to the start of the stream.
	 */
	public abstract void reinitStreamer();
}
