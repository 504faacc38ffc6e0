/*
 * Runs the two recurrent demos through their learn methods, with output discarded, an empty stdin
 * and a random generator seeded with 1. Anonymous subclasses override backward to record each
 * loss, or to run a finite-difference check. In some tests they throw Stop to end training early.
 */
package mlp.recurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import core.Env;
import mlp.Parameter;
import mlp.Tensor;

/** The two recurrent training demos, run through the classes their mains drive. */
class RecurrentDemosTest {
	private PrintStream out;
	private java.io.InputStream in;

	@BeforeEach
	void quiet() {
		out = System.out;
		in = System.in;
		// An empty stdin gives end of input at once to any prompt, so learn never blocks on the
		// keyboard.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Env.reinitRandom(1);
	}

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setIn(in);
		// Env.debug is static, so resetting it keeps one test's setting from reaching the next.
		Env.debug = false;
	}

	/**
	 * An unchecked exception, so it can leave learn from inside backward; assertThrows then
	 * catches it.
	 */
	static class Stop extends RuntimeException {
	}

	/** Runs to its end (no keyboard input) and separates the two orders: the hinge loss reaches 0. */
	@Test
	void normalizedSumDemoLearnsTheOrder() {
		ArrayList<Float> losses = new ArrayList<>();
		CPURecurrentNormalizedSumTest t = new CPURecurrentNormalizedSumTest() {
			@Override
			public void backward() {
				// getLossValue here is the loss of the forward pass just done, recorded before its
				// backward.
				losses.add(getLossValue());
				super.backward();
			}
		};
		t.learn();
		assertTrue(losses.get(0) > 0.5f, "first loss " + losses.get(0));
		assertEquals(0f, losses.get(losses.size() - 1), 1e-6);
	}

	/** The negative log-likelihood of the character model goes down. */
	@Test
	void oneStateRecurrentDemoLowersTheLoss() {
		ArrayList<Float> losses = new ArrayList<>();
		OneStateRecurrentNeuralTest t = new OneStateRecurrentNeuralTest() {
			@Override
			public void backward() {
				losses.add(getLossValue());
				// Training stops at the 300th loss, before that step's backward.
				if (losses.size() == 300)
					throw new Stop();
				super.backward();
			}
		};
		assertThrows(Stop.class, t::learn);
		assertTrue(losses.get(299) < 0.5 * losses.get(0), losses.get(0) + " -> " + losses.get(299));
	}

	/** Backpropagation through time in the demo's network agrees with finite differences. */
	@Test
	void oneStateRecurrentGradientMatchesFiniteDifferences() {
		OneStateRecurrentNeuralTest t = new OneStateRecurrentNeuralTest() {
			@Override
			public void backward() {
				// Runs a single backward through the unrolled network, checks every parameter's
				// gradient against central differences with h = 0.01, then throws Stop to end
				// learn.
				for (Parameter p : params.getParams())
					p.gradient = 0;
				global.backward_updateGradient(new Tensor(0));
				float h = 1e-2f;
				for (Parameter p : params.getParams()) {
					float v = p.getVal();
					p.setVal(v + h);
					forward();
					float up = getLossValue();
					p.setVal(v - h);
					forward();
					float down = getLossValue();
					p.setVal(v);
					float num = (up - down) / (2 * h);
					assertEquals(num, p.gradient, 2e-3 + 1e-2 * Math.abs(num));
				}
				throw new Stop();
			}
		};
		assertThrows(Stop.class, t::learn);
	}
}
