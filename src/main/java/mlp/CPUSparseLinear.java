package mlp;

import java.util.HashMap;
import java.util.Map;

/**
 * CPULinear that also takes a CPUSparseMatrix input (one-hot or indicator rows): only the stored
 * values are read, so a row with a single 1 in column i selects row i of W, and only the rows of W
 * that the input touches get a gradient. Dense inputs go through CPULinear.
 */
public class CPUSparseLinear extends CPULinear {

	public CPUSparseLinear(int in, int out) {
		super(in, out);
	}

	public CPUSparseLinear(CPUSparseLinear org) {
		super(org);
	}

	@Override
	public Module forwardSharedModule() {
		CPUSparseLinear ret = new CPUSparseLinear(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSparseLinear(this);
	}

	/** Weights from the current values of the parameters. */
	public void majParams() {
		paramsChanged();
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward || !(input.getMatrix(0) instanceof CPUSparseMatrix)) {
			super.forward(input);
			return;
		}
		paramsChanged();
		CPUSparseMatrix _input = (CPUSparseMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		if (_input.getNumberOfColumns() != in)
			throw new RuntimeException(this + ": input has " + _input.getNumberOfColumns() + " columns, required " + in);
		float[] y = ensure(tensor_output, 0, n, out).getValues();
		float[] w = weights.getValues();
		java.util.Arrays.fill(y, 0f);
		for (int r = 0; r < n; r++)
			for (Map.Entry<Integer, Float> e : _input.rowValues.get(r).entrySet())
				for (int j = 0; j < out; j++)
					y[Matrix.IDX2C(r, j, n)] += e.getValue() * w[Matrix.IDX2C(e.getKey(), j, in)];
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
		if (!(input.getMatrix(0) instanceof CPUSparseMatrix)) {
			super.backward_updateGradient(input, deltas_output);
			return;
		}
		if (locked)
			return;
		Parameters p = getParamList();
		CPUSparseMatrix _input = (CPUSparseMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		float[] d = deltas(deltas_output, 0);
		for (int r = 0; r < n; r++) {
			HashMap<Integer, Float> row = _input.rowValues.get(r);
			for (Map.Entry<Integer, Float> e : row.entrySet())
				for (int j = 0; j < out; j++)
					p.get(Matrix.IDX2C(e.getKey(), j, in)).gradient += e.getValue() * (d == null ? 1 : d[Matrix.IDX2C(r, j, n)]);
		}
	}

	@Override
	public String toString() {
		return "CPUSparseLinear_" + name + ": " + in + "->" + out;
	}
}
