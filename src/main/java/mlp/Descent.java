package mlp;

import java.util.ArrayList;

/**
 * Gradient descent: at each iteration forward, backward, a direction and a step along it. It stops
 * after maxit iterations, or once minit iterations are done and the mean loss of the last minit
 * iterations differs from that of the minit before by no more than epsilon.
 */
public class Descent extends Optimizer {
	protected DescentDirection dir;
	protected LineSearch line;

	public Descent(DescentDirection dir, LineSearch line) {
		this.dir = dir;
		this.line = line;
	}

	@Override
	public LineSearch getLine() {
		return line;
	}

	/**
	 * With copyParams, the values of the parameters at the lowest loss seen are put back at the
	 * end.
	 */
	@Override
	public void optimize(MLPModel loss, float epsilon, long maxit, int minit, float max_norm, boolean copyParams) {
		int window = Math.max(1, minit);
		double sum = 0, lastMean = Double.NaN;
		float bestLoss = Float.POSITIVE_INFINITY;
		ArrayList<Parameter> bestPars = null;
		float[] bestVals = null;
		for (long it = 0; it < maxit; it++) {
			loss.forward();
			float l = loss.getLossValue();
			Parameters used = loss.getUsedParams();
			if (copyParams && l < bestLoss) {
				bestLoss = l;
				bestPars = loss.getParams().distinct();
				bestVals = new float[bestPars.size()];
				for (int i = 0; i < bestVals.length; i++)
					bestVals[i] = bestPars.get(i).getVal();
			}
			for (Parameter p : used.getParams())
				p.gradient = 0;
			loss.backward();
			if (max_norm > 0) {
				double n = 0;
				for (Parameter p : used.distinct())
					n += p.gradient * p.gradient;
				n = Math.sqrt(n);
				if (n > max_norm)
					for (Parameter p : used.distinct())
						p.gradient *= max_norm / n;
			}
			dir.computeDirection(loss);
			loss.updateParams(line.getLine(loss, epsilon));
			sum += l;
			if ((it + 1) % window == 0) {
				double mean = sum / window;
				if (it + 1 >= minit && Math.abs(lastMean - mean) <= epsilon)
					break;
				lastMean = mean;
				sum = 0;
			}
		}
		if (bestPars != null) {
			for (int i = 0; i < bestVals.length; i++)
				bestPars.get(i).setVal(bestVals[i]);
			loss.global.paramsChanged();
		}
	}
}
