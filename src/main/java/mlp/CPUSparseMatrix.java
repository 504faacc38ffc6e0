/*
 * Stores a sparse matrix in host memory as one hash map per row, from column to value, and reads
 * an absent key as 0. setValue removes an entry that is written as 0, and CPUSparseLinear loops
 * over the stored entries only. transformTo resets both the shape and the contents.
 */
package mlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sparse matrix in host memory (indicator or one-hot rows): one map column -> value per row,
 * zeros are not stored.
 */
public class CPUSparseMatrix extends Matrix {
	protected int rows, cols;
	protected ArrayList<HashMap<Integer, Float>> rowValues;

	public CPUSparseMatrix(int rows, int cols) {
		// transformTo sets the shape and also creates the empty row maps, so the constructor needs
		// nothing more.
		transformTo(rows, cols);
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
		this.rows = rows;
		this.cols = cols;
		// Any earlier contents are dropped, so a reshaped matrix starts with no stored values.
		rowValues = new ArrayList<HashMap<Integer, Float>>();
		for (int i = 0; i < rows; i++)
			rowValues.add(new HashMap<Integer, Float>());
	}

	@Override
	public float getValue(int i, int j) {
		Float v = rowValues.get(i).get(j);
		return v == null ? 0f : v;
	}

	@Override
	public void setValue(int i, int j, float v) {
		if (i >= rows || j >= cols)
			throw new ArrayIndexOutOfBoundsException("(" + i + "," + j + ") out of " + rows + "x" + cols);
		if (v == 0)
			rowValues.get(i).remove(j);
		else
			rowValues.get(i).put(j, v);
	}

	@Override
	public Matrix copy() {
		// The copy gets its own maps; the Float values in them are shared, which is harmless
		// because Float is immutable.
		CPUSparseMatrix m = new CPUSparseMatrix(rows, cols);
		for (int i = 0; i < rows; i++)
			m.rowValues.get(i).putAll(rowValues.get(i));
		return m;
	}

	/** Applied to the stored values only (0^p stays 0 for p>0). */
	@Override
	public void pow(float p) {
		for (HashMap<Integer, Float> r : rowValues)
			for (Map.Entry<Integer, Float> e : r.entrySet())
				e.setValue((float) Math.pow(e.getValue(), p));
	}

	@Override
	public void times(float f) {
		// times(0) keeps every stored key and sets its value to 0, unlike setValue, which removes
		// the key.
		for (HashMap<Integer, Float> r : rowValues)
			for (Map.Entry<Integer, Float> e : r.entrySet())
				e.setValue(e.getValue() * f);
	}

	@Override
	public Matrix copyToGPU() {
		// The same object is returned, and no device copy is made.
		return this;
	}
}
