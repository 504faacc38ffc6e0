package jMEF;

/**
 * Stand-in for the jMEF library (not served by Maven Central), written from the callers in
 * src/main/java/jMEF: a parameter held in a vector of doubles.
 */
public class PVector extends Parameter {

	private static final long serialVersionUID = 1L;

	public int dim;
	public double[] array;

	/** Vector of dim zeros. */
	public PVector(int dim) {
		this.dim = dim;
		this.array = new double[dim];
	}

	public int getDimension() {
		return dim;
	}

	@Override
	public double InnerProduct(Parameter p) {
		PVector v = (PVector) p;
		double sum = 0;
		for (int i = 0; i < dim; i++)
			sum += array[i] * v.array[i];
		return sum;
	}
}
