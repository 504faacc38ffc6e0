package statistics;

import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.commons.math3.random.Well19937c;

import core.Env;

/**
 * Random draws from the usual distributions. Without a seed, the generator is
 * seeded from core.Env, so that Env.reinitRandom makes a run reproducible.
 */
public class Distributions {
	private final RandomDataGenerator generator;

	public Distributions() {
		this((long) (Env.random() * Long.MAX_VALUE));
	}

	public Distributions(long seed) {
		generator = new RandomDataGenerator(new Well19937c(seed));
	}

	/** True with probability p. */
	public boolean nextBoolean(double p) {
		return generator.nextUniform(0, 1) < p;
	}

	/** An index drawn in proportion to the weights, which need not sum to 1 and may hold zeros. */
	public int nextDiscrete(double[] weights) {
		double sum = 0;
		for (double w : weights) {
			sum += w;
		}
		double u = generator.nextUniform(0, 1) * sum;
		int last = -1;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] <= 0) {
				continue;
			}
			last = i;
			u -= weights[i];
			if (u < 0) {
				return i;
			}
		}
		return last;
	}

	/** Gamma draw with the given shape and scale. */
	public double nextGamma(double shape, double scale) {
		return generator.nextGamma(shape, scale);
	}
}
