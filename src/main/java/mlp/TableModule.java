package mlp;

import core.Env;

/**
 * Runs modules side by side. The input is split in order, each module taking its
 * getNbInputMatrix() next matrices (0 for a module such as CPUParams); the output is the
 * concatenation of the outputs of the modules, and the delta that of their deltas.
 */
public class TableModule extends SequentialModule {

	public TableModule() {
	}

	@Override
	protected SequentialModule newEmpty() {
		return new TableModule();
	}

	/** Matrices from..from+n-1 of t (empty when t is null and n is 0). */
	static Tensor part(Tensor t, int from, int n) {
		if (t == null)
			return n == 0 ? new Tensor(0) : null;
		Tensor r = new Tensor(n);
		for (int i = 0; i < n; i++)
			r.setMatrix(i, t.getMatrix(from + i));
		return r;
	}

	@Override
	public void forward(Tensor input) {
		if (Env.debug && msgIfDebug.contains("forward"))
			System.out.println(this + " forward input \n" + input);
		int x = 0;
		for (Module m : modules) {
			int n = m.getNbInputMatrix();
			m.forward(part(input, x, n));
			x += n;
		}
		if (Env.debug && msgIfDebug.contains("forward"))
			System.out.println(this + " forward output \n" + getOutput());
	}

	@Override
	public void backward(Tensor input, Tensor deltas_output, boolean gradOnly) {
		if (msgIfDebug.contains("backward") && Env.debug) {
			System.out.println(this + " backward input : " + input);
			System.out.println(this + " backward delta_output : " + deltas_output);
		}
		int x = 0, y = 0;
		for (Module m : modules) {
			int n = m.getNbInputMatrix(), o = m.getNbOutputMatrix();
			Tensor in = part(input, x, n);
			Tensor d = deltas_output == null ? null : part(deltas_output, y, o);
			if (gradOnly)
				m.backward_updateGradient(in, d);
			else
				m.backward(in, d);
			x += n;
			y += o;
		}
	}

	@Override
	public Tensor getOutput() {
		Tensor t = new Tensor(getNbOutputMatrix());
		int x = 0;
		for (Module m : modules) {
			Tensor o = m.getOutput();
			for (int i = 0; i < m.getNbOutputMatrix(); i++)
				t.setMatrix(x++, o.getMatrix(i));
		}
		return t;
	}

	@Override
	public Tensor getDelta() {
		Tensor t = new Tensor(getNbInputMatrix());
		int x = 0;
		for (Module m : modules) {
			int n = m.getNbInputMatrix();
			Tensor d = n > 0 ? m.getDelta() : null;
			for (int i = 0; i < n; i++)
				t.setMatrix(x++, d.getMatrix(i));
		}
		return t;
	}

	@Override
	public int getNbInputMatrix() {
		int n = 0;
		for (Module m : modules)
			n += m.getNbInputMatrix();
		return n;
	}

	@Override
	public int getNbOutputMatrix() {
		int n = 0;
		for (Module m : modules)
			n += m.getNbOutputMatrix();
		return n;
	}
}
