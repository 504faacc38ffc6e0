/*
 * Multiplies its first input by its second, taking the shapes from the matrices themselves. nbDims
 * and size are stored and printed, but the loops use the actual row and column counts. There are
 * no parameters to update, and backward computes both input deltas in one pass over (i,l,j).
 */
package mlp;

/**
 * Matrix product of its two inputs: A (r x nbDims) times B (nbDims x size) gives r x size.
 * nbDims, the inner dimension, follows the inputs (setNbDims when a selection changes it).
 * delta_A = delta.B' and delta_B = A'.delta.
 */
public class CPUMatrixProduct extends Module {
	protected int nbDims, size;

	public CPUMatrixProduct(int nbDims, int size) {
		this.nbDims = nbDims;
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(2);
	}

	public CPUMatrixProduct(CPUMatrixProduct org) {
		this(org.nbDims, org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUMatrixProduct ret = new CPUMatrixProduct(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUMatrixProduct(this);
	}

	/**
	 * Updates the stored inner dimension here and recursively in each listener; each listener must
	 * be a CPUMatrixProduct.
	 */
	public void setNbDims(int nbDims) {
		this.nbDims = nbDims;
		for (Module l : getListeners())
			((CPUMatrixProduct) l).setNbDims(nbDims);
	}

	@Override
	public int getNbInputMatrix() {
		return 2;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix a = (CPUMatrix) input.getMatrix(0), b = (CPUMatrix) input.getMatrix(1);
		int r = a.getNumberOfRows(), k = a.getNumberOfColumns(), c = b.getNumberOfColumns();
		// Only the inner dimensions are checked: 2x3 times 3x4 passes and gives 2x4.
		if (b.getNumberOfRows() != k)
			throw new RuntimeException(this + ": " + r + "x" + k + " times " + b.getNumberOfRows() + "x" + c);
		float[] va = a.getValues(), vb = b.getValues();
		float[] out = ensure(tensor_output, 0, r, c).getValues();
		for (int i = 0; i < r; i++)
			for (int j = 0; j < c; j++) {
				float s = 0;
				for (int l = 0; l < k; l++)
					s += va[Matrix.IDX2C(i, l, r)] * vb[Matrix.IDX2C(l, j, k)];
				out[Matrix.IDX2C(i, j, r)] = s;
			}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		CPUMatrix a = (CPUMatrix) input.getMatrix(0), b = (CPUMatrix) input.getMatrix(1);
		int r = a.getNumberOfRows(), k = a.getNumberOfColumns(), c = b.getNumberOfColumns();
		float[] va = a.getValues(), vb = b.getValues();
		float[] d = deltas(deltas_output, 0);
		float[] da = ensure(tensor_delta, 0, r, k).getValues();
		float[] db = ensure(tensor_delta, 1, k, c).getValues();
		// db gets a contribution from every row i, so it is cleared first; da is assigned whole
		// for each (i,l) and needs no clearing.
		java.util.Arrays.fill(db, 0f);
		for (int i = 0; i < r; i++)
			for (int l = 0; l < k; l++) {
				float s = 0;
				for (int j = 0; j < c; j++) {
					// o is the output delta at (i,j), 1 when there are no output deltas. It feeds
					// both da(i,l) += o.B(l,j) and db(l,j) += A(i,l).o.
					float o = d == null ? 1 : d[Matrix.IDX2C(i, j, r)];
					s += o * vb[Matrix.IDX2C(l, j, k)];
					db[Matrix.IDX2C(l, j, k)] += va[Matrix.IDX2C(i, l, r)] * o;
				}
				da[Matrix.IDX2C(i, l, r)] = s;
			}
	}

	@Override
	public String toString() {
		return "CPUMatrixProduct_" + name + ": " + nbDims + "->" + size;
	}
}
