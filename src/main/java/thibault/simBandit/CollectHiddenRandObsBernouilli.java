package thibault.simBandit;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/**
 * Replays a simulation file (one line per step: "t:j(c1,...,cd)=v;..." for every arm j).
 * Contexts are hidden: at each step, each arm's context of that line is observed with
 * probability probObservation (a Bernoulli draw). The policy then scores and selects
 * nbToSelect arms, whose rewards v of that line it receives.
 */
public class CollectHiddenRandObsBernouilli {
	public int nbArms;
	public int nbTimeStep;
	public Policy p;
	public int nbToSelect;
	public int freqReq;
	public String simFileName;
	public double probObservation;

	public CollectHiddenRandObsBernouilli(int nbArms, int nbTimeStep, Policy p, int nbToSelect, int freqReq, String simFileName) {
		this.nbArms = nbArms;
		this.nbTimeStep = nbTimeStep;
		this.p = p;
		this.nbToSelect = nbToSelect;
		this.freqReq = freqReq;
		this.simFileName = simFileName;
		this.probObservation = 0.5;
	}

	/**
	 * Returns one list: the cumulative reward after each step t with t % freqReq == 0.
	 * The policy's arms are read here, so they may be added after construction.
	 */
	public ArrayList<ArrayList<Double>> run() throws IOException {
		p.reinitPolicy();
		Distributions dist = new Distributions();
		ArrayList<Double> cumRewards = new ArrayList<Double>();
		double sumRewards = 0;
		RealVector[] contexts = new RealVector[nbArms];
		double[] rewards = new double[nbArms];
		BufferedReader br = new BufferedReader(new FileReader(simFileName));
		try {
		for (int t = 0; t < nbTimeStep; t++) {
			String line = br.readLine();
			if (line == null)
				throw new EOFException(simFileName);
			for (String s : line.substring(line.indexOf(':') + 1).split(";")) {
				int j = Integer.parseInt(s.substring(0, s.indexOf('(')));
				String[] c = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
				contexts[j] = new ArrayRealVector(c.length);
				for (int l = 0; l < c.length; l++)
					contexts[j].setEntry(l, Double.parseDouble(c[l]));
				rewards[j] = Double.parseDouble(s.substring(s.indexOf(")=") + 2));
			}
			p.observedArms = new HashSet<Arm>();
			for (Arm a : p.arms) {
				if (dist.nextBoolean(probObservation)) {
					a.sumContexts = a.sumContexts.add(contexts[a.Id]);
					a.nbObserved++;
					p.observedArms.add(a);
				}
			}
			p.nbObserved = p.observedArms.size();
			p.updateScore();
			p.select(nbToSelect);
			for (Arm a : p.lastSelected) {
				a.lastReward = rewards[a.Id];
				sumRewards += a.lastReward;
			}
			p.updateArmParameter();
			if (t % freqReq == 0)
				cumRewards.add(sumRewards);
		}
		} finally {
			br.close();
		}
		ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>();
		result.add(cumRewards);
		return result;
	}
}
