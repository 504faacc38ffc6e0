package mlp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A node of a network. forward fills tensor_output from the input; backward accumulates the
 * gradient of the parameters and fills tensor_delta (one matrix per input matrix) from the deltas
 * of the outputs. Null deltas of the outputs mean deltas of 1 everywhere.
 *
 * Copies: forwardSharedModule() gives a copy that reuses the output of this module (forward this
 * first) but runs its own backward; parametersSharedModule() gives a copy that computes its own
 * forward. Both work on the parameters of this module (origin_module).
 */
public abstract class Module {
	private static int nbModules = 0;

	protected Tensor tensor_output, tensor_delta;
	public Module origin_module = null;
	protected boolean sharedForward = false;
	protected boolean locked = false;
	protected HashSet<String> msgIfDebug = new HashSet<String>();
	public String name = String.valueOf(nbModules++);
	protected ArrayList<Module> listeners = new ArrayList<Module>();
	protected Parameters paramList = new Parameters();

	public abstract void forward(Tensor input);

	/** Adds dLoss/dParameter into the gradient of the parameters. */
	public abstract void backward_updateGradient(Tensor input, Tensor deltas_output);

	/** Fills tensor_delta with dLoss/dInput. */
	public abstract void backward_computeDeltaInputs(Tensor input, Tensor deltas_output);

	public void backward(Tensor input, Tensor deltas_output) {
		if (!locked)
			backward_updateGradient(input, deltas_output);
		backward_computeDeltaInputs(input, deltas_output);
	}

	public void backward(Tensor input) {
		backward(input, null);
	}

	public void backward_updateGradient(Tensor input) {
		backward_updateGradient(input, null);
	}

	public Module forwardSharedModule() {
		throw new UnsupportedOperationException(this + ": no forward shared copy");
	}

	public Module parametersSharedModule() {
		throw new UnsupportedOperationException(this + ": no parameters shared copy");
	}

	/** No device here: the module stays on the CPU. */
	public Module copyModuleToGPU() {
		return this;
	}

	public Module copyModuleToCPU() {
		return this;
	}

	public Tensor getOutput() {
		return tensor_output;
	}

	public Tensor getDelta() {
		return tensor_delta;
	}

	public int getNbInputMatrix() {
		return 1;
	}

	public int getNbOutputMatrix() {
		return 1;
	}

	public void addListener(Module m) {
		listeners.add(m);
	}

	public List<Module> getListeners() {
		return listeners;
	}

	public void clearListeners() {
		listeners.clear();
	}

	/** The parameters this module uses; a copy uses those of its origin. Never null. */
	public Parameters getParamList() {
		if (origin_module != null)
			return origin_module.getParamList();
		return paramList;
	}

	/** Number of parameters the module owns. */
	public int getNbParams() {
		return 0;
	}

	public void setParameters(Parameters p) {
		paramList = p;
	}

	/** Re-reads the values of the parameters. */
	public void paramsChanged() {
	}

	/** One step along the direction for each distinct parameter of the module. */
	public void updateParameters(double line) {
		for (Parameter p : getParamList().distinct())
			p.update(line);
	}

	/** Matrix 0 holds the current weights; empty for a module without parameters. */
	public Tensor getParameters() {
		return new Tensor(0);
	}

	public boolean isSharedForward() {
		return sharedForward;
	}

	public boolean isLocked() {
		return locked;
	}

	public void addMsgIfDebug(String s) {
		msgIfDebug.add(s);
	}

	public void setName(String n) {
		name = n;
	}

	public String getStructure(int prof) {
		String s = "";
		for (int i = 0; i < prof; i++)
			s += "\t";
		return s + this;
	}

	public void showStructure() {
		System.out.println(getStructure(0));
	}

	/** Drops the listeners; the module is not used afterwards. */
	public void destroy() {
		listeners.clear();
	}

	/** Matrix k of t, created or reshaped to rows x cols when needed. */
	protected static CPUMatrix ensure(Tensor t, int k, int rows, int cols) {
		Matrix m = t.getMatrix(k);
		if (m == null) {
			m = new CPUMatrix(rows, cols);
			t.setMatrix(k, m);
		} else if (m.getNumberOfRows() != rows || m.getNumberOfColumns() != cols)
			m.transformTo(rows, cols);
		return (CPUMatrix) m;
	}

	/** Values of matrix k of the output deltas, null when there are none (deltas of 1). */
	protected static float[] deltas(Tensor deltas_output, int k) {
		if (deltas_output == null)
			return null;
		return ((CPUMatrix) deltas_output.getMatrix(k)).getValues();
	}
}
