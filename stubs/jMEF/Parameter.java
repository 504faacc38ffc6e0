package jMEF;

import java.io.Serializable;

/**
 * Stand-in for the jMEF library (not served by Maven Central), written from the callers in
 * src/main/java/jMEF: a parameter of an exponential family, tagged with its coordinate system.
 */
public abstract class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Coordinate system of a parameter: source (lambda), natural (theta) or expectation (eta). */
	public enum TYPE { SOURCE_PARAMETER, NATURAL_PARAMETER, EXPECTATION_PARAMETER }

	public TYPE type;

	/** Inner product with a parameter of the same kind, used by ExponentialFamily.density. */
	public abstract double InnerProduct(Parameter p);
}
