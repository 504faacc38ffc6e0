package elie.dataGenerator.Representations;

import java.util.Arrays;

/*
 * Binary representation (one boolean per feature) of an item or a user, packed 64 features a word
 */
public class Representation {

	private long[] bits = new long[0];

	/**
	 * Adds feature index (features are added in order, from 0).
	 */
	public void add(int index, boolean value) {
		set(index, value);
	}

	public void set(int index, boolean value) {
		if (index / 64 >= bits.length) {
			bits = Arrays.copyOf(bits, index / 64 + 1);
		}
		if (value) {
			bits[index / 64] |= 1L << index;
		} else {
			bits[index / 64] &= ~(1L << index);
		}
	}

	public long[] getBits() {
		return bits;
	}
}
