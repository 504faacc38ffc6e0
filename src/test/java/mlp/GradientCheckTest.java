/*
 * Checks the modules against central finite differences. For a random weight tensor w, the deltas
 * from backward with w must match the numeric derivatives of sum_k w_k.out_k. The check also
 * compares null deltas with deltas of 1, and a forward-shared copy with the original. Further
 * tests work broadcasting and squared norms by hand, and compare the device and sparse linear
 * modules with their CPU twins.
 */
package mlp;

import static org.junit.jupiter.api.Assertions.*;
import static mlp.ModulesTest.m;
import static mlp.ModulesTest.same;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import simon.mlp.CPUL2Dist2;

/**
 * The modules of the sytaVia, simon and fdms models against central finite differences: the
 * input deltas (and parameter gradients) of the loss sum_k w_k.out_k, for random w. Null deltas
 * must act as deltas of 1, and a forward shared copy must give the same output and deltas.
 */
class GradientCheckTest {
	static final float H = 1e-2f;
	/**
	 * A fixed seed keeps the random inputs and weights the same on every run.
	 */
	final Random rnd = new Random(3);

	CPUMatrix rand(int rows, int cols, float lo, float hi) {
		CPUMatrix r = new CPUMatrix(rows, cols);
		float[] v = r.getValues();
		for (int i = 0; i < v.length; i++)
			v[i] = lo + (hi - lo) * rnd.nextFloat();
		return r;
	}

	/**
	 * Since d loss / d out equals w, backward with deltas w should yield exactly this loss's
	 * gradient.
	 */
	static double loss(Module mod, Tensor in, Tensor w) {
		mod.forward(in);
		double s = 0;
		for (int k = 0; k < w.getNumberOfMatrices(); k++) {
			float[] o = ((CPUMatrix) mod.getOutput().getMatrix(k)).getValues();
			float[] d = ((CPUMatrix) w.getMatrix(k)).getValues();
			for (int i = 0; i < o.length; i++)
				s += o[i] * d[i];
		}
		return s;
	}

	static void close(double expected, double actual, String what) {
		// The tolerance is 1% of the expected value, with 0.01 as the floor for values near zero.
		assertEquals(expected, actual, 1e-2 * Math.max(1, Math.abs(expected)), what);
	}

	/** Checks mod on inputs; params (may be empty) are its parameters. */
	void check(Module mod, Parameters params, Matrix... inputs) {
		Tensor in = new Tensor(inputs);
		mod.forward(in);
		// Random w drive the check; the ones tensor serves the null-delta comparison further down.
		Tensor w = new Tensor(mod.getNbOutputMatrix()), ones = new Tensor(mod.getNbOutputMatrix());
		for (int k = 0; k < w.getNumberOfMatrices(); k++) {
			Matrix o = mod.getOutput().getMatrix(k);
			w.setMatrix(k, rand(o.getNumberOfRows(), o.getNumberOfColumns(), -1, 1));
			ones.setMatrix(k, new CPUMatrix(o.getNumberOfRows(), o.getNumberOfColumns(), 1));
		}
		// Parameter gradients accumulate, so they are zeroed before the single analytic backward.
		for (Parameter p : params.getParams())
			p.gradient = 0;
		mod.backward(in, w);
		float[] grads = new float[params.size()];
		for (int i = 0; i < grads.length; i++)
			grads[i] = params.get(i).gradient;
		Matrix[] deltas = new Matrix[inputs.length];
		for (int k = 0; k < inputs.length; k++)
			deltas[k] = mod.getDelta().getMatrix(k).copy();

		for (int k = 0; k < inputs.length; k++) {
			float[] v = ((CPUMatrix) inputs[k]).getValues(), d = ((CPUMatrix) deltas[k]).getValues();
			for (int i = 0; i < v.length; i++) {
				// Editing v in place changes the input, because the tensor in holds the same
				// matrices.
				float x = v[i];
				v[i] = x + H;
				double l1 = loss(mod, in, w);
				v[i] = x - H;
				double l2 = loss(mod, in, w);
				v[i] = x;
				close((l1 - l2) / (2 * H), d[i], mod + " input " + k + " entry " + i);
			}
		}
		for (int i = 0; i < grads.length; i++) {
			Parameter p = params.get(i);
			float x = p.getVal();
			p.setVal(x + H);
			double l1 = loss(mod, in, w);
			p.setVal(x - H);
			double l2 = loss(mod, in, w);
			p.setVal(x);
			close((l1 - l2) / (2 * H), grads[i], mod + " parameter " + i);
		}

		mod.forward(in);
		// A null delta must act as a delta of 1, so the result is compared with backward on ones.
		mod.backward(in, null);
		Matrix[] nullDeltas = new Matrix[inputs.length];
		for (int k = 0; k < inputs.length; k++)
			nullDeltas[k] = mod.getDelta().getMatrix(k).copy();
		mod.backward(in, ones);
		for (int k = 0; k < inputs.length; k++)
			same((CPUMatrix) nullDeltas[k], mod.getDelta().getMatrix(k));

		Module copy = mod.forwardSharedModule();
		copy.forward(in);
		// The copy shares its output matrix object with the original rather than filling a new
		// one.
		assertSame(mod.getOutput().getMatrix(0), copy.getOutput().getMatrix(0));
		copy.backward(in, w);
		for (int k = 0; k < inputs.length; k++)
			same((CPUMatrix) deltas[k], copy.getDelta().getMatrix(k));
	}

	void check(Module mod, Matrix... inputs) {
		check(mod, new Parameters(), inputs);
	}

	@Test
	void everyModuleMatchesFiniteDifferences() {
		check(new CPUAddVals(3, 0.5f), rand(2, 3, -1, 1));
		check(new CPUPower(3, 1.5f), rand(2, 3, 0.5f, 2));
		// Inputs in [0.5, 2] keep x^-1 away from its pole at 0.
		check(new CPUPower(1, -1), rand(3, 1, 0.5f, 2));
		check(new CPUExp(3), rand(2, 3, -1, 1));
		check(new CPUTanh(3), rand(2, 3, -1, 1));
		check(new CPUL2Norm(3), rand(2, 3, -1, 1));
		// Fixed values away from zero avoid the kink of |x| there.
		check(new CPUL1Norm(3), m(2, 3, 0.5f, -0.7f, 0.2f, -0.3f, 0.9f, -0.4f));
		check(new CPUTermByTerm(3), rand(2, 3, -1, 1), rand(2, 3, -1, 1));
		// The second input is one column, used against each of the 3 columns of the first.
		check(new CPUTermByTerm(3, 1), rand(2, 3, -1, 1), rand(2, 1, -1, 1));
		check(new CPUTermByTerm(1), rand(3, 1, -1, 1), rand(1, 1, -1, 1));
		check(new CPUAddVecs(2), rand(4, 2, -1, 1), rand(2, 2, -1, 1), rand(1, 2, -1, 1));
		check(new CPUSelectCols(4, new ArrayList<Integer>(Arrays.asList(2, 0, 2)), false), rand(2, 4, -1, 1));
		check(new CPUSelectCols(4, new ArrayList<Integer>(Arrays.asList(3, 1)), true), rand(2, 4, -1, 1));
		check(new CPUMatrixProduct(3, 2), rand(2, 3, -1, 1), rand(3, 2, -1, 1));
		CPUSquareLoss sq = new CPUSquareLoss(2);
		sq.setLabels(new Tensor(m(2, 1, 1, -1)));
		check(sq, rand(2, 2, -1, 1));
		check(new CPUL2Dist2(3), rand(4, 3, -1, 1), rand(2, 3, -1, 1));
		check(new CPUL2Dist2(3), rand(1, 3, -1, 1), rand(3, 3, -1, 1));
		GPULinear gl = new GPULinear(3, 2);
		Parameters gp = new Parameters();
		gp.allocateNewParamsFor(gl, -1, 1, -10, 10);
		check(gl, gp, rand(2, 3, -1, 1));
		check(new GPUTimesVals(3, rand(1, 3, -1, 1)), rand(2, 3, -1, 1));
	}

	/** The broadcasting and norm conventions the models rely on, by hand. */
	@Test
	void blocksAndSquaredDistances() {
		CPUAddVecs add = new CPUAddVecs(1);
		// Row 0 of the 2-row vector is added to the first two rows and row 1 to the last two:
		// 1+10, 2+10, 3+20, 4+20.
		add.forward(new Tensor(m(4, 1, 1, 2, 3, 4), m(2, 1, 10, 20)));
		same(m(4, 1, 11, 12, 23, 24), add.getOutput().getMatrix(0));
		CPUL2Norm n = new CPUL2Norm(2);
		n.forward(new Tensor(m(1, 2, 3, 4)));
		// The squared norm: 3^2 + 4^2 = 25.
		same(m(1, 1, 25), n.getOutput().getMatrix(0));
		CPUL2Dist2 d = new CPUL2Dist2(2);
		d.forward(new Tensor(m(1, 2, 1, 2), m(2, 2, 4, 6, 1, 3)));
		// Squared distances from (1,2): to (4,6) it is 9 + 16 = 25, and to (1,3) it is 0 + 1 = 1.
		same(m(2, 1, 25, 1), d.getOutput().getMatrix(0));
	}

	/** The stand-ins of the device modules give what their CPU twins give; sparse rows too. */
	@Test
	void deviceAndSparseLinearsAgreeWithCPULinear() {
		float[] w = {0.5f, -1, 2, 0.25f, 1.5f, -0.75f};
		// The dense x and the sparse sx hold the same entries: (0,0)=1, (1,2)=2 and (2,1)=1.
		CPUMatrix x = m(3, 3, 1, 0, 0, 0, 0, 2, 0, 1, 0);
		CPUSparseMatrix sx = new CPUSparseMatrix(3, 3);
		sx.setValue(0, 0, 1);
		sx.setValue(1, 2, 2);
		sx.setValue(2, 1, 1);
		CPUMatrix d = m(3, 2, 1, -1, 0.5f, 2, -3, 1);
		// All four modules get the same weights w, so each is compared with mods[0] on output,
		// delta and weight gradients.
		Module[] mods = {new CPULinear(3, 2), new GPULinear(3, 2), new CPUSparseLinear(3, 2), new GPULinear(3, 2)};
		Matrix[] ins = {x, x, sx, sx};
		Parameters[] ps = new Parameters[4];
		for (int i = 0; i < 4; i++) {
			ps[i] = new Parameters();
			ps[i].allocateNewParamsFor(mods[i], w);
			mods[i].forward(new Tensor(ins[i]));
			mods[i].backward(new Tensor(ins[i]), new Tensor(d));
			same((CPUMatrix) mods[0].getOutput().getMatrix(0), mods[i].getOutput().getMatrix(0));
			same((CPUMatrix) mods[0].getDelta().getMatrix(0), mods[i].getDelta().getMatrix(0));
			for (int k = 0; k < w.length; k++)
				assertEquals(ps[0].get(k).gradient, ps[i].get(k).gradient, 1e-5);
		}
		// CPUSparseLinear must store its weights in the same layout as CPULinear.
		same((CPUMatrix) mods[0].getParameters().getMatrix(0), mods[2].getParameters().getMatrix(0));

		CPUMatrix vals = m(1, 3, 2, -1, 0.5f);
		CPUTimesVals[] tv = {new CPUTimesVals(3, vals), new GPUTimesVals(3, vals), new CPUTimesVals(3, -2f), new GPUTimesVals(3, -2f)};
		for (int i = 0; i < 4; i++) {
			tv[i].forward(new Tensor(x));
			tv[i].backward(new Tensor(x), new Tensor(m(3, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9)));
			// i / 2 * 2 maps 0,1 to 0 and 2,3 to 2, so each GPU module is compared with its CPU
			// twin.
			same((CPUMatrix) tv[i / 2 * 2].getOutput().getMatrix(0), tv[i].getOutput().getMatrix(0));
			same((CPUMatrix) tv[i / 2 * 2].getDelta().getMatrix(0), tv[i].getDelta().getMatrix(0));
		}
	}
}
