/*
 * Chains modules: forward hands each module's output to the next, and backward walks them in
 * reverse, giving each module the delta its successor produced. forwardSharedModule registers each
 * shared-forward copy as a listener, and addModule, setModule and clearModules on the origin
 * repeat the edit in every listener using a shared-forward copy of the new module; on a
 * shared-forward copy these edits throw. getParamList gathers the children's lists, and
 * setParameters hands a flat list out over the children that own parameters. getOutput, getDelta
 * and the matrix counts read the last or first child, so they throw on an empty list.
 */
package mlp;

import core.Env;

import java.util.ArrayList;

/**
 * Chains modules: the output of each module is the input of the next. Its output is the output of
 * the last module and its delta the delta of the first one.
 */
public class SequentialModule extends Module {
	protected ArrayList<Module> modules = new ArrayList<Module>();

	public SequentialModule() {
	}

	/** No behaviour depends on flag. */
	public SequentialModule(boolean flag) {
	}

	/** An empty module of the same kind, to make the copies. */
	protected SequentialModule newEmpty() {
		return new SequentialModule();
	}

	public void addModule(Module m) {
		if (sharedForward)
			throw new RuntimeException("Please not call addModule on a shared forward module");
		modules.add(m);
		// For listeners made by forwardSharedModule, the cast holds, and each gets a copy of m at
		// the same index that reuses m's output.
		for (Module l : getListeners())
			((SequentialModule) l).modules.add(m == null ? null : m.forwardSharedModule());
	}

	public void setModule(int i, Module m) {
		if (sharedForward)
			throw new RuntimeException("Please not call setModule on a shared forward module");
		modules.set(i, m);
		for (Module l : getListeners())
			((SequentialModule) l).modules.set(i, m == null ? null : m.forwardSharedModule());
	}

	public Module getModule(int i) {
		return modules.get(i);
	}

	public void clearModules() {
		if (sharedForward)
			throw new RuntimeException("Please not call clearModules on a shared forward module");
		modules.clear();
		for (Module l : getListeners())
			((SequentialModule) l).modules.clear();
	}

	@Override
	public Module forwardSharedModule() {
		// A copy of a shared-forward copy is made from its origin, so every such copy listens to
		// the module that really runs forward.
		if (sharedForward)
			return origin_module.forwardSharedModule();
		SequentialModule ret = newEmpty();
		ret.sharedForward = true;
		ret.origin_module = this;
		ret.name = name + "_sharedForward";
		addListener(ret);
		for (Module m : modules)
			ret.modules.add(m == null ? null : m.forwardSharedModule());
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		if (sharedForward)
			throw new RuntimeException("Please do not copy a shared forward module");
		SequentialModule ret = newEmpty();
		ret.origin_module = this;
		ret.name = name + "_copy";
		// The children are parameter-shared copies, so the copy runs its own forward on the same
		// parameters.
		for (Module m : modules)
			ret.modules.add(m == null ? null : m.parametersSharedModule());
		return ret;
	}

	@Override
	public void forward(Tensor input) {
		if (Env.debug && msgIfDebug.contains("forward"))
			System.out.println(this + " forward input \n" + input);
		Tensor x = input;
		for (Module m : modules) {
			m.forward(x);
			x = m.getOutput();
		}
		if (Env.debug && msgIfDebug.contains("forward"))
			System.out.println(this + " forward output \n" + getOutput());
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
		if (locked)
			return;
		// gradOnly skips the first child's input deltas, which only this module's caller would
		// need.
		backward(input, deltas_output, true);
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		throw new RuntimeException("Don't use backward_computeDeltaInputs with this module please (SequentialModule)....");
	}

	@Override
	public void backward(Tensor input, Tensor deltas_output) {
		// Replaces Module.backward, which would call the throwing backward_computeDeltaInputs;
		// each child checks its own locked flag.
		backward(input, deltas_output, false);
	}

	/** With gradOnly, the first module only updates its gradient (its deltas are not needed). */
	public void backward(Tensor input, Tensor deltas_output, boolean gradOnly) {
		if (msgIfDebug.contains("backward") && Env.debug) {
			System.out.println(this + " backward input : " + input);
			System.out.println(this + " backward delta_output : " + deltas_output);
		}
		Tensor d = deltas_output;
		// With children A and B, this runs B.backward(A's output, deltas_output) and then
		// A.backward(input, B's delta); null deltas_output reaches the last child as deltas of
		// one.
		for (int k = modules.size() - 1; k >= 0; k--) {
			Module m = modules.get(k);
			// Inputs are the outputs left by the last forward, so forward must run first with the
			// same input.
			Tensor in = (k == 0) ? input : modules.get(k - 1).getOutput();
			if (gradOnly && k == 0)
				m.backward_updateGradient(in, d);
			else
				m.backward(in, d);
			d = m.getDelta();
		}
	}

	@Override
	public Tensor getOutput() {
		return modules.get(modules.size() - 1).getOutput();
	}

	@Override
	public Tensor getDelta() {
		return modules.get(0).getDelta();
	}

	@Override
	public int getNbInputMatrix() {
		return modules.get(0).getNbInputMatrix();
	}

	@Override
	public int getNbOutputMatrix() {
		return modules.get(modules.size() - 1).getNbOutputMatrix();
	}

	@Override
	public Parameters getParamList() {
		// A new list is built at each call, so adding to it leaves the modules unchanged; a
		// parameter shared by several children appears once per child.
		Parameters p = new Parameters();
		for (Module m : modules)
			if (m != null)
				p.addSubParamList(m.getParamList());
		return p;
	}

	@Override
	public int getNbParams() {
		int n = 0;
		for (Module m : modules)
			if (m != null && m.origin_module == null)
				n += m.getNbParams();
		return n;
	}

	/** pList is read consecutively over the modules that own parameters (as getNbParams). */
	@Override
	public void setParameters(Parameters pList) {
		if (sharedForward)
			throw new RuntimeException("Please not call setParameters on a shared forward module");
		// n indexes pList: children owning 3, 0 and 2 parameters get entries 0–2 and 3–4, and the
		// middle child keeps its own list.
		int n = 0;
		for (Module m : modules) {
			if (m == null || m.origin_module != null)
				continue;
			int nb = m.getNbParams();
			if (nb > 0) {
				Parameters pars = new Parameters(nb);
				for (int j = 0; j < nb; j++)
					pars.set(j, pList.get(n++));
				m.setParameters(pars);
			}
		}
		// Each child re-reads the values it has just been given.
		paramsChanged();
	}

	@Override
	public void paramsChanged() {
		for (Module m : modules)
			if (m != null)
				m.paramsChanged();
	}

	@Override
	public void clearListeners() {
		super.clearListeners();
		for (Module m : modules)
			if (m != null)
				m.clearListeners();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Children are destroyed before the list is emptied, so each can still drop its own
		// listeners.
		for (Module m : modules)
			if (m != null)
				m.destroy();
		modules.clear();
	}

	@Override
	public String getStructure(int prof) {
		String s = super.getStructure(prof) + "(prof=" + prof + "):\n";
		for (Module m : modules)
			s += (m == null ? "null" : m.getStructure(prof + 1)) + "\n";
		return s;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "_" + name + (sharedForward ? "_sharedForward" : "");
	}
}
