package simon.mlp;

import mlp.CPUMatrix;
import mlp.Matrix;
import mlp.Module;
import mlp.Tensor;

/**
 * Squared Euclidean distance between the rows of its two input matrices (size columns each):
 * minibatch x 1. A matrix with fewer rows is repeated by blocks (a single row goes with every row
 * of the other): with n = k.m rows against m, row r is paired with row r/k.
 * delta_a = 2(a-b).delta and delta_b = -2(a-b).delta, summed over the repetitions.
 */
public class CPUL2Dist2 extends Module {
	protected int size;

	public CPUL2Dist2(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(2);
	}

	public CPUL2Dist2(CPUL2Dist2 org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUL2Dist2 ret = new CPUL2Dist2(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUL2Dist2(this);
	}

	@Override
	public int getNbInputMatrix() {
		return 2;
	}

	/** Rows of the output: the larger of the two, a multiple of the other. */
	protected int rows(int na, int nb) {
		int n = Math.max(na, nb);
		if (n % na != 0 || n % nb != 0)
			throw new RuntimeException(this + ": " + na + " rows against " + nb);
		return n;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		float[] a = ((CPUMatrix) input.getMatrix(0)).getValues(), b = ((CPUMatrix) input.getMatrix(1)).getValues();
		int na = input.getMatrix(0).getNumberOfRows(), nb = input.getMatrix(1).getNumberOfRows();
		int n = rows(na, nb), ka = n / na, kb = n / nb;
		float[] out = ensure(tensor_output, 0, n, 1).getValues();
		for (int r = 0; r < n; r++) {
			float s = 0;
			for (int c = 0; c < size; c++) {
				float e = a[Matrix.IDX2C(r / ka, c, na)] - b[Matrix.IDX2C(r / kb, c, nb)];
				s += e * e;
			}
			out[r] = s;
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		float[] a = ((CPUMatrix) input.getMatrix(0)).getValues(), b = ((CPUMatrix) input.getMatrix(1)).getValues();
		int na = input.getMatrix(0).getNumberOfRows(), nb = input.getMatrix(1).getNumberOfRows();
		int n = rows(na, nb), ka = n / na, kb = n / nb;
		float[] d = deltas(deltas_output, 0);
		float[] da = ensure(tensor_delta, 0, na, size).getValues(), db = ensure(tensor_delta, 1, nb, size).getValues();
		java.util.Arrays.fill(da, 0f);
		java.util.Arrays.fill(db, 0f);
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++) {
				int ia = Matrix.IDX2C(r / ka, c, na), ib = Matrix.IDX2C(r / kb, c, nb);
				float g = 2 * (a[ia] - b[ib]) * (d == null ? 1 : d[r]);
				da[ia] += g;
				db[ib] -= g;
			}
	}

	@Override
	public String toString() {
		return "CPUL2Dist2_" + name + ": " + size;
	}
}
