/*
 * Sums ModelLive.eval over the posts and squashes the total with tanh, so the reward stays bounded
 * however many posts are given.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

class ValModelLive extends Reward {

	ModelLive model;
	
	public ValModelLive(ModelLive model) {
		this.model = model;
	}
	
	
	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for(Post post : posts){
			score += model.eval(post);
		}
		// tanh maps the sum into (-1, 1): a sum of 2 gives about 0.96, and an empty collection
		// gives tanh(0) = 0.
		return Math.tanh(score);
	}
	
	
	public String toString() {
		return "ValModelLive("+model.toString()+")";
	}

}
