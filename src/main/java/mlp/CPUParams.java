package mlp;

import java.util.ArrayList;

/**
 * A module without input whose output is made of parameters: nbVecs rows (vectors) of size
 * values. The vectors may be parameters of other CPUParams, added by reference with
 * addParametersFrom at an internal cursor; a parameter added twice receives both gradients.
 * Copies read and train the vectors of their origin.
 */
public class CPUParams extends Module {
	protected int nbVecs, size;
	/** Vector r holds slots r*size .. r*size+size-1. */
	protected ArrayList<Parameter> slots = new ArrayList<Parameter>();
	protected int cursor = 0;

	public CPUParams(int nbVecs, int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(0);
		resize(nbVecs);
	}

	public CPUParams(CPUParams org) {
		this(org.nbVecs, org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	/** The module whose vectors this one uses. */
	protected CPUParams src() {
		return origin_module == null ? this : ((CPUParams) origin_module).src();
	}

	private void resize(int n) {
		nbVecs = n;
		while (slots.size() > n * size)
			slots.remove(slots.size() - 1);
		while (slots.size() < n * size)
			slots.add(null);
	}

	@Override
	public Module forwardSharedModule() {
		CPUParams ret = new CPUParams(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUParams(this);
	}

	/** Puts the parameters of other as the next vector(s). */
	public void addParametersFrom(CPUParams other) {
		Parameters p = other.getParamList();
		int first = cursor * size;
		if (first + p.size() > nbVecs * size)
			resize((first + p.size() + size - 1) / size);
		for (int i = 0; i < p.size(); i++)
			slots.set(first + i, p.get(i));
		cursor += (p.size() + size - 1) / size;
	}

	public void reinitCursor() {
		cursor = 0;
	}

	/** n empty vectors, cursor back to 0. */
	public void setNbVecs(int n) {
		slots.clear();
		resize(n);
		cursor = 0;
	}

	public void removeVecAt(int i) {
		for (int k = 0; k < size; k++)
			slots.remove(i * size);
		nbVecs--;
		if (cursor > i)
			cursor--;
	}

	/** No gradient and no update any more for these parameters. */
	public void lockParams() {
		locked = true;
		for (Parameter p : slots)
			if (p != null)
				p.locked = true;
	}

	@Override
	public int getNbInputMatrix() {
		return 0;
	}

	@Override
	public int getNbParams() {
		return nbVecs * size;
	}

	@Override
	public void setParameters(Parameters p) {
		CPUParams s = src();
		s.slots = new ArrayList<Parameter>(p.getParams());
		s.nbVecs = s.slots.size() / size;
		s.cursor = s.nbVecs;
	}

	@Override
	public Parameters getParamList() {
		Parameters p = new Parameters();
		for (Parameter x : src().slots)
			if (x != null)
				p.getParams().add(x);
		return p;
	}

	/** Current values, nbVecs x size. */
	protected CPUMatrix values() {
		CPUParams s = src();
		CPUMatrix m = new CPUMatrix(s.nbVecs, size);
		float[] v = m.getValues();
		for (int r = 0; r < s.nbVecs; r++)
			for (int c = 0; c < size; c++) {
				Parameter p = s.slots.get(r * size + c);
				if (p == null)
					throw new RuntimeException(this + ": vector " + r + " has no parameters");
				v[Matrix.IDX2C(r, c, s.nbVecs)] = p.getVal();
			}
		return m;
	}

	@Override
	public Tensor getParameters() {
		return new Tensor(values());
	}

	/** The output is rebuilt from the current values of the parameters. */
	@Override
	public void forward(Tensor input) {
		CPUMatrix m = values();
		Matrix o = tensor_output.getMatrix(0);
		if (o == null || o.getNumberOfRows() != m.getNumberOfRows())
			tensor_output.setMatrix(0, m);
		else
			System.arraycopy(m.getValues(), 0, ((CPUMatrix) o).getValues(), 0, m.getValues().length);
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
		if (locked)
			return;
		CPUParams s = src();
		float[] d = null;
		if (deltas_output != null)
			d = ((CPUMatrix) deltas_output.getMatrix(0)).getValues();
		for (int r = 0; r < s.nbVecs; r++)
			for (int c = 0; c < size; c++)
				s.slots.get(r * size + c).gradient += (d == null) ? 1 : d[Matrix.IDX2C(r, c, s.nbVecs)];
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
	}

	@Override
	public String toString() {
		return "CPUParams_" + name + ": " + src().nbVecs + "x" + size + (sharedForward ? "_sharedForward" : "");
	}
}
