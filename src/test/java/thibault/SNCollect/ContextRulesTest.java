package thibault.SNCollect;

import static org.junit.jupiter.api.Assertions.*;

import cc.mallet.classify.Classifier;

import core.Post;

import java.util.List;
import java.util.Set;

import jgibblda.Inferencer;
import jgibblda.LDACmdOption;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.bson.Document;
import org.junit.jupiter.api.Test;

/** The contexts the arms observe from posts, and how the context policies use them. */
class ContextRulesTest {

	static Post post(int id, String owner, String text) {
		return Post.fromDocument(new Document("id", id).append("owner", owner).append("timestamp", 0L).append("text", text));
	}

	static int argmax(RealVector v) {
		return v.getMaxIndex();
	}

	@Test
	void contextIsTheMeanOverTheArmsOwnPosts() throws Exception {
		LDACmdOption o = new LDACmdOption();
		o.dir = GlobVar.LDADirUS;
		o.modelName = GlobVar.LDANameUS;
		o.niters = 20;
		Inferencer inferencer = new Inferencer();
		inferencer.init(o);
		List<Post> posts = List.of(post(1, "alice", "Football: GOAL, what a match!"), post(2, "alice", "stadium goal football"),
				post(3, "bob", "guitar concert album song"));
		ArmContext alice = new ArmContext("alice", 20, 1, 0);
		ArmContext carol = new ArmContext("carol", 20, 1, 0);
		alice.observeContext2(posts, inferencer, true);
		carol.observeContext2(posts, inferencer, true);
		// topic 1 of the shipped model is sport; a mean of topic mixtures sums to 1
		assertEquals(1, argmax(alice.featuresCom));
		assertEquals(1, alice.featuresCom.getL1Norm(), 1e-9);
		assertEquals(alice.featuresCom, alice.sumFeaturesCom);
		assertFalse(alice.isContextZero);
		// no post: observed, with a zero context
		assertEquals(0, carol.featuresCom.getL1Norm());
		assertTrue(carol.isContextZero);
		assertEquals(1, carol.numberObserved);
		// observeContext3 observes only the active arms
		carol.observeContext3(posts, inferencer);
		alice.observeContext3(posts, inferencer);
		assertFalse(carol.isActive);
		assertEquals(1, carol.numberObserved);
		assertTrue(alice.isActive);
		assertEquals(2, alice.numberObserved);
		// by text category: entry k is the classifier's label k, the entries past its labels stay 0
		Classifier cl = new MalletLoader().loadClassifier(GlobVar.textClassifierLoc);
		ArmContext dave = new ArmContext("dave", 20, 1, 0);
		dave.observeContext1Live(List.of(post(4, "dave", "The senate votes on the election")), cl, false);
		assertEquals(cl.getLabelAlphabet().lookupIndex("politic"), argmax(dave.featuresCom));
		assertEquals(1, dave.featuresCom.getSubVector(0, cl.getLabelAlphabet().size()).getL1Norm(), 1e-9);
		assertEquals(0, dave.numberObserved);
	}

	static RealVector e(int k) {
		RealVector v = new ArrayRealVector(2);
		v.setEntry(k, 1);
		return v;
	}

	@Test
	void linUCBScoresObservedArmsOnTheirContextAndHiddenOnesOnTheirMean() {
		LinUCBHidden p = new LinUCBHidden(2, 1, 1.0, 0.9);
		ArmContext a = new ArmContext("a", 2, 1, 0), b = new ArmContext("b", 2, 1, 0), c = new ArmContext("c", 2, 1, 0);
		p.arms.addAll(List.of(a, b));
		// topic 0 pays, topic 1 does not
		a.featuresCom = e(0);
		b.featuresCom = e(1);
		p.observedArms.addAll(List.of(a, b));
		p.lastSelected.addAll(List.of(a, b));
		for (int i = 0; i < 30; i++) {
			a.lastReward = 1;
			b.lastReward = 0;
			p.updateParameters();
		}
		assertEquals(1, p.beta.getEntry(0), 0.05);
		assertEquals(0, p.beta.getEntry(1), 0.05);
		// b now speaks of topic 0 and is observed; a is hidden and was never observed: zero context
		b.featuresCom = e(0);
		p.observedArms = new java.util.HashSet<ArmContext>(Set.of(b));
		p.updateScores();
		p.select(1);
		assertEquals(Set.of(b), p.lastSelected);
		// a hidden arm observed on topic 1 twice and on topic 0 once is scored on its mean
		a.sumFeaturesCom = e(0).add(e(1).mapMultiply(2));
		a.numberObserved = 3;
		p.updateScores();
		assertEquals(1.0 / 3, a.score - p.exploFactor * Math.sqrt(a.sumFeaturesCom.mapDivide(3).dotProduct(p.invA0.operate(a.sumFeaturesCom.mapDivide(3)))), 0.05);
		// an unplayed arm comes first
		p.arms.add(c);
		p.updateScores();
		p.select(1);
		assertEquals(Set.of(c), p.lastSelected);
	}

	@Test
	void hybridLearnsEachArmsOwnPartBesideTheSharedOne() {
		LinUCBHiddenHybrid p = new LinUCBHiddenHybrid(2, 1, 1.0, 0.9);
		ArmContext a = new ArmContext("a", 2, 1, 0), b = new ArmContext("b", 2, 1, 0);
		p.arms.addAll(List.of(a, b));
		p.lastSelected.addAll(List.of(a, b));
		p.observedArms.addAll(List.of(a, b));
		// same context, a pays 1 and b 0: the difference is theirs, not the context's
		a.featuresCom = e(0);
		b.featuresCom = e(0);
		for (int i = 0; i < 50; i++) {
			a.lastReward = 1;
			b.lastReward = 0;
			p.updateParameters();
		}
		assertEquals(1, p.beta.dotProduct(e(0)) + a.thetaArm.getEntry(0), 0.05);
		assertEquals(0, p.beta.dotProduct(e(0)) + b.thetaArm.getEntry(0), 0.05);
		p.updateScores();
		assertTrue(a.score > b.score);
	}

	@Test
	void empiricalMeansCountEachRewardOnce() {
		LinUCBHiddenHybridOnEmpiricalMeans p = new LinUCBHiddenHybridOnEmpiricalMeans(2, 1, 1.0, 0.9);
		ArmContext a = new ArmContext("a", 2, 1, 0);
		p.arms.add(a);
		p.lastSelected.add(a);
		a.sumFeaturesCom = e(0);
		a.numberObserved = 1;
		for (int i = 0; i < 20; i++) {
			a.lastReward = i < 10 ? 1 : 0;
			p.updateParameters();
		}
		// ridge regression of 10 rewards of 1 in 20 plays, regParam 1
		assertEquals(10.0 / 21, p.beta.getEntry(0), 1e-9);
	}
}
