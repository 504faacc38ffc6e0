package jgibblda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import thibault.SNCollect.GlobVar;

/** The shipped model, loaded and queried the way CollectContextPartiallyHidden does. */
class InferencerTest {

	private static Model infer(String... docs) throws Exception {
		LDACmdOption ldaOption = new LDACmdOption();
		ldaOption.est = false;
		ldaOption.estc = false;
		ldaOption.inf = true;
		ldaOption.dir = GlobVar.LDADirUS;
		ldaOption.niters = 20;
		ldaOption.modelName = GlobVar.LDANameUS;
		Inferencer inferencer = new Inferencer();
		inferencer.init(ldaOption);
		return inferencer.inference(docs);
	}

	private static int argmax(double[] v) {
		int best = 0;
		for (int k = 1; k < v.length; k++)
			if (v[k] > v[best]) best = k;
		return best;
	}

	@Test
	void oneTopicDocumentLandsOnThatTopic() throws Exception {
		Model m = infer("football goal match stadium goal", "guitar concert album song");
		assertEquals(20, m.theta[0].length);
		assertEquals(1, argmax(m.theta[0]));
		assertEquals(2, argmax(m.theta[1]));
	}

	@Test
	void documentWithoutKnownWordGetsThePriorMean() throws Exception {
		Model m = infer("lorem ipsum", "", "election vote senate");
		for (int d = 0; d < 2; d++)
			for (double t : m.theta[d])
				assertEquals(1.0 / 20, t, 1e-12);
		assertEquals(0, argmax(m.theta[2]));
	}
}
