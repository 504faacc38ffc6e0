package thibault.simRelationalBanditSecondVersion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Env;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchCollectTest {

	private static PolicyRelational withArms(PolicyRelational p, int nbArms) {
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
		assertArrayEquals(resUcb.toArray(), new Collect(nbArms, nbTimeStep, ucb, 2, freqReq, sim).run().toArray());
		double r = new Collect(nbArms, nbTimeStep, random, 2, freqReq, sim).run().get(nbTimeStep / freqReq - 1);
		ArrayList<Double> resOful = new CollectHidden(nbArms, nbTimeStep, oful, 2, freqReq, sim, true, 1.0).run();
		double o = resOful.get(resOful.size() - 1);
		assertTrue(o > r + 100 && o > resUcb.get(resUcb.size() - 1) + 100, "OFUL " + o + " random " + r + " UCB " + resUcb);
		assertEquals(o, new CollectHidden(nbArms, nbTimeStep, oful, 2, freqReq, sim, true, 1.0).run().get(resOful.size() - 1));
	}

	@Test
	void hiddenContextsShowOnlyObservedArms() {
		PolicyRelational p = withArms(new UCB(), 3);
		String[] previous = "0,-1.0;1,-1.0;2,1.0".split(";");
		new Collect(3, 1, p, 1, 1, null).setContexts(previous);
		assertArrayEquals(new double[] { -1, 1, 1 }, p.arms.get(1).CurrentContext.toArray());
		p.lastSelected.add(p.arms.get(2));
		new CollectHidden(3, 1, p, 1, 1, null, true, 0.0).setContexts(previous);
		assertArrayEquals(new double[] { 0, 1, 1 }, p.arms.get(1).CurrentContext.toArray());
		new CollectHidden(3, 1, p, 1, 1, null, false, 0.0).setContexts(previous);
		assertArrayEquals(new double[] { 0, 1, 0 }, p.arms.get(1).CurrentContext.toArray());
	}

	@Test
	void ucbAndOfulPlayANeverPlayedArmFirst() {
		for (PolicyRelational p : new PolicyRelational[] { new UCB(), new OFUL() }) {
			withArms(p, 2);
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
}
