/*
 * Checks MultinomialFixedN's density for n = 3 against a hand-computed multinomial probability,
 * with the parameters given as source (lambda), natural (theta) and expectation (eta) vectors.
 */
package jMEF;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MultinomialFixedNTest {

	/** n = 3, x = (1,2,0), lambda = (0.2,0.5,0.3): 3!/(1!2!0!) * 0.2 * 0.5^2 = 0.15, in all three coordinate systems. */
	@Test
	void densityMatchesTheMultinomialProbability() {
		MultinomialFixedN m = new MultinomialFixedN(3);
		PVector x = new PVector(3);
		x.array = new double[] {1, 2, 0};
		PVector lambda = new PVector(3);
		lambda.array = new double[] {0.2, 0.5, 0.3};
		// The type tells density which coordinate system lambda is given in.
		lambda.type = Parameter.TYPE.SOURCE_PARAMETER;
		assertEquals(0.15, m.density(x, lambda), 1e-12);
		assertEquals(0.15, m.density(x, m.Lambda2Theta(lambda)), 1e-12);
		assertEquals(0.15, m.density(x, m.Lambda2Eta(lambda)), 1e-12);
	}
}
