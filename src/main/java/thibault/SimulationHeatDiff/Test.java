/*
 * Runs 100 single-seed simulations over 10 random users in 2D, each run adding the 9 non-seed
 * users. It then prints each user's mean contamination time and its distance from the seed, so the
 * two can be compared.
 */
package thibault.SimulationHeatDiff;

import java.util.ArrayList;

public class Test {

	public static void main(String[] args) {
		
		int nbUsers = 10;
		int d = 2;
		double tInit = 0;
		int idSeed = 0;
		SimDiffusion s = new SimDiffusion(nbUsers,tInit,idSeed,d,true);
		s.printUsers();

		int nbTest = 100;
		for (int j=0; j<nbTest; j++) {
			// nbUsers - 1 steps add every non-seed user exactly once per run.
			s.simulateSeveralSteps(nbUsers-1);
			s.reinit();
		}
		ArrayList<ArrayList<Double>> nbDiffusionByTime = new ArrayList<ArrayList<Double>>();
		for (Integer i:s.usersBis.keySet()) {
			// The seed's tContSum stays 0 because steps never add the seed, so it prints 0.
			System.out.println(i+"  "+s.usersBis.get(i).tContSum/nbTest);
		}
		System.out.println();
		for (Integer i:s.usersBis.keySet()) {
			System.out.println(i+"  "+s.dUV(s.usersBis.get(idSeed), s.usersBis.get(i)));
		}
	}

}
