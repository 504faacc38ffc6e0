package mlp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The modules of the core against values worked out by hand (forward, then input deltas). */
class ModulesTest {

	/** rows x cols matrix from its values given row by row. */
	static CPUMatrix m(int rows, int cols, float... v) {
		CPUMatrix r = new CPUMatrix(rows, cols);
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				r.setValue(i, j, v[i * cols + j]);
		return r;
	}

	static void same(CPUMatrix expected, Matrix actual) {
		assertEquals(expected.getNumberOfRows(), actual.getNumberOfRows());
		assertEquals(expected.getNumberOfColumns(), actual.getNumberOfColumns());
		for (int i = 0; i < expected.getNumberOfRows(); i++)
			for (int j = 0; j < expected.getNumberOfColumns(); j++)
				assertEquals(expected.getValue(i, j), actual.getValue(i, j), 1e-5, "(" + i + "," + j + ")");
	}

	/** Forward on in, then backward with deltas d (null: deltas of 1); returns the module. */
	static Module run(Module mod, Tensor in, CPUMatrix d) {
		mod.forward(in);
		mod.backward(in, d == null ? null : new Tensor(d));
		return mod;
	}

	@Test
	void modulesComputeTheirValuesAndDeltas() {
		// Linear: X(2x2).W(2x1), W = (1,2) by parameter order IDX2C(i,j,in)
		CPULinear lin = new CPULinear(2, 1);
		Parameters ps = new Parameters();
		ps.allocateNewParamsFor(lin, new float[] {1, 2});
		run(lin, new Tensor(m(2, 2, 1, 1, 3, -1)), m(2, 1, 1, 2));
		same(m(2, 1, 3, 1), lin.getOutput().getMatrix(0));
		same(m(2, 2, 1, 2, 2, 4), lin.getDelta().getMatrix(0));
		assertEquals(1 + 6f, ps.get(0).gradient); // sum of x(r,0)*d(r)
		assertEquals(1 - 2f, ps.get(1).gradient);

		// Gather: side by side, deltas split back
		CPUGatherMatrix g = new CPUGatherMatrix(2);
		run(g, new Tensor(m(2, 1, 1, 2), m(2, 2, 3, 4, 5, 6)), m(2, 3, 1, 2, 3, 4, 5, 6));
		same(m(2, 3, 1, 3, 4, 2, 5, 6), g.getOutput().getMatrix(0));
		same(m(2, 1, 1, 4), g.getDelta().getMatrix(0));
		same(m(2, 2, 2, 3, 5, 6), g.getDelta().getMatrix(1));

		// Rows: mean, sum (mode 2), weighted mean
		CPUMatrix x = m(2, 2, 1, 2, 3, 6);
		CPUAverageRows mean = new CPUAverageRows(2);
		run(mean, new Tensor(x), m(1, 2, 2, 4));
		same(m(1, 2, 2, 4), mean.getOutput().getMatrix(0));
		same(m(2, 2, 1, 2, 1, 2), mean.getDelta().getMatrix(0));
		CPUAverageRows sum = new CPUAverageRows(2, 2);
		run(sum, new Tensor(x), null);
		same(m(1, 2, 4, 8), sum.getOutput().getMatrix(0));
		same(m(2, 2, 1, 1, 1, 1), sum.getDelta().getMatrix(0));
		CPUAverageRows weighted = new CPUAverageRows(2, 1);
		weighted.setWeights(new ArrayList<Float>(Arrays.asList(1f, 3f)));
		run(weighted, new Tensor(x), null);
		same(m(1, 2, 2.5f, 5), weighted.getOutput().getMatrix(0));
		same(m(2, 2, 0.25f, 0.25f, 0.75f, 0.75f), weighted.getDelta().getMatrix(0));

		// Columns: sum (mode 2) and mean
		CPUAverageCols csum = new CPUAverageCols(2, 2);
		run(csum, new Tensor(x), m(2, 1, 1, -1));
		same(m(2, 1, 3, 9), csum.getOutput().getMatrix(0));
		same(m(2, 2, 1, 1, -1, -1), csum.getDelta().getMatrix(0));
		CPUAverageCols cmean = new CPUAverageCols(2, 0);
		run(cmean, new Tensor(x), null);
		same(m(2, 1, 1.5f, 4.5f), cmean.getOutput().getMatrix(0));

		// Weighted sum of two matrices
		CPUSum s = new CPUSum(2, 2, new float[] {1, -1});
		run(s, new Tensor(x, m(2, 2, 1, 1, 1, 1)), m(2, 2, 1, 2, 3, 4));
		same(m(2, 2, 0, 1, 2, 5), s.getOutput().getMatrix(0));
		same(m(2, 2, -1, -2, -3, -4), s.getDelta().getMatrix(1));

		// Times a scalar, then a column repeated over the columns
		CPUTimesVals tv = new CPUTimesVals(2, -2f);
		run(tv, new Tensor(x), null);
		same(m(2, 2, -2, -4, -6, -12), tv.getOutput().getMatrix(0));
		same(m(2, 2, -2, -2, -2, -2), tv.getDelta().getMatrix(0));
		tv.setVals(m(2, 1, 10, -1));
		run(tv, new Tensor(x), m(2, 2, 1, 2, 3, 4));
		same(m(2, 2, 10, 20, -3, -6), tv.getOutput().getMatrix(0));
		same(m(2, 2, 10, 20, -3, -4), tv.getDelta().getMatrix(0));

		// Log
		CPULog log = new CPULog(2);
		run(log, new Tensor(m(1, 2, 1, 4)), m(1, 2, 2, 2));
		same(m(1, 2, 0, (float) Math.log(4)), log.getOutput().getMatrix(0));
		same(m(1, 2, 2, 0.5f), log.getDelta().getMatrix(0));

		// Softmax over each row, and over each column (four-argument form, dim 0)
		CPUSoftMax sm = new CPUSoftMax(2);
		float e = (float) (1 / (1 + Math.exp(-1)));
		run(sm, new Tensor(m(2, 2, 1, 0, 5, 5)), m(2, 2, 1, 0, 0, 0));
		same(m(2, 2, e, 1 - e, 0.5f, 0.5f), sm.getOutput().getMatrix(0));
		same(m(2, 2, e * (1 - e), -e * (1 - e), 0, 0), sm.getDelta().getMatrix(0));
		CPUSoftMax smc = new CPUSoftMax(1, 1, 0, false);
		run(smc, new Tensor(m(2, 1, 1, 0)), null);
		same(m(2, 1, e, 1 - e), smc.getOutput().getMatrix(0));
		same(m(2, 1, 0, 0), smc.getDelta().getMatrix(0));

		// Hinge: labels of one column repeated over the columns, margin 1 then 2
		CPUHingeLoss h = new CPUHingeLoss(2);
		h.setLabels(new Tensor(m(2, 1, 1, -1)));
		run(h, new Tensor(m(2, 2, 0.4f, 2, 0.5f, -3)), null);
		same(m(2, 2, 0.6f, 0, 1.5f, 0), h.getOutput().getMatrix(0));
		same(m(2, 2, -1, 0, 1, 0), h.getDelta().getMatrix(0));
		CPUHingeLoss h2 = new CPUHingeLoss(1, 2f);
		run(h2, new Tensor(m(1, 1, 1.5f)), m(1, 1, 3));
		same(m(1, 1, 0.5f), h2.getOutput().getMatrix(0));
		same(m(1, 1, -3), h2.getDelta().getMatrix(0));
	}
}
