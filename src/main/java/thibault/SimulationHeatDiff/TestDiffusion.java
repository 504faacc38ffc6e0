/*
 * Runs 1000 simulations on 30 diagonal users, with users 0 and 29 seeded at time 0, each run
 * adding the other 28. It then prints each user's mean contamination time in id order.
 */
package thibault.SimulationHeatDiff;

import java.util.ArrayList;

public class TestDiffusion {

	public static void main(String[] args) {
		
		int nbUsers = 30;
		int d = 2;
		ArrayList<Integer> listSeedsId = new ArrayList<Integer>();
		ArrayList<Double> listSeedsTcont = new ArrayList<Double>();
		listSeedsId.add(0);
		listSeedsId.add(29);
		listSeedsTcont.add(0.0);
		listSeedsTcont.add(0.0);
		DiffProcess s = new DiffProcess(nbUsers, d, listSeedsId, listSeedsTcont, false);
		s.printUsers();

		int nbTest = 1000;
		for (int j=0; j<nbTest; j++) {
			// The step count equals the number of non-seed users, so each run fills the cascade
			// without drawing from an empty set.
			s.simulateSeveralSteps(nbUsers-listSeedsId.size());
			s.reinit();
		}
		ArrayList<ArrayList<Double>> nbDiffusionByTime = new ArrayList<ArrayList<Double>>();
		for (int i=0; i<s.listUsers.size(); i++) {
			System.out.println(s.listUsers.get(i).tContSum/nbTest);
		}
		
	}

}
