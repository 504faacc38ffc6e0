/*
 * Entry point that builds a ProbitUCB policy, passes 136 to both constructors, and runs
 * CollectContextYahoo with it.
 */
package thibault.YahooCollect;

import java.io.FileNotFoundException;

public class CollectEvalYahoo {

	public static void main(String[] args) throws FileNotFoundException, Exception {
		PolicyCtxtYahoo p = new ProbitUCB(136,1,2);
		CollectContextYahoo c = new CollectContextYahoo(p,136);
		c.run();
	}
}
