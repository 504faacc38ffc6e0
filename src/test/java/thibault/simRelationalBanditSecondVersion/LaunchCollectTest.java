/*
 * Runs the relational bandit collects on small generated data. OFUL must beat random and UCB by
 * more than 100 in final reward, and repeated runs on the same arms must give equal results. It
 * also checks how hidden contexts are filled, that UCB and OFUL play an unplayed arm first, and
 * that the embedded regressor's gradient matches a finite difference of its logistic loss.
 */
package thibault.simRelationalBanditSecondVersion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Env;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchCollectTest {

	private static PolicyRelational withArms(PolicyRelational p, int nbArms) {
		// Adds nbArms arms and returns the same policy, so building a policy and its arms fits in
		// one expression.
		for (int i = 0; i < nbArms; i++)
			p.arms.add(new ArmRelational(i, nbArms, 2));
		return p;
	}

	/** LaunchCollect at small sizes: the same arms run twice, OFUL through CollectHidden with pObs 1. */
	@Test
	void ofulLearnsTheRelationsAndRunsRestart(@TempDir Path dir) throws Exception {
		Env.reinitRandom(5);
		int nbArms = 12, nbTimeStep = 300, freqReq = 10;
		new DataGeneratorRelationalBandit(nbArms).genere(dir.toString(), nbTimeStep);
		String sim = dir + "/sim.txt";
		PolicyRelational random = withArms(new RandomPolicy(), nbArms), ucb = withArms(new UCB(), nbArms),
				oful = withArms(new OFUL(), nbArms);
		ArrayList<Double> resUcb = new Collect(nbArms, nbTimeStep, ucb, 2, freqReq, sim).run();
		assertEquals(nbTimeStep / freqReq, resUcb.size());
		// A second Collect with the same ucb and sim file must give identical results, so one run
		// carries no learned state into the next.
		assertArrayEquals(resUcb.toArray(), new Collect(nbArms, nbTimeStep, ucb, 2, freqReq, sim).run().toArray());
		double r = new Collect(nbArms, nbTimeStep, random, 2, freqReq, sim).run().get(nbTimeStep / freqReq - 1);
		// With pObs 1.0, every arm is observed in this hidden collect.
		ArrayList<Double> resOful = new CollectHidden(nbArms, nbTimeStep, oful, 2, freqReq, sim, true, 1.0).run();
		double o = resOful.get(resOful.size() - 1);
		assertTrue(o > r + 100 && o > resUcb.get(resUcb.size() - 1) + 100, "OFUL " + o + " random " + r + " UCB " + resUcb);
		// OFUL must also reproduce its final reward on a second run over the same arms.
		assertEquals(o, new CollectHidden(nbArms, nbTimeStep, oful, 2, freqReq, sim, true, 1.0).run().get(resOful.size() - 1));
	}

	@Test
	void hiddenContextsShowOnlyObservedArms() {
		PolicyRelational p = withArms(new UCB(), 3);
		String[] previous = "0,-1.0;1,-1.0;2,1.0".split(";");
		new Collect(3, 1, p, 1, 1, null).setContexts(previous);
		// Through Collect, arm 1 sees all three entries: −1 for arm 0, 1 for itself and 1 for arm
		// 2.
		assertArrayEquals(new double[] { -1, 1, 1 }, p.arms.get(1).CurrentContext.toArray());
		p.lastSelected.add(p.arms.get(2));
		new CollectHidden(3, 1, p, 1, 1, null, true, 0.0).setContexts(previous);
		// With pObs 0, arm 0's entry drops to 0. Arm 2, the last selected arm, stays visible only
		// when the flag is true.
		assertArrayEquals(new double[] { 0, 1, 1 }, p.arms.get(1).CurrentContext.toArray());
		new CollectHidden(3, 1, p, 1, 1, null, false, 0.0).setContexts(previous);
		assertArrayEquals(new double[] { 0, 1, 0 }, p.arms.get(1).CurrentContext.toArray());
	}

	@Test
	void ucbAndOfulPlayANeverPlayedArmFirst() {
		for (PolicyRelational p : new PolicyRelational[] { new UCB(), new OFUL() }) {
			withArms(p, 2);
			// Arm 0 gets thirty plays with entry 0 of its context set to 1 and a reward of 1 each
			// time, while arm 1 is never played.
			for (int t = 0; t < 30; t++) {
				p.arms.get(0).CurrentContext.setEntry(0, 1.0);
				p.lastSelected.clear();
				p.lastSelected.add(p.arms.get(0));
				p.arms.get(0).lastReward = 1.0;
				p.updateArmParameters();
			}
			p.updateScore();
			p.select(1);
			assertTrue(p.lastSelected.contains(p.arms.get(1)), p.toString());
		}
	}

	/** The step on an arm's coordinates is the derivative of its logistic loss. */
	@Test
	void embeddedGradientIsTheLossDerivative() {
		ArrayList<TreeMap<Integer, Double>> outs = new ArrayList<>();
		ArrayList<TreeMap<Integer, RealVector>> ins = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Three examples, all at key 0, with outputs 1, −1, 1. Input i has 1 at its own index
			// and at even indices and −1 elsewhere, giving (1,−1,1), (1,1,1) and (1,−1,1).
			outs.add(new TreeMap<>(java.util.Map.of(0, i % 2 == 0 ? 1.0 : -1.0)));
			RealVector v = new ArrayRealVector(3);
			for (int j = 0; j < 3; j++)
				v.setEntry(j, j == i || j % 2 == 0 ? 1 : -1);
			ins.add(new TreeMap<>(java.util.Map.of(0, v)));
		}
		EmbededLogisticRegressor r = new EmbededLogisticRegressor(outs, ins);
		r.rho = 0;
		double h = 1e-6;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				RealVector g = r.computeGradientStoBis(i, j, 0);
				// For each of arm j's two coordinates, the loss is evaluated at c + h and c − h.
				// The coordinate is restored to c before the next check, and the central
				// difference must match the gradient within a 1e-4 relative tolerance.
				for (int k = 0; k < 2; k++) {
					double c = r.coords.get(j).getEntry(k);
					r.coords.get(j).setEntry(k, c + h);
					double plus = Math.log(1 + Math.exp(-outs.get(i).get(0) * r.thetaiTXit(i, 0)));
					r.coords.get(j).setEntry(k, c - h);
					double minus = Math.log(1 + Math.exp(-outs.get(i).get(0) * r.thetaiTXit(i, 0)));
					r.coords.get(j).setEntry(k, c);
					assertEquals((plus - minus) / (2 * h), g.getEntry(k), 1e-4 * (1 + Math.abs(g.getEntry(k))));
				}
			}
	}
}
