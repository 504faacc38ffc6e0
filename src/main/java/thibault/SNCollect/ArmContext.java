package thibault.SNCollect;

import cc.mallet.classify.Classifier;
import cc.mallet.types.Labeling;

import core.Post;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jgibblda.Inferencer;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Arm of the context policies (PolicyContextPartiallyHidden): a user whose common context, of size
 * sizeFeaturesCom, is observed from its posts only now and then. The context of an observation is
 * the mean, over the user's posts, of their text category distribution (observeContext1*, entry k:
 * label k of the classifier) or of their LDA topic mixture (observeContext2/3, entry k: topic k);
 * no post gives a zero context. The individual part (sizeFeaturesInd) and the counters of the hybrid
 * and slack policies start at their prior: identity, zeros, variances 1.
 */
public class ArmContext extends Arm {

	protected int sizeFeaturesCom;

	// context of the last observation, the sum of the observed ones and their number
	public RealVector featuresCom;
	public RealVector sumFeaturesCom;
	public int numberObserved = 0;
	public boolean isContextZero = true;
	// the arm had posts in the last observed stream (observeContext3)
	public boolean isActive = false;
	public List<Double> pastRewards = new ArrayList<Double>();

	// individual part of the hybrid policies
	public RealVector thetaArm;
	public RealVector bArm;
	public RealMatrix AArmInverse;
	public RealMatrix BArm;
	public double Runcertainity = 1;

	// slack policy: plays with (1) and without (2) an observed context
	public RealVector sumFeaturesComOnPlayed;
	public int n1 = 0;
	public int n2 = 0;
	public double S1 = 0;
	public double S2 = 0;
	public double S3;
	public double N1;
	public double N2;
	public double N3;
	public double priorVarianceTheta = 1;
	public double priorVarianceGamma = 1;

	/**
	 * caseContext: the kind of context; every caller gives 0, the common context of the posts.
	 */
	public ArmContext(String name, int sizeFeaturesCom, int sizeFeaturesInd, int caseContext) {
		super(name);
		this.sizeFeaturesCom = sizeFeaturesCom;
		featuresCom = new ArrayRealVector(sizeFeaturesCom);
		sumFeaturesCom = new ArrayRealVector(sizeFeaturesCom);
		sumFeaturesComOnPlayed = new ArrayRealVector(sizeFeaturesCom);
		thetaArm = new ArrayRealVector(sizeFeaturesInd);
		bArm = new ArrayRealVector(sizeFeaturesInd);
		AArmInverse = MatrixUtils.createRealIdentityMatrix(sizeFeaturesInd);
		BArm = MatrixUtils.createRealMatrix(sizeFeaturesInd, sizeFeaturesCom);
		N1 = n1 + n2 + 1.0 / priorVarianceTheta;
		N2 = n2 + 1.0 / priorVarianceGamma;
		N3 = N2 - n2 * n2 / N1;
		S3 = S2 - n2 * (S1 + S2) / N1;
	}

	/**
	 * Observes the context from the posts of this arm among posts (null: none), by text category.
	 */
	public void observeContext1(Collection<Post> posts, Classifier cl, boolean accumulate) {
		observeContext1Live(mine(posts), cl, accumulate);
	}

	/**
	 * Observes the context from posts that are all this arm's (null: none), by text category.
	 */
	public void observeContext1Live(Collection<Post> mine, Classifier cl, boolean accumulate) {
		ArrayList<double[]> dists = new ArrayList<double[]>();
		if (mine != null) {
			for (Post p : mine) {
				Labeling l = cl.classify(TweetTreater.ClearText(p.getTexte())).getLabeling();
				double[] d = new double[l.getLabelAlphabet().size()];
				for (int k = 0; k < d.length; k++) {
					d[k] = l.value(k);
				}
				dists.add(d);
			}
		}
		observe(dists, accumulate);
	}

	/**
	 * Observes the context from the posts of this arm among posts (null: none), by LDA topics.
	 */
	public void observeContext2(Collection<Post> posts, Inferencer inferencer, boolean accumulate) {
		observe(topics(mine(posts), inferencer), accumulate);
	}

	/**
	 * As observeContext2, for an arm that is observed only when active, i.e. when it has posts
	 * among posts; an inactive arm keeps its context and counters.
	 */
	public void observeContext3(Collection<Post> posts, Inferencer inferencer) {
		List<double[]> dists = topics(mine(posts), inferencer);
		isActive = !dists.isEmpty();
		if (isActive) {
			observe(dists, true);
		}
	}

	private static List<double[]> topics(List<Post> mine, Inferencer inferencer) {
		String[] docs = new String[mine.size()];
		for (int i = 0; i < docs.length; i++) {
			docs[i] = TweetTreater.ClearText(mine.get(i).getTexte());
		}
		return (docs.length == 0) ? new ArrayList<double[]>() : List.of(inferencer.inference(docs).theta);
	}

	/**
	 * The context becomes the mean of the distributions (zero if none); accumulate adds it to the
	 * observed ones.
	 */
	private void observe(List<double[]> dists, boolean accumulate) {
		double[] f = new double[sizeFeaturesCom];
		for (double[] d : dists) {
			for (int k = 0; k < Math.min(d.length, sizeFeaturesCom); k++) {
				f[k] += d[k] / dists.size();
			}
		}
		featuresCom = new ArrayRealVector(f);
		isContextZero = featuresCom.getL1Norm() == 0;
		if (accumulate) {
			sumFeaturesCom = sumFeaturesCom.add(featuresCom);
			numberObserved++;
		}
	}
}
