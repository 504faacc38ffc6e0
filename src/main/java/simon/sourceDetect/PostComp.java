/*
 * Orders posts by ascending timestamp, comparing the long values directly.
 */
package simon.sourceDetect;

import core.Post;

import java.util.Comparator;

public class PostComp implements Comparator<Post>{

	@Override
	public int compare(Post o1, Post o2) {
		return Long.compare(o1.getTimeStamp(), o2.getTimeStamp());
	}


}
