package thibault.simRelationalBanditSecondVersion;

import core.Env;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Relational bandit data: each arm is a Node whose value at step t is +1 or -1, drawn from its
 * predecessors' values at t-1 (probit link):
 * r_i(t) = 1 if bias_i + sum_j w_ji r_j(t-1) + N(0, var_i) > 0, else -1.
 * Each ordered pair of distinct arms is linked with probability probLink, with a weight
 * uniform in [-1,1].
 */
public class DataGeneratorRelationalBandit {
	int nbArms;
	double probLink;
	ArrayList<Node> nodes;

	public DataGeneratorRelationalBandit(int nbArms) {
		this.nbArms = nbArms;
		this.probLink = 0.1;
		this.nodes = new ArrayList<Node>();
		for (int i = 0; i < nbArms; i++) {
			Node n = new Node(i);
			n.var = 1.0;
			nodes.add(n);
		}
		for (Node n : nodes)
			for (Node m : nodes)
				if (n != m && Env.random() < probLink) {
					double w = 2 * Env.random() - 1;
					n.Succ.put(m, w);
					m.Pred.put(n, w);
				}
	}

	/**
	 * Writes dir/sim.txt: one line per step, "0,v0;1,v1;...;K-1,vK-1".
	 */
	public void genere(String dir, int nbTimeStep) throws IOException {
		Random noise = new Random((long) (Env.random() * Long.MAX_VALUE));
		PrintStream p = new PrintStream(new File(dir + "/sim.txt"));
		for (int t = 0; t < nbTimeStep; t++) {
			for (Node n : nodes)
				n.r0 = n.r;
			StringBuilder s = new StringBuilder();
			for (Node n : nodes) {
				double v = n.bias + Math.sqrt(n.var) * noise.nextGaussian();
				for (Map.Entry<Node, Double> e : n.Pred.entrySet())
					v += e.getValue() * e.getKey().r0;
				n.r = v > 0 ? 1.0 : -1.0;
				s.append(n.Id + "," + n.r + (n.Id < nbArms - 1 ? ";" : ""));
			}
			p.println(s);
		}
		p.close();
	}
}
