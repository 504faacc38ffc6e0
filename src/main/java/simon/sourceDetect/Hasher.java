/*
 * Sums a string's char codes into an int, so anagrams hash equal.
 */
package simon.sourceDetect;

public class Hasher {

	public static int hash(String s) {
		char[] t = s.toCharArray();
		int x = 0;
		for (char c : t) {
			x += c;
		}
		return x;
	}
}
