/*
 * Scales each entry of an n x size input by factor(i,j). That factor is the scalar val while vals
 * is null; otherwise it is an entry of vals, where a vals with one row or one column reuses index
 * 0 along that dimension. The map is linear, so the backward pass uses the same factors as the
 * forward pass. setVals passes new values on to each listener, and forwardSharedModule registers
 * its copies as listeners. Copies share the origin's vals object.
 */
package mlp;

/**
 * Multiplies its input by fixed values: a scalar (y = v.x), or a matrix V element-wise
 * (y = x.*V). A V of one row or one column is repeated along the other dimension. No parameters.
 */
public class CPUTimesVals extends Module {
	protected int size;
	protected float val = 1;
	protected Matrix vals = null;

	public CPUTimesVals(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUTimesVals(int size, float v) {
		this(size);
		val = v;
	}

	public CPUTimesVals(int size, Matrix vals) {
		this(size);
		this.vals = vals;
	}

	public CPUTimesVals(CPUTimesVals org) {
		this(org.size);
		val = org.val;
		vals = org.vals;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUTimesVals ret = new CPUTimesVals(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUTimesVals(this);
	}

	public void setVals(float v) {
		val = v;
		// vals is cleared so that the scalar takes effect, because factor checks vals first.
		vals = null;
		for (Module l : getListeners())
			((CPUTimesVals) l).setVals(v);
	}

	public void setVals(Matrix v) {
		// val is left as it is, so a later setVals with a null matrix goes back to the previous
		// scalar.
		vals = v;
		for (Module l : getListeners())
			((CPUTimesVals) l).setVals(v);
	}

	/** The factor of entry (i,j). */
	protected float factor(int i, int j) {
		if (vals == null)
			return val;
		// For example, a 1 x size vals multiplies column j by vals(0,j) in every row, and a 1 x 1
		// vals acts as a scalar.
		return vals.getValue(vals.getNumberOfRows() == 1 ? 0 : i, vals.getNumberOfColumns() == 1 ? 0 : j);
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		float[] in = _input.getValues();
		float[] out = ensure(tensor_output, 0, n, size).getValues();
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++)
				out[Matrix.IDX2C(r, c, n)] = factor(r, c) * in[Matrix.IDX2C(r, c, n)];
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, n, size).getValues();
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++) {
				int idx = Matrix.IDX2C(r, c, n);
				// The input values are not needed here: the input delta is the output delta times
				// the same factor that the forward pass used.
				d_in[idx] = factor(r, c) * (d == null ? 1 : d[idx]);
			}
	}

	@Override
	public String toString() {
		return "CPUTimesVals_" + name + ": size=" + size + (vals == null ? " val=" + val : " vals");
	}
}
