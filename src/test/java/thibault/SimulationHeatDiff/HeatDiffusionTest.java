/*
 * Runs two diffusion simulators many times over. After enough steps each run must reach every
 * user, seeds must keep a contamination time of 0, and reinit must shrink the cascade back to its
 * seeds while each user's tContSum keeps adding up over the runs.
 */
package thibault.SimulationHeatDiff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeatDiffusionTest {

	@Test
	void oneSeedCascadeReachesEveryUserAfterTheSeed() {
		SimDiffusion s = new SimDiffusion(10, 0, 0, 2, true);
		for (int run = 0; run < 20; run++) {
			s.simulateSeveralSteps(9);
			assertEquals(10, s.cascade.size());
			for (UserBis u : s.usersBis.values()) {
				assertTrue(u.id == 0 ? u.tCont == 0 : u.tCont > 0);
			}
			s.reinit();
			assertEquals(1, s.cascade.size());
		}
		assertEquals(0, s.usersBis.get(0).tContSum);
	}

	@Test
	void twoSeedsAtTheEndsOfALineReachTheMiddleLast() {
		// Seeds 0 and 29 start at time 0.0. Users 14 and 15 sit farthest from both ends, so over
		// 200 runs their summed times must exceed those of users 1 and 28, each next to a seed.
		DiffProcess s = new DiffProcess(30, 2, new ArrayList<>(List.of(0, 29)), new ArrayList<>(List.of(0.0, 0.0)), false);
		for (int run = 0; run < 200; run++) {
			s.simulateSeveralSteps(28);
			assertEquals(30, s.cascade.size());
			s.reinit();
		}
		double nearSeed = s.listUsers.get(1).tContSum + s.listUsers.get(28).tContSum;
		double middle = s.listUsers.get(14).tContSum + s.listUsers.get(15).tContSum;
		assertTrue(middle > nearSeed);
		assertEquals(0, s.listUsers.get(0).tContSum + s.listUsers.get(29).tContSum);
	}
}
