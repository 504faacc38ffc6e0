/*
 * Reward equal to the sum of the wrapped ModelCount's eval over every post; an empty collection
 * gives 0.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

class ValModelCount extends Reward {

	ModelCount model;
	public ValModelCount(ModelCount model) {
		this.model = model;
	}
	
	
	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for(Post post : posts){
			score += model.eval(post);
		}
		return score;
	}
	
	
	public String toString() {
		return "ValCount("+model.toString()+")";
	}

}
