package simon.tools;

import core.Post;

import java.util.Comparator;

/**
 * Orders posts by timestamp, ascending when k is 1; k = -1 puts newest posts first.
 */
class postComp implements Comparator<Post> {

	int k = 1;
	
	public postComp(){
		this.k = 1;
	}
	public postComp(int k){
		this.k = k;
	}
	@Override
	public int compare(Post p1, Post p2) {
		return k*(Long.compare(p1.getTimeStamp(), p2.getTimeStamp()));
	}

	
	
}
