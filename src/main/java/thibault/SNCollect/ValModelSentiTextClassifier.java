/*
 * Scores each post by the product of a sentiment-classifier eval and a text-classifier eval, then
 * sums the products. A post whose text eval is 0 adds nothing, whatever its sentiment. The label
 * joins both models' names with an underscore.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

class ValModelSentiTextClassifier extends Reward {

	ModelSentiClassifier model1;
	ModelTextClassifier model2;
	
	public ValModelSentiTextClassifier(ModelSentiClassifier model1, ModelTextClassifier model2) {
		this.model1 = model1;
		this.model2 = model2;
	}
	
	
	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for(Post post : posts){
			score += model1.eval(post)*model2.eval(post);
		}
		return score;
	}
	
	
	public String toString() {
		return model1.toString()+"_"+model2.toString();
	}

}
