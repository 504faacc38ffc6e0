/*
 * Scores a post 1.0 when the "category" entry of getOther() equals the class string exactly, and
 * 0.0 otherwise, including when getOther() is null.
 */
package thibault.SNCollect;

import core.Post;

public class ModelTextClassifier {

    public String classToFind;

    public ModelTextClassifier(String classToFind) {
        this.classToFind = classToFind;
    }

    public double eval(Post p) {
        double score = 0.0;
        if (p.getOther() != null && p.getOther().get("category").toString().equals(classToFind)) {
            score = 1.0;
        }
        return score;
    }

    @Override
    public String toString() {
        return "ModelTextClassif_" + classToFind;
    }
}
