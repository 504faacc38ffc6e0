package mlp;

/**
 * A matrix of float values. Storage is column-major: entry (i,j) of a matrix with ld rows sits at
 * index IDX2C(i,j,ld). Rows are the examples of a minibatch.
 */
public abstract class Matrix {

	/** Column-major index of (i,j) in a matrix of ld rows. */
	public static int IDX2C(int i, int j, int ld) {
		return i + j * ld;
	}

	public abstract int getNumberOfRows();

	public abstract int getNumberOfColumns();

	/** Reshapes the matrix in place; the values are not kept. */
	public abstract void transformTo(int rows, int cols);

	public abstract float getValue(int i, int j);

	public abstract void setValue(int i, int j, float v);

	/** Deep copy. */
	public abstract Matrix copy();

	/** Element-wise power, in place. */
	public abstract void pow(float p);

	/** Product by a scalar, in place. */
	public abstract void times(float f);

	/** No device here: the matrix stays where it is. */
	public abstract Matrix copyToGPU();

	@Override
	public String toString() {
		int r = getNumberOfRows(), c = getNumberOfColumns();
		StringBuilder s = new StringBuilder(getClass().getSimpleName() + " " + r + "x" + c + "\n");
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				s.append(j == 0 ? "" : "\t").append(getValue(i, j));
			}
			s.append("\n");
		}
		return s.toString();
	}
}
