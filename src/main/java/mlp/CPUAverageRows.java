/*
 * Collapses the rows of a minibatch x size matrix into a single row: a plain or weighted sum in
 * mode 2, a plain or weighted mean otherwise. factors computes one coefficient per row. It serves
 * both as the forward weight and as the backward scale, so input entry (r,c) gets f[r] times the
 * delta of column c.
 */
package mlp;

import java.util.ArrayList;

/**
 * Reduces the rows: minibatch x size gives 1 x size. Mode 2 sums the rows, the other modes average
 * them. With weights (one per row) the sum is weighted and the mean is divided by the sum of the
 * weights.
 */
public class CPUAverageRows extends Module {
	protected int size;
	protected int mode = 0;
	/**
	 * Shared by reference with copies. When set, it needs at least as many entries as the
	 * minibatch has rows, or weights.get fails.
	 */
	protected ArrayList<Float> weights = null;

	public CPUAverageRows(int size) {
		this(size, 0);
	}

	public CPUAverageRows(int size, int mode) {
		this.size = size;
		this.mode = mode;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUAverageRows(CPUAverageRows org) {
		this(org.size, org.mode);
		weights = org.weights;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUAverageRows ret = new CPUAverageRows(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUAverageRows(this);
	}

	/**
	 * Hands the same list to each listener, which include the copies registered by
	 * forwardSharedModule.
	 */
	public void setWeights(ArrayList<Float> weights) {
		this.weights = weights;
		for (Module l : getListeners())
			((CPUAverageRows) l).weights = weights;
	}

	/** Factor applied to each of the n rows. */
	protected float[] factors(int n) {
		float[] f = new float[n];
		float s = 0;
		for (int r = 0; r < n; r++) {
			f[r] = weights == null ? 1 : weights.get(r);
			s += f[r];
		}
		// Weights [1,3] give s=4 and factors [0.25,0.75], so the output is 0.25.x0 + 0.75.x1.
		// Without weights and with n=4, each factor is 0.25.
		if (mode != 2)
			for (int r = 0; r < n; r++)
				f[r] /= s;
		return f;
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
		float[] out = ensure(tensor_output, 0, 1, size).getValues();
		float[] f = factors(n);
		for (int c = 0; c < size; c++) {
			float s = 0;
			for (int r = 0; r < n; r++)
				s += f[r] * in[Matrix.IDX2C(r, c, n)];
			out[c] = s;
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, n, size).getValues();
		float[] f = factors(n);
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++)
				d_in[Matrix.IDX2C(r, c, n)] = f[r] * (d == null ? 1 : d[c]);
	}

	@Override
	public String toString() {
		return "CPUAverageRows_" + name + ": size=" + size + " mode=" + mode;
	}
}
