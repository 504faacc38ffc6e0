package mlp;

import core.Env;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A list of Parameter. The allocateNewParamsFor methods create the parameters a module needs,
 * append them to this list and hand them to the module.
 */
public class Parameters {
	protected ArrayList<Parameter> params = new ArrayList<Parameter>();

	public Parameters() {
	}

	/** n empty slots, to be filled with set. */
	public Parameters(int n) {
		for (int i = 0; i < n; i++)
			params.add(null);
	}

	public Parameter get(int i) {
		return params.get(i);
	}

	public void set(int i, Parameter p) {
		params.set(i, p);
	}

	public int size() {
		return params.size();
	}

	public ArrayList<Parameter> getParams() {
		return params;
	}

	public void addSubParamList(Parameters p) {
		params.addAll(p.params);
	}

	/** Each parameter once, in list order. */
	ArrayList<Parameter> distinct() {
		IdentityHashMap<Parameter, Boolean> seen = new IdentityHashMap<Parameter, Boolean>();
		ArrayList<Parameter> r = new ArrayList<Parameter>();
		for (Parameter p : params)
			if (p != null && seen.put(p, true) == null)
				r.add(p);
		return r;
	}

	/** 0 freezes every parameter of the list. */
	public void setMaxMove(float m) {
		for (Parameter p : params)
			p.maxMove = m;
	}

	/** Default initial value: uniform in [-0.1,0.1]. */
	static float defaultValue() {
		return (float) (Env.random() * 0.2 - 0.1);
	}

	/** Resizes the list in place to n parameters; new ones get a default value within [min,max]. */
	public void adjustParameters(int n, float min, float max) {
		while (params.size() > n)
			params.remove(params.size() - 1);
		while (params.size() < n)
			params.add(new Parameter(defaultValue(), min, max));
	}

	/** Creates m.getNbParams() parameters from vals (one value for all, or one each), bounds [min,max]. */
	protected void allocate(Module m, float[] vals, float min, float max) {
		int n = m.getNbParams();
		Parameters p = new Parameters();
		for (int i = 0; i < n; i++)
			p.params.add(new Parameter(vals == null ? defaultValue() : vals[vals.length == 1 ? 0 : i], min, max));
		params.addAll(p.params);
		m.setParameters(p);
		m.paramsChanged();
	}

	public void allocateNewParamsFor(Module m) {
		allocate(m, null, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
	}

	public void allocateNewParamsFor(Module m, float[] vals) {
		allocate(m, vals, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
	}

	public void allocateNewParamsFor(Module m, float val) {
		allocate(m, new float[] {val}, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
	}

	/** Default values, kept within [min,max]. */
	public void allocateNewParamsFor(Module m, float min, float max) {
		allocate(m, null, min, max);
	}

	public void allocateNewParamsFor(Module m, float val, float min, float max) {
		allocate(m, new float[] {val}, min, max);
	}

	public void allocateNewParamsFor(Module m, float[] vals, float min, float max) {
		allocate(m, vals, min, max);
	}

	/** Uniform values in [a,b], kept within [min,max]. */
	public void allocateNewParamsFor(Module m, float a, float b, float min, float max) {
		float[] vals = new float[Math.max(1, m.getNbParams())];
		for (int i = 0; i < vals.length; i++)
			vals[i] = (float) (a + (b - a) * Env.random());
		allocate(m, vals, min, max);
	}

	@Override
	public String toString() {
		return "Parameters" + params;
	}
}
