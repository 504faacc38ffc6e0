/*
 * Tests the CPURepeatRows demo's printed matrices, and checks backpropagation in a small
 * two-branch model against finite differences. It then checks that a forward-shared copy in
 * GatherMatrixTester matches the graph and trains the same parameters. Finally it checks how
 * parameter updates treat max moves, bounds, locks and parameters shared across rows. Each test
 * runs with output discarded, an empty stdin and the shared random generator seeded with 1; the
 * old streams come back after it.
 */
package mlp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import core.Env;

/** The CPURepeatRows demo and the rules the framework rests on: gradients, shared copies, updates. */
class FrameworkTest {
	private PrintStream out;
	private InputStream in;

	@BeforeEach
	void quiet() {
		out = System.out;
		in = System.in;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		// An empty stdin gives end of input at once to any demo that reads the keyboard.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Env.reinitRandom(1);
	}

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setIn(in);
	}

	@Test
	void repeatRowsDemoPrintsRepeatedRowsAndSummedDeltas() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		CPURepeatRows.main(new String[0]);
		// l[1] and l[10] are not checked; l[11] opens the second matrix printed.
		String[] l = b.toString().split("\n");
		assertEquals("CPUMatrix 9x3", l[0]);
		assertEquals("4.0\t4.0\t4.0", l[2]);
		for (int r = 3; r <= 5; r++)
			assertEquals("4.0\t1.0\t4.0", l[r]);
		assertEquals("4.0\t4.0\t4.0", l[9]);
		assertEquals("CPUMatrix 3x3", l[11]);
		assertEquals("4.0\t4.0\t4.0", l[12]);
		assertEquals("6.0\t6.0\t8.0", l[13]);
		assertEquals("8.0\t8.0\t8.0", l[14]);
	}

	/**
	 * Logistic loss over 4 rows built from two parameter vectors (each used twice), through a
	 * table of two branches gathered side by side.
	 */
	static class Tiny extends MLPModel {
		/**
		 * a and b are 1x3 parameter rows; x stacks them as a, b, a, b, so each parameter feeds two
		 * of the four rows.
		 */
		CPUParams a = new CPUParams(1, 3), b = new CPUParams(1, 3);
		TableModule t = new TableModule();

		Tiny() {
			params.allocateNewParamsFor(a);
			params.allocateNewParamsFor(b);
			CPUParams x = new CPUParams(4, 3);
			x.addParametersFrom(a);
			x.addParametersFrom(b);
			x.addParametersFrom(a);
			x.addParametersFrom(b);
			SequentialModule left = new SequentialModule();
			left.addModule(new CPULinear(3, 2));
			left.addModule(new CPULogistic(2));
			SequentialModule right = new SequentialModule();
			right.addModule(new CPULinear(3, 3));
			right.addModule(new CPUSoftMax(3));
			right.addModule(new CPULog(3));
			t.addModule(left);
			t.addModule(right);
			// Left CPULinear(3,2) has 6 weights and right CPULinear(3,3) has 9, which gives the 15
			// counted after a and b's 6.
			params.allocateNewParamsFor(t);
			CPUMatrix labels = new CPUMatrix(4, 1);
			labels.setValue(0, 0, 1);
			labels.setValue(1, 0, -1);
			labels.setValue(2, 0, 1);
			labels.setValue(3, 0, -1);
			global.addModule(x);
			// The branches get 2 and 3 columns, and the gather joins them into 5. CPUAverageCols
			// mode 2 sums those columns into one score per row. That score times the label ±1 goes
			// through log-sigmoid, and the row mean times -1 is the loss.
			global.addModule(new CPUCopyMatrix(3, 2));
			global.addModule(t);
			global.addModule(new CPUGatherMatrix(2));
			global.addModule(new CPUAverageCols(5, 2));
			global.addModule(new CPUTimesVals(1, labels));
			global.addModule(new CPULogistic(1));
			global.addModule(new CPULog(1));
			global.addModule(new CPUAverageRows(1));
			global.addModule(new CPUTimesVals(1, -1));
		}

		@Override
		public void forward() {
			global.forward(new Tensor(0));
		}

		@Override
		public void backward() {
			global.backward_updateGradient(new Tensor(0));
		}

		@Override
		public void load() throws IOException {
		}

		@Override
		public void save() throws IOException {
		}
	}

	/**
	 * Gradients are zeroed first because backward adds to them. Each is then compared with the
	 * central difference (L(v+h) - L(v-h)) / 2h, with h = 0.01.
	 */
	static void checkGradient(MLPModel m) {
		for (Parameter p : m.getParams().getParams())
			p.gradient = 0;
		m.forward();
		m.backward();
		float h = 1e-2f;
		for (Parameter p : m.getParams().getParams()) {
			float v = p.getVal();
			p.setVal(v + h);
			m.forward();
			float up = m.getLossValue();
			p.setVal(v - h);
			m.forward();
			float down = m.getLossValue();
			p.setVal(v);
			float num = (up - down) / (2 * h);
			assertEquals(num, p.gradient, 1e-3 + 1e-2 * Math.abs(num));
		}
	}

	@Test
	void gradientsMatchFiniteDifferencesAndDescentLowersTheLoss() {
		Tiny m = new Tiny();
		assertEquals(6 + 15, m.getParams().size());
		checkGradient(m);
		m.forward();
		float before = m.getLossValue();
		// Gradient steps of constant size 0.5; the loss must end below 75% of its start.
		Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getConstantLine(0.5)).optimize(m, 0, 300, 10, false);
		m.forward();
		assertTrue(m.getLossValue() < 0.75 * before, before + " -> " + m.getLossValue());
		checkGradient(m);
	}

	/**
	 * The tester's copy of the whole graph, made before the parameters exist, gives the same output
	 * as the graph and trains the shared parameters through its own backward.
	 */
	@Test
	void forwardSharedCopyFollowsTheOriginalAndTrainsItsParameters() {
		// GatherMatrixTester's global graph and its copy copie are compared on their first output
		// value.
		GatherMatrixTester t = new GatherMatrixTester();
		t.forward();
		assertEquals(t.global.getOutput().getMatrix(0).getValue(0, 0), t.copie.getOutput().getMatrix(0).getValue(0, 0));
		float[][] g = new float[2][t.getParams().size()];
		for (int k = 0; k < 2; k++) {
			for (Parameter p : t.getParams().getParams())
				p.gradient = 0;
			// The first pass backpropagates the original graph directly, and the second goes
			// through the tester's own backward. Equal gradients show that the copy reaches the
			// same shared parameters.
			if (k == 0)
				t.global.backward_updateGradient(t.in);
			else
				t.backward();
			for (int i = 0; i < g[k].length; i++)
				g[k][i] = t.getParams().get(i).gradient;
		}
		assertArrayEquals(g[0], g[1]);
		// A nonzero gradient keeps the equality from passing on two all-zero arrays.
		assertNotEquals(0f, g[1][0]);
		float before = t.getLossValue();
		Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getConstantLine(0.1)).optimize(t, 0, 200, 10, false);
		t.forward();
		assertTrue(t.getLossValue() < before, before + " -> " + t.getLossValue());
		assertEquals(t.global.getOutput().getMatrix(0).getValue(0, 0), t.copie.getOutput().getMatrix(0).getValue(0, 0));
	}

	@Test
	void updatesFollowMaxMoveBoundsAndLocks() {
		// Five single parameters start at 1, and all move with direction 3 at step 1. free goes to
		// 4; frozen (max move 0) stays at 1; capped moves by 0.5 to 1.5; bounded is clipped to its
		// upper bound of 2; locked stays at 1.
		Parameters ps = new Parameters();
		CPUParams free = new CPUParams(1, 1), frozen = new CPUParams(1, 1), capped = new CPUParams(1, 1),
				bounded = new CPUParams(1, 1), locked = new CPUParams(1, 1);
		ps.allocateNewParamsFor(free, 1f);
		ps.allocateNewParamsFor(frozen, 1f);
		frozen.getParamList().setMaxMove(0);
		ps.allocateNewParamsFor(capped, 1f);
		capped.getParamList().setMaxMove(0.5f);
		ps.allocateNewParamsFor(bounded, 1f, 0f, 2f);
		ps.allocateNewParamsFor(locked, 1f);
		locked.lockParams();
		for (Parameter p : ps.getParams())
			p.direction = 3;
		free.updateParameters(1);
		frozen.updateParameters(1);
		capped.updateParameters(1);
		bounded.updateParameters(1);
		locked.updateParameters(1);
		assertEquals(4f, ps.get(0).getVal());
		assertEquals(1f, ps.get(1).getVal());
		assertEquals(1.5f, ps.get(2).getVal());
		assertEquals(2f, ps.get(3).getVal());
		assertEquals(1f, ps.get(4).getVal());
		// a locked module adds no gradient; a parameter used in two rows gets both deltas
		locked.forward(null);
		locked.backward(new Tensor(0));
		assertEquals(0f, ps.get(4).gradient);
		// free appears in both rows, and the empty delta tensor gives each row 1, so free collects
		// 1 + 1 = 2.
		CPUParams twice = new CPUParams(2, 1);
		twice.addParametersFrom(free);
		twice.addParametersFrom(free);
		twice.forward(new Tensor(0));
		twice.backward(new Tensor(0));
		assertEquals(2f, ps.get(0).gradient);
	}

	/** A parameter shared by several rows moves once per update, whatever the module lists. */
	@Test
	void sharedParametersMoveOncePerUpdate() {
		// Parameter 0 belongs to a, which x lists twice. Still, updateParams(0.5) moves it by 0.5,
		// and one more x.updateParameters moves it 0.5 more, not 1.
		Tiny m = new Tiny();
		for (Parameter p : m.getParams().getParams())
			p.direction = 1;
		float v = m.getParams().get(0).getVal();
		m.updateParams(0.5);
		assertEquals(v + 0.5f, m.getParams().get(0).getVal(), 1e-6);
		CPUParams x = (CPUParams) m.global.getModule(0);
		x.updateParameters(0.5);
		assertEquals(v + 1f, m.getParams().get(0).getVal(), 1e-6);
	}
}
