package mlp;

/**
 * An ordered list of matrix slots: the inputs, outputs or deltas of a module. Slots start empty
 * (null) and hold matrices by reference.
 */
public class Tensor {
	public int number_of_matrices;
	public String name = "";
	protected Matrix[] matrices;

	public Tensor(int n) {
		reinit(n, "");
	}

	public Tensor(int n, String name) {
		reinit(n, name);
	}

	public Tensor(Matrix... ms) {
		this(ms.length);
		for (int i = 0; i < ms.length; i++)
			matrices[i] = ms[i];
	}

	/** Back to n empty slots. */
	public void reinit(int n, String name) {
		number_of_matrices = n;
		matrices = new Matrix[n];
		this.name = name;
	}

	public Matrix getMatrix(int i) {
		return matrices[i];
	}

	/** Sets slot i, growing the tensor when i is past its end. */
	public void setMatrix(int i, Matrix m) {
		if (i >= number_of_matrices) {
			Matrix[] n = new Matrix[i + 1];
			System.arraycopy(matrices, 0, n, 0, number_of_matrices);
			matrices = n;
			number_of_matrices = i + 1;
		}
		matrices[i] = m;
	}

	public int getNumberOfMatrices() {
		return number_of_matrices;
	}

	/** Every matrix already lives in host memory (no device here), so nothing moves. */
	public void ensureCPUMatrices() {
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("Tensor " + name + " (" + number_of_matrices + " matrices)\n");
		for (int i = 0; i < number_of_matrices; i++)
			s.append(i).append(": ").append(matrices[i]).append("\n");
		return s.toString();
	}
}
