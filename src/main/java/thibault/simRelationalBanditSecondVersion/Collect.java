package thibault.simRelationalBanditSecondVersion;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.math3.linear.ArrayRealVector;

/**
 * Replays a relational simulation file (one line per step, "j,v" for every arm j, ';'-separated).
 * At step t each arm's context is the line of step t-1 with its own entry set to 1 (no values
 * before the first line); the selected arms get their value of line t as reward.
 */
public class Collect {
	public int nbArms;
	public int nbTimeStep;
	public PolicyRelational p;
	public int nbToSelect;
	public int freqReq;
	public String simFileName;

	public Collect(int nbArms, int nbTimeStep, PolicyRelational p, int nbToSelect, int freqReq, String simFileName) {
		this.nbArms = nbArms;
		this.nbTimeStep = nbTimeStep;
		this.p = p;
		this.nbToSelect = nbToSelect;
		this.freqReq = freqReq;
		this.simFileName = simFileName;
	}

	/**
	 * Sets every arm's CurrentContext from the previous line (null at the first step).
	 */
	protected void setContexts(String[] previous) {
		for (ArmRelational a : p.arms) {
			if (previous == null) {
				a.CurrentContext = new ArrayRealVector(nbArms);
				a.CurrentContext.setEntry(a.Id, 1.0);
			} else {
				a.CurrentContext = Regressor.getContext(previous, a.Id);
			}
		}
	}

	/**
	 * Returns the cumulative reward after every freqReq steps; the last value is the total.
	 */
	public ArrayList<Double> run() throws IOException {
		p.reinitPolicy();
		ArrayList<Double> res = new ArrayList<Double>();
		double sumRewards = 0;
		BufferedReader br = new BufferedReader(new FileReader(simFileName));
		try {
			String[] previous = null;
			for (int t = 0; t < nbTimeStep; t++) {
				String raw = br.readLine();
				if (raw == null)
					throw new EOFException(simFileName);
				String[] line = raw.split(";");
				setContexts(previous);
				p.updateScore();
				p.select(nbToSelect);
				for (ArmRelational a : p.lastSelected) {
					a.lastReward = Regressor.getReward(line, a.Id);
					sumRewards += a.lastReward;
				}
				p.updateArmParameters();
				previous = line;
				if ((t + 1) % freqReq == 0)
					res.add(sumRewards);
			}
		} finally {
			br.close();
		}
		return res;
	}

	@Override
	public String toString() {
		return "Collect";
	}
}
