/*
 * Reward is the mean of ModelSentiment.eval over the posts. For example, evals of 1, 0 and 0.5
 * over three posts give 0.5.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

/**
 * C'est la MOYENNE
 *
 */
class ValModelSentiment extends Reward {

	ModelSentiment model;
	
	public ValModelSentiment(ModelSentiment model) {
		this.model = model;
	}
	
	
	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for(Post post : posts){
			score += model.eval(post);
		}
		// The guard avoids dividing by zero, so an empty collection returns 0.
		if(posts.size()!=0){
			score = score/posts.size();
		}
		return score;
	}
	
	
	public String toString() {
		return model.toString();
	}

}
