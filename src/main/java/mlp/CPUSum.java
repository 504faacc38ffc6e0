/*
 * Adds nb input matrices entry by entry, each scaled by its own weight, into one n x size output.
 * In the backward pass, input k gets the output deltas times w[k], and a missing delta counts as
 * 1. Weights default to 1. Copies share the weight array of their origin because the array is
 * passed by reference.
 */
package mlp;

import java.util.ArrayList;

/** Weighted sum of nb matrices of the same shape: y = sum of w_k.in_k (weights 1 by default). */
public class CPUSum extends Module {
	protected int size, nb;
	protected float[] w;

	public CPUSum(int size, int nb) {
		this(size, nb, (float[]) null);
	}

	public CPUSum(int size, int nb, float[] w) {
		this.size = size;
		this.nb = nb;
		this.w = w;
		// A null array means every weight is 1. A given array is kept by reference and is not
		// checked against nb, so it must hold at least nb entries.
		if (w == null) {
			this.w = new float[nb];
			java.util.Arrays.fill(this.w, 1f);
		}
		tensor_output = new Tensor(1);
		// There is one delta matrix per input.
		tensor_delta = new Tensor(nb);
	}

	public CPUSum(int size, int nb, ArrayList<Float> w) {
		this(size, nb, toArray(w));
	}

	static float[] toArray(ArrayList<Float> w) {
		float[] r = new float[w.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = w.get(i);
		return r;
	}

	public CPUSum(CPUSum org) {
		this(org.size, org.nb, org.w);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUSum ret = new CPUSum(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSum(this);
	}

	@Override
	public int getNbInputMatrix() {
		return nb;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		// The count must equal nb because w and tensor_delta are both indexed up to nb.
		if (input.getNumberOfMatrices() != nb)
			throw new RuntimeException(this + ": " + input.getNumberOfMatrices() + " input matrices, required " + nb);
		int n = input.getMatrix(0).getNumberOfRows();
		float[] out = ensure(tensor_output, 0, n, size).getValues();
		// The output is zeroed because the loop below accumulates with +=.
		java.util.Arrays.fill(out, 0f);
		for (int k = 0; k < nb; k++) {
			float[] in = ((CPUMatrix) input.getMatrix(k)).getValues();
			// Input k is checked only by its number of entries; with n = 4 and size = 3, any
			// 12-entry matrix passes.
			if (in.length != out.length)
				throw new RuntimeException(this + ": matrix " + k + " is not " + n + "x" + size);
			for (int i = 0; i < out.length; i++)
				out[i] += w[k] * in[i];
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] d = deltas(deltas_output, 0);
		for (int k = 0; k < nb; k++) {
			// For example, with w = {1, -1} the output is in0 - in1, and the two inputs get the
			// deltas d and -d.
			float[] d_in = ensure(tensor_delta, k, n, size).getValues();
			for (int i = 0; i < d_in.length; i++)
				d_in[i] = w[k] * (d == null ? 1 : d[i]);
		}
	}

	@Override
	public String toString() {
		return "CPUSum_" + name + ": size=" + size + " nb=" + nb;
	}
}
