/*
 * Simulates a contagion cascade over nbUsers points in d-dimensional space, started from several
 * seed users with given contamination times. The constructor places the users, either at random or
 * on the diagonal, and puts the seeds into the cascade. Each simulateStep draws a source in the
 * cascade and a contamination time for every user outside it, then adds the user with the earliest
 * time. reinit restores the seeds-only state but keeps tContSum, so repeated runs accumulate a
 * per-user total.
 */
package thibault.SimulationHeatDiff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import statistics.Distributions;

public class DiffProcess {
	
	public int nbUsers;
	public int d;
	/**
	 * dBis sets the distance exponent 2 - dBis, which is -4 here, and the gamma shape dBis/2 - 1,
	 * which uses integer division and is 2 here.
	 */
	public int dBis = 6;
	public ArrayList<Integer> listSeedsId;
	public ArrayList<Double> listSeedsTcont;
	public ArrayList<UserBis> cascade;
	public ArrayList<UserBis> listUsers;
	public int currentStep;
	
	//Constructeur
	public DiffProcess(int nbUsers, int d, ArrayList<Integer> listSeedsId, ArrayList<Double> listSeedsTcont, boolean rand) {
		
		this.nbUsers = nbUsers;
		this.d = d;
		this.listSeedsId = listSeedsId;
		this.listSeedsTcont = listSeedsTcont;
		this.listUsers = new ArrayList<UserBis>();
		if (rand == true) {
			this.generateUsersRand();
		} else {
			this.generateUsersNotRand();
		}
		this.cascade = new ArrayList<UserBis>();
		for (int i=0; i<listSeedsId.size(); i++) {
			// Seed ids must be valid indexes into listUsers, and listSeedsTcont needs at least as
			// many entries as listSeedsId.
			listUsers.get(listSeedsId.get(i)).tCont = listSeedsTcont.get(i);
			cascade.add(listUsers.get(listSeedsId.get(i)));
		}		
	}
	
	//Generation des UserBis
	public void generateUsersRand () {
		for (int i=0; i<this.nbUsers; i++) {
			UserBis u = new UserBis(i,d);
			for (int j=0; j<d; j++) {
				// Each coordinate is uniform in [0, 10).
				u.coord.setEntry(j, Math.random()*10);
			}
			this.listUsers.add(i,u);	
		}
	}
	
	public void generateUsersNotRand () {
		for (int i=0; i<this.nbUsers; i++) {
			UserBis u = new UserBis(i,d);
			for (int j=0; j<d; j++) {
				// Every coordinate equals i, so the users lie on the diagonal. In 2D, user 3 sits
				// at (3, 3), and neighbours are sqrt(d) apart.
				u.coord.setEntry(j, i*1);
			}
			this.listUsers.add(i,u);	
		}
	}
	
	//Calcule la distance coordonnees d entre deux UserBis
	public double dUV(UserBis u, UserBis v) {
		return u.coord.subtract(v.coord).getNorm();
	}
	
	//Probabilite proba proportionelle a dUV
	public double omegaUV(UserBis u, UserBis v) {
		// Weight of u as the source for v: dUV(u,v) raised to the power 2 - dBis, divided by the
		// same power summed over all cascade members. The weights of the cascade members therefore
		// add up to 1, and closer sources weigh more. With dBis = 6, distances 1 and 2 give 16/17
		// and 1/17.
		double sum = 0;
		for (int i=0; i<this.cascade.size(); i++) {
			sum = sum + Math.pow(dUV(v,this.cascade.get(i)), -dBis + 2);	
		}
		return Math.pow(dUV(u,v), -dBis + 2)/sum;
	}
	
	//Simule une etape
	public void simulateStep() {
		//temps de contamination de tous les users hors cascade si contaminable, +infini si non contaminable
		HashMap<Double, UserBis> idTimeCont = new HashMap<Double, UserBis>();
		for (int i=0; i<this.nbUsers; i++) {
			UserBis v = this.listUsers.get(i);
			if (!this.cascade.contains(v)) {
				// Non-cascade users get weight 0, so the only nonzero weights passed to
				// nextDiscrete are the omega values of cascade members.
				double[] probas = new double[this.nbUsers];
				for (int j=0; j<this.nbUsers; j++) {
					if (!this.cascade.contains(this.listUsers.get(j)))	{
						probas[j] = 0;
					} else {
						probas[j] = omegaUV(this.listUsers.get(j), v);			
					}
				}
				Distributions distrib = new Distributions();
				int index = distrib.nextDiscrete(probas);
				double beta = dUV(v,this.listUsers.get(index));
				// The candidate time is the source's own contamination time plus the reciprocal of
				// a gamma draw, whose second parameter is 1 over the distance to that source.
				double time = this.listUsers.get(index).tCont + 1/distrib.nextGamma(dBis/2 - 1,1/beta);
				// The map is keyed by time, so if two users draw exactly the same time, the later
				// put replaces the earlier user.
				idTimeCont.put(time, v);
			}
		}
		//recuperation de l userBis de la cascade qui va contaminer
		double tMin = Collections.min(idTimeCont.keySet());
		UserBis userCont = idTimeCont.get(tMin);
		userCont.tCont = tMin;
		// tContSum keeps adding across runs; callers divide it by the run count to get a mean.
		userCont.tContSum = userCont.tContSum + tMin;
		cascade.add(userCont);
	}
	
	//Simule plusieurs etapes
	public void simulateSeveralSteps(int nbSteps) {
		for (int i=0; i<nbSteps; i++) {
			this.simulateStep();
		}
	}
	
	//reinitialise
	public void reinit() {
		for (int i=0; i<this.listUsers.size(); i++) {
			// Non-seed users get back the default value that the UserBis constructor sets;
			// tContSum is left untouched.
			this.listUsers.get(i).tCont = 200000000;
		}
		this.cascade = new ArrayList<UserBis>();
		for (int i=0; i<listSeedsId.size(); i++) {
			listUsers.get(listSeedsId.get(i)).tCont = listSeedsTcont.get(i);
			cascade.add(listUsers.get(listSeedsId.get(i)));
		}				
	}
	
	public void printUsers() {
		for (int i=0; i<this.listUsers.size(); i++) {
			this.listUsers.get(i).printUser();
		}
		System.out.println();
	}
	
	public void printCascade() {
		for (int i=0; i<this.cascade.size(); i++) {
			System.out.println(this.cascade.get(i).id+"   "+this.cascade.get(i).tCont);
		}
		System.out.println();
	}

}
