/*
 * Scores a post 1.0 when the "sentiment" entry of its getOther() data matches the target label,
 * and 0.0 otherwise. The constructor turns "positive" and "negative" into "1" and "0", and
 * toString maps them back.
 */
package thibault.SNCollect;

import core.Post;

public class ModelSentiClassifier {

	public String classToFind;
	
	public ModelSentiClassifier(String classToFind) {
		this.classToFind = classToFind;
		if (this.classToFind.equals("positive")) {
			this.classToFind = "1";
		}
		else if (this.classToFind.equals("negative")) {
			this.classToFind = "0";
		}
		
	}
	
	public double eval(Post p) {
		double score = 0.0;
		if (p.getOther() != null && p.getOther().get("sentiment").toString().equals(classToFind)) {
			score = 1.0;
		}
		return score;
	}
	
	@Override 
	public String toString() {
		if (classToFind.equals("1")) {
			return "ModelSentiClassif_positive";
		}
		else if (classToFind.equals("0")) {
			return "ModelSentiClassif_negative";
		}
		else {
			// Labels other than "1" and "0" are compared and printed exactly as given.
			return classToFind;
		}
		
	}
}
