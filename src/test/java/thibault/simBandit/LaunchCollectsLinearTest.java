/*
 * Simulates a small linear contextual bandit from generated data and compares oracle, random and
 * LinUCB by final cumulative reward. It then checks which UCB-type policies play a never-played
 * arm before an arm with fifty rewarded plays.
 */
package thibault.simBandit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Env;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchCollectsLinearTest {

	/** One simulation of LaunchCollectsLinear at small sizes, through the classes its main joins. */
	@Test
	void oracleAndLinUCBBeatRandomOnGeneratedData(@TempDir Path dir) throws Exception {
		// Seeding Env's random source makes the generated data and all three simulations repeat.
		Env.reinitRandom(3);
		int nbArms = 5, nbTimeStep = 1000, freqReq = 10, d = 3;
		ContextuelBanditDataGeneratorLinearLast b = new ContextuelBanditDataGeneratorLinearLast(nbArms, d);
		b.genere(dir.toString(), nbTimeStep);
		// The generator's beta is unboxed into a double array, and every policy gets it as
		// betaStar.
		double[] beta = b.beta.stream().mapToDouble(Double::doubleValue).toArray();
		List<Policy> policies = Arrays.asList(new OptContextualLinearTrueMeanContext(d), new RandomPolicy(),
				new LinUCBTrueMeanContext(d, 1.0, 2.0, 0.1, true));
		ArrayList<Double> finals = new ArrayList<Double>();
		for (Policy p : policies) {
			p.betaStar = new ArrayRealVector(beta);
			// Each policy runs its own collect over the same sim.txt, with fresh arms whose true
			// mean contexts come from the generator.
			CollectHiddenRandObsBernouilli c = new CollectHiddenRandObsBernouilli(nbArms, nbTimeStep, p, 1, freqReq, dir + "/sim.txt");
			for (int i = 0; i < nbArms; i++) {
				Arm a = new Arm(i, d);
				a.TrueMeanContext = new ArrayRealVector(b.arms.get(i));
				p.arms.add(a);
			}
			ArrayList<Double> res = c.run().get(0);
			// One result is recorded every freqReq steps, so 1000 / 10 = 100 entries; the last
			// entry is the final cumulative reward.
			assertEquals(nbTimeStep / freqReq, res.size());
			finals.add(res.get(res.size() - 1));
		}
		// Regrets are taken against the oracle at index 0. Random must lose more than 50, and
		// LinUCB less than half of random's loss.
		double regretRandom = finals.get(0) - finals.get(1), regretLinUCB = finals.get(0) - finals.get(2);
		assertTrue(regretRandom > 50, "oracle " + finals.get(0) + " random " + finals.get(1));
		assertTrue(regretLinUCB < regretRandom / 2, "LinUCB regret " + regretLinUCB + " random " + regretRandom);
	}

	/** Arm 0 has a long record of high rewards, arm 1 (half its true context) was never played. */
	private static <P extends Policy> P playedOnce(P p) {
		for (int i = 0; i < 2; i++) {
			Arm a = new Arm(i, 2);
			a.TrueMeanContext = new ArrayRealVector(new double[] { i == 0 ? 1 : 0.5, 0 });
			p.arms.add(a);
		}
		p.reinitPolicy();
		p.betaStar = new ArrayRealVector(new double[] { 1, 0 });
		for (int t = 0; t < 50; t++) {
			Arm a0 = p.arms.get(0);
			// Each round adds arm 0's true context to its sum and counts one more observation, so
			// its empirical mean stays (1, 0). Each round also credits a reward of 1 through
			// updateArmParameter.
			a0.sumContexts = a0.sumContexts.add(a0.TrueMeanContext);
			a0.nbObserved++;
			p.lastSelected.clear();
			p.lastSelected.add(a0);
			a0.lastReward = 1.0;
			p.updateArmParameter();
		}
		Arm a1 = p.arms.get(1);
		// Arm 1 is observed once at (0.5, 0), so its empirical mean equals its true context, yet
		// it was never played.
		a1.sumContexts = a1.TrueMeanContext.copy();
		a1.nbObserved = 1;
		p.updateScore();
		p.select(1);
		return p;
	}

	@Test
	void ucbTypePoliciesPlayANeverPlayedArmFirst() {
		// Each listed policy, including LinUCBTrueMeanContext with its flag true, must choose arm
		// 1.
		for (Policy p : Arrays.asList(new CUCBPolicy(), new CUCBVPolicy(), new UCBDelta(),
				new LinUCBEmpiricalMeanContext(2, 1, 1, 0.1), new LinUCBTrueMeanContext(2, 1, 1, 0.1, true)))
			assertTrue(playedOnce(p).lastSelected.contains(p.arms.get(1)), p.toString());
		// without the rule, LinUCB's bound prefers the arm it knows to be good
		Policy p = playedOnce(new LinUCBTrueMeanContext(2, 1, 1, 0.1, false));
		assertTrue(p.lastSelected.contains(p.arms.get(0)));
		// the oracle plays the best true arm whatever was played
		p = playedOnce(new OptContextualLinearTrueMeanContext(2));
		// With betaStar (1, 0), arm 0's true context scores 1 and arm 1's scores 0.5.
		assertFalse(p.lastSelected.contains(p.arms.get(1)));
	}
}
