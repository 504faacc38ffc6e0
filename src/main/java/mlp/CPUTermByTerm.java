package mlp;

/**
 * Product term by term of its two input matrices. A matrix of one row (or one column) is repeated
 * along that dimension: an n x size matrix times a n x 1 column scales each row (size2 = 1 is the
 * width of the second input), times a 1 x 1 matrix scales everything. The deltas of a repeated
 * matrix are summed over its repetitions.
 */
public class CPUTermByTerm extends Module {
	protected int size, size2;

	public CPUTermByTerm(int size) {
		this(size, size);
	}

	public CPUTermByTerm(int size, int size2) {
		this.size = size;
		this.size2 = size2;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(2);
	}

	public CPUTermByTerm(CPUTermByTerm org) {
		this(org.size, org.size2);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUTermByTerm ret = new CPUTermByTerm(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUTermByTerm(this);
	}

	@Override
	public int getNbInputMatrix() {
		return 2;
	}

	/** The size of the output along one dimension of sizes a and b. */
	protected int dim(int a, int b) {
		if (a != b && a != 1 && b != 1)
			throw new RuntimeException(this + ": sizes " + a + " and " + b + " do not match");
		return Math.max(a, b);
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix a = (CPUMatrix) input.getMatrix(0), b = (CPUMatrix) input.getMatrix(1);
		int ra = a.getNumberOfRows(), ca = a.getNumberOfColumns();
		int rb = b.getNumberOfRows(), cb = b.getNumberOfColumns();
		int n = dim(ra, rb), m = dim(ca, cb);
		float[] va = a.getValues(), vb = b.getValues();
		float[] out = ensure(tensor_output, 0, n, m).getValues();
		for (int r = 0; r < n; r++)
			for (int c = 0; c < m; c++)
				out[Matrix.IDX2C(r, c, n)] = va[Matrix.IDX2C(ra == 1 ? 0 : r, ca == 1 ? 0 : c, ra)]
						* vb[Matrix.IDX2C(rb == 1 ? 0 : r, cb == 1 ? 0 : c, rb)];
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	/** delta_a = delta.b and delta_b = delta.a, summed over the repetitions. */
	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		CPUMatrix a = (CPUMatrix) input.getMatrix(0), b = (CPUMatrix) input.getMatrix(1);
		int ra = a.getNumberOfRows(), ca = a.getNumberOfColumns();
		int rb = b.getNumberOfRows(), cb = b.getNumberOfColumns();
		int n = dim(ra, rb), m = dim(ca, cb);
		float[] va = a.getValues(), vb = b.getValues();
		float[] d = deltas(deltas_output, 0);
		float[] da = ensure(tensor_delta, 0, ra, ca).getValues();
		float[] db = ensure(tensor_delta, 1, rb, cb).getValues();
		java.util.Arrays.fill(da, 0f);
		java.util.Arrays.fill(db, 0f);
		for (int r = 0; r < n; r++)
			for (int c = 0; c < m; c++) {
				float o = d == null ? 1 : d[Matrix.IDX2C(r, c, n)];
				int ia = Matrix.IDX2C(ra == 1 ? 0 : r, ca == 1 ? 0 : c, ra);
				int ib = Matrix.IDX2C(rb == 1 ? 0 : r, cb == 1 ? 0 : c, rb);
				da[ia] += o * vb[ib];
				db[ib] += o * va[ia];
			}
	}

	@Override
	public String toString() {
		return "CPUTermByTerm_" + name + ": " + size + "x" + size2;
	}
}
