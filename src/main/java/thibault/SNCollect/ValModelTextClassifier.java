/*
 * Reward is the plain sum of ModelTextClassifier.eval over the posts, not divided by their count;
 * toString reuses the model's label.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

class ValModelTextClassifier extends Reward {

	ModelTextClassifier model;
	
	public ValModelTextClassifier(ModelTextClassifier model) {
		this.model = model;
	}
	
	
	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for(Post post : posts){
			score += model.eval(post);
		}
		//on divise???? Bof
		return(score);
	}
	
	

	
	public String toString() {
		return model.toString();
	}

}
