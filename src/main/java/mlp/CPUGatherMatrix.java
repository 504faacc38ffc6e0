/*
 * Concatenates nbInputs matrices along the columns. Storage is column-major, so each input's
 * values form one contiguous block of the output. Forward is therefore a sequence of array copies,
 * and backward slices the output deltas back at the same offsets. Forward checks the input count,
 * and every matrix must have as many rows as the first one.
 */
package mlp;

/**
 * Puts its input matrices (same number of rows) side by side: inputs of widths 2 and 3 give an
 * output of width 5. The deltas are split back into the same column blocks.
 */
public class CPUGatherMatrix extends Module {
	protected int nbInputs;

	public CPUGatherMatrix(int nbInputs) {
		this.nbInputs = nbInputs;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(nbInputs);
	}

	public CPUGatherMatrix(CPUGatherMatrix org) {
		this(org.nbInputs);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUGatherMatrix ret = new CPUGatherMatrix(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUGatherMatrix(this);
	}

	@Override
	public int getNbInputMatrix() {
		return nbInputs;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		if (input.getNumberOfMatrices() != nbInputs)
			throw new RuntimeException(this + ": " + input.getNumberOfMatrices() + " input matrices, required " + nbInputs);
		int n = input.getMatrix(0).getNumberOfRows();
		int cols = 0;
		for (int k = 0; k < nbInputs; k++)
			cols += input.getMatrix(k).getNumberOfColumns();
		float[] out = ensure(tensor_output, 0, n, cols).getValues();
		// c0 counts the columns written so far. With n=2 and widths 2 and 3, matrix 0 fills
		// out[0..3], and matrix 1 starts at c0*n = 4 and fills out[4..9].
		int c0 = 0;
		for (int k = 0; k < nbInputs; k++) {
			CPUMatrix m = (CPUMatrix) input.getMatrix(k);
			if (m.getNumberOfRows() != n)
				throw new RuntimeException(this + ": matrix " + k + " has " + m.getNumberOfRows() + " rows, required " + n);
			float[] v = m.getValues();
			System.arraycopy(v, 0, out, c0 * n, v.length);
			c0 += m.getNumberOfColumns();
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		float[] d = deltas(deltas_output, 0);
		int c0 = 0;
		for (int k = 0; k < nbInputs; k++) {
			Matrix m = input.getMatrix(k);
			int n = m.getNumberOfRows(), c = m.getNumberOfColumns();
			float[] d_in = ensure(tensor_delta, k, n, c).getValues();
			// Copies, rather than sums, the matching slice of the output deltas; with no output
			// deltas every entry gets 1.
			for (int i = 0; i < n * c; i++)
				d_in[i] = d == null ? 1 : d[c0 * n + i];
			c0 += c;
		}
	}

	@Override
	public String toString() {
		return "CPUGatherMatrix_" + name + ": " + nbInputs + " inputs";
	}
}
