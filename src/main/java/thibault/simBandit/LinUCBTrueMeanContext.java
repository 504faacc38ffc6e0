package thibault.simBandit;

import org.apache.commons.math3.linear.RealVector;

/**
 * The same LinUCB (OFUL) on each arm's true mean context. With unplayedFirst false, arms never
 * played are scored by the bound like the others instead of being tried first.
 */
public class LinUCBTrueMeanContext extends LinUCBEmpiricalMeanContext {

	public LinUCBTrueMeanContext(int d, double S, double L, double R, boolean unplayedFirst) {
		super(d, S, L, R);
		this.unplayedFirst = unplayedFirst;
	}

	@Override
	public RealVector context(Arm a) {
		return a.TrueMeanContext;
	}

	@Override
	public String toString() {
		return "LinUCBTrueMeanContext";
	}
}
