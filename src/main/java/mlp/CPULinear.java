/*
 * Multiplies a minibatch by a weight matrix held in a local CPUMatrix that mirrors the parameter
 * list. paramsChanged copies the parameter values into it before every forward, so forward and the
 * delta pass use current weights. backward_updateGradient writes straight into the parameters'
 * gradients. Copies made by forwardSharedModule take the origin's output.
 */
package mlp;

import core.Env;

/**
 * Linear layer without bias: Y = X.W with X minibatch x in and W in x out. Parameter
 * IDX2C(i,j,in) holds W(i,j).
 */
public class CPULinear extends Module {
	protected int in, out;
	/**
	 * Local cache of the parameter values, in the same column-major order as the parameter list.
	 */
	protected CPUMatrix weights;

	public CPULinear(int in, int out) {
		this.in = in;
		this.out = out;
		weights = new CPUMatrix(in, out);
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPULinear(CPULinear org) {
		this(org.in, org.out);
		origin_module = org;
		name = org.name + "_copy";
		// Loads the weights at once when the parameters are already available.
		paramsChanged();
	}

	@Override
	public Module forwardSharedModule() {
		CPULinear ret = new CPULinear(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPULinear(this);
	}

	@Override
	public int getNbParams() {
		return in * out;
	}

	@Override
	public void setParameters(Parameters p) {
		super.setParameters(p);
		paramsChanged();
	}

	/** Weights from the current values of the parameters (those of the origin for a copy). */
	@Override
	public void paramsChanged() {
		Parameters p = getParamList();
		// Until the list holds in*out parameters, the cached weights stay as they are: zero for a
		// new module.
		if (p.size() < in * out)
			return;
		float[] w = weights.getValues();
		for (int k = 0; k < in * out; k++)
			w[k] = p.get(k).getVal();
	}

	@Override
	public Tensor getParameters() {
		return new Tensor(weights);
	}

	@Override
	public void forward(Tensor input) {
		if (Env.debug && msgIfDebug.contains("forward"))
			System.out.println(this + " forward input \n" + input);
		// Runs before the sharedForward return, so even a forward-shared copy has current weights
		// for its own delta pass.
		paramsChanged();
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		if (_input.getNumberOfColumns() != in)
			throw new RuntimeException(this + ": input has " + _input.getNumberOfColumns() + " columns, required " + in);
		float[] x = _input.getValues();
		float[] y = ensure(tensor_output, 0, n, out).getValues();
		float[] w = weights.getValues();
		for (int r = 0; r < n; r++)
			for (int j = 0; j < out; j++) {
				float s = 0;
				for (int i = 0; i < in; i++)
					s += x[Matrix.IDX2C(r, i, n)] * w[Matrix.IDX2C(i, j, in)];
				y[Matrix.IDX2C(r, j, n)] = s;
			}
		if (Env.debug && msgIfDebug.contains("forward"))
			System.out.println(this + " forward output \n" + getOutput());
	}

	/** gradient(i,j) += sum over the rows of X(r,i)*delta(r,j). */
	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
		// A locked module adds nothing to the gradients, but backward_computeDeltaInputs still
		// propagates deltas.
		if (locked)
			return;
		Parameters p = getParamList();
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		float[] x = _input.getValues();
		float[] d = deltas(deltas_output, 0);
		for (int i = 0; i < in; i++)
			for (int j = 0; j < out; j++) {
				float g = 0;
				for (int r = 0; r < n; r++)
					g += x[Matrix.IDX2C(r, i, n)] * (d == null ? 1 : d[Matrix.IDX2C(r, j, n)]);
				// Accumulates with += and nothing here resets it. With no output deltas each delta
				// counts as 1, making the gradient the column sum of X.
				p.get(Matrix.IDX2C(i, j, in)).gradient += g;
			}
	}

	/** delta_in = delta.W' */
	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, n, in).getValues();
		// Reads the cached weights, so it relies on forward having refreshed them.
		float[] w = weights.getValues();
		for (int r = 0; r < n; r++)
			for (int i = 0; i < in; i++) {
				float s = 0;
				for (int j = 0; j < out; j++)
					s += (d == null ? 1 : d[Matrix.IDX2C(r, j, n)]) * w[Matrix.IDX2C(i, j, in)];
				d_in[Matrix.IDX2C(r, i, n)] = s;
			}
	}

	@Override
	public String toString() {
		return "CPULinear_" + name + ": " + in + "->" + out;
	}
}
