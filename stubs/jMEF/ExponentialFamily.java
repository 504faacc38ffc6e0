package jMEF;

import java.io.Serializable;

/**
 * Stand-in for the jMEF library (not served by Maven Central), written from the callers in
 * src/main/java/jMEF: an exponential family p(x;theta) = exp(<t(x),theta> - F(theta) + k(x)),
 * with natural parameters theta, expectation parameters eta = gradF(theta) and source
 * parameters lambda. T is the parameter type, D the type of the points.
 */
public abstract class ExponentialFamily<T extends Parameter, D extends Parameter> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Log normalizer F(theta). */
	public abstract double F(T theta);

	/** Gradient of F: natural to expectation parameters. */
	public abstract T gradF(T theta);

	/** Convex conjugate G(eta) of F. */
	public abstract double G(T H);

	/** Gradient of G: expectation to natural parameters. */
	public abstract T gradG(T H);

	/** Sufficient statistic t(x). */
	public abstract T t(D x);

	/** Carrier measure k(x). */
	public abstract double k(D x);

	public abstract T Lambda2Theta(T L);

	public abstract T Theta2Lambda(T theta);

	public abstract T Lambda2Eta(T L);

	public abstract T Eta2Lambda(T H);

	/** Expectation to natural parameters (gradG). */
	public T Eta2Theta(T H) {
		return gradG(H);
	}

	/** Density of x for natural parameters theta. */
	public double density(D x, T theta) {
		return Math.exp(t(x).InnerProduct(theta) - F(theta) + k(x));
	}

	/** A point drawn from the distribution with source parameters L. */
	public abstract D drawRandomPoint(T L);

	/** Kullback-Leibler divergence between two distributions given by source parameters. */
	public abstract double KLD(T LA, T LB);
}
