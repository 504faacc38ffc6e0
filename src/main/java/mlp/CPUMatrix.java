/*
 * Holds a rows x cols matrix as one column-major float array, entry (i,j) at IDX2C(i,j,rows).
 * getValues exposes that very array, so modules read and write it without copying. Reshaping or
 * in-place operations are therefore seen by everyone holding it.
 */
package mlp;

import java.util.Arrays;

/**
 * Dense matrix in host memory. getValues() gives the live column-major array that modules read
 * and write directly.
 */
public class CPUMatrix extends Matrix {
	protected int rows, cols;
	protected float[] values;

	public CPUMatrix(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		values = new float[rows * cols];
	}

	/** Every entry starts at init. */
	public CPUMatrix(int rows, int cols, float init) {
		this(rows, cols);
		fill(init);
	}

	public float[] getValues() {
		return values;
	}

	public void fill(float v) {
		Arrays.fill(values, v);
	}

	/** All values in storage order, separated by spaces. */
	public String getListValues() {
		StringBuilder s = new StringBuilder();
		for (float v : values)
			s.append(v).append(" ");
		return s.toString().trim();
	}

	@Override
	public int getNumberOfRows() {
		return rows;
	}

	@Override
	public int getNumberOfColumns() {
		return cols;
	}

	@Override
	public void transformTo(int rows, int cols) {
		// When the entry count is unchanged, the array is kept and the old values are
		// reinterpreted under the new shape; otherwise a zeroed array is allocated.
		if (rows * cols != values.length)
			values = new float[rows * cols];
		this.rows = rows;
		this.cols = cols;
	}

	@Override
	public float getValue(int i, int j) {
		return values[IDX2C(i, j, rows)];
	}

	@Override
	public void setValue(int i, int j, float v) {
		values[IDX2C(i, j, rows)] = v;
	}

	@Override
	public Matrix copy() {
		CPUMatrix m = new CPUMatrix(rows, cols);
		// The new matrix gets its own array, so later writes do not affect this one.
		System.arraycopy(values, 0, m.values, 0, values.length);
		return m;
	}

	@Override
	public void pow(float p) {
		for (int i = 0; i < values.length; i++)
			values[i] = (float) Math.pow(values[i], p);
	}

	@Override
	public void times(float f) {
		for (int i = 0; i < values.length; i++)
			values[i] *= f;
	}

	@Override
	public Matrix copyToGPU() {
		// Returns this same object, not a copy.
		return this;
	}
}
