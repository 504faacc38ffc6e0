/*
 * Single-seed version of the same cascade simulation, with users and the cascade held in
 * integer-keyed HashMaps. The cascade is keyed by step number: 0 for the seed, then currentStep
 * for each added user. Each simulateStep draws a source and a time for every user outside the
 * cascade and adds the user with the smallest time. reinit resets the times and the cascade, while
 * tContSum keeps growing across runs.
 */
package thibault.SimulationHeatDiff;

import java.util.HashMap;

import statistics.Distributions;

public class SimDiffusion {

	public int nbUsers;
	public double tInit; //temps de contamination du seed
	public int idSeed;
	public int d;
	public int dBis = 6;
	/**
	 * reinit does not reset currentStep, so after a reinit the new users are stored under keys
	 * that continue from the previous run.
	 */
	public int currentStep = 0;
	public HashMap<Integer, UserBis> cascade =  new HashMap<Integer, UserBis>();
	public HashMap<Integer, UserBis> usersBis =  new HashMap<Integer, UserBis>();
	
	
	//Constructeur
	public SimDiffusion(int nbUsers, double tInit, int idSeed, int d, boolean isRand) {
		
		this.nbUsers = nbUsers;
		this.tInit = tInit;
		this.idSeed = idSeed;
		this.d = d;
		if (isRand) {
			this.generateUsersRand();
		} else {
			this.generateUsersNotRand();
		}
		// idSeed must be a key produced by the generators, that is, in [0, nbUsers).
		this.usersBis.get(idSeed).tCont = tInit;
		this.cascade = new HashMap<Integer, UserBis>();
		this.cascade.put(0, usersBis.get(idSeed));
	}
	
	//Generation des UserBis
	public void generateUsersRand () {
		for (int i=0; i<this.nbUsers; i++) {
			UserBis u = new UserBis(i,d);
			for (int j=0; j<d; j++) {
				u.coord.setEntry(j, Math.random()*10);
			}
			this.usersBis.put(i,u);	
		}
	}
	
	public void generateUsersNotRand () {
		for (int i=0; i<this.nbUsers; i++) {
			UserBis u = new UserBis(i,d);
			for (int j=0; j<d; j++) {
				u.coord.setEntry(j, i*1);
			}
			this.usersBis.put(i,u);	
		}
	}
	
	//Calcule la distance coordonnees d entre deux UserBis
	public double dUV(UserBis u, UserBis v) {
		return u.coord.subtract(v.coord).getNorm();
	}
	
	//Probabilite proba proportionelle a dUV
	public double omegaUV(UserBis u, UserBis v) {
		double sum = 0;
		for (Integer id:this.cascade.keySet()) {
			sum = sum + Math.pow(dUV(v,cascade.get(id)), -dBis + 2);	
		}
		return Math.pow(dUV(u,v), -dBis + 2)/sum;
	}
	
	//Simule une etape
	public void simulateStep() {
		this.currentStep += 1;
		//temps de contamination de tous les users hors cascade si contaminable, +infini si non contaminable
		HashMap<Integer, Double> idTimeCont = new HashMap<Integer, Double>();
		for (Integer i:this.usersBis.keySet()) {
			UserBis v = this.usersBis.get(i);
			if (!this.cascade.values().contains(v)) {
				double[] probas = new double[this.nbUsers];
				for (int j=0; j<this.nbUsers; j++) {
					probas[j] = 0;
				}
				for (Integer j:cascade.keySet()) {
					// probas is indexed by user id, which works because each user's id equals its
					// key in usersBis (0 to nbUsers - 1).
					probas[cascade.get(j).id] = omegaUV(cascade.get(j), v);
				}
				for (int j=0; j<this.nbUsers; j++) {}
				Distributions distrib = new Distributions();
				int index = distrib.nextDiscrete(probas);
				double beta = dUV(v,usersBis.get(index));
				double time = usersBis.get(index).tCont + 1/distrib.nextGamma(dBis/2 - 1,1/beta);
				idTimeCont.put(i, time);
			}
		}
		//recuperation de l userBis de la cascade qui va contaminer
		double tMin = 200000000;
		int idMin = 0;
		for (Integer i:idTimeCont.keySet()) {
			// The comparison is strict, so on a tie the id met first in iteration wins.
			if (idTimeCont.get(i) < tMin) {
				tMin = idTimeCont.get(i);
				idMin = i;
			}
		}
		this.usersBis.get(idMin).tCont = tMin;
		// Adds the new tCont, which equals tMin, to the running total.
		this.usersBis.get(idMin).tContSum += this.usersBis.get(idMin).tCont;
		cascade.put(currentStep, this.usersBis.get(idMin));
	}
	
	//Simule plusieurs etapes
	public void simulateSeveralSteps(int nbSteps) {
		for (int i=0; i<nbSteps; i++) {
			this.simulateStep();
		}
	}
	
	//reinitialise
	public void reinit() {
		for (Integer i:this.usersBis.keySet()) {
			this.usersBis.get(i).tCont = 200000000;
		}
		this.usersBis.get(idSeed).tCont = tInit;
		this.cascade = new HashMap<Integer, UserBis>();
		this.cascade.put(0, this.usersBis.get(idSeed));
	}
	
	public void printCascade() {
		for (Integer i:this.cascade.keySet()) {
			System.out.println(i+"   "+this.cascade.get(i).id+"   "+this.cascade.get(i).tCont);
		}
		System.out.println();
	}
	
	public void printUsers() {
		for (Integer i:this.usersBis.keySet()) {
			this.usersBis.get(i).printUser();
		}
		System.out.println();
	}
}
