package simon.sd;

/**
 * A node of a breadth-first tree: its depth i and its father s (the root is its own father).
 */
class Pair {
	int i;
	String s;

	Pair(int depth, String father) {
		this.i = depth;
		this.s = father;
	}
}
