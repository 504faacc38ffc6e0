package thibault.simRelationalBanditSecondVersion;

import java.util.HashSet;

import statistics.Distributions;

/**
 * Collect where the other arms' values are hidden: at each step each arm's last value is
 * observed with probability pObs, and (with obsSelected) always for the arms just played.
 * Hidden entries of the contexts are 0.
 */
public class CollectHidden extends Collect {
	public boolean obsSelected;
	public double pObs;
	private Distributions d;

	public CollectHidden(int nbArms, int nbTimeStep, PolicyRelational p, int nbToSelect, int freqReq, String simFileName, boolean obsSelected, double pObs) {
		super(nbArms, nbTimeStep, p, nbToSelect, freqReq, simFileName);
		this.obsSelected = obsSelected;
		this.pObs = pObs;
		this.d = new Distributions();
	}

	@Override
	protected void setContexts(String[] previous) {
		super.setContexts(previous);
		HashSet<Integer> observed = new HashSet<Integer>();
		for (int j = 0; j < nbArms; j++)
			if (d.nextBoolean(pObs))
				observed.add(j);
		if (obsSelected)
			for (ArmRelational a : p.lastSelected)
				observed.add(a.Id);
		for (ArmRelational a : p.arms)
			for (int j = 0; j < nbArms; j++)
				if (j != a.Id && !observed.contains(j))
					a.CurrentContext.setEntry(j, 0);
	}

	@Override
	public String toString() {
		return "CollectHidden_pObs=" + pObs;
	}
}
