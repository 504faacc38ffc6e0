/*
 * Holds a graph node: an id, the numeric fields r, r0 and var, a bias of 0.1 times Env.random(),
 * and predecessor and successor maps from node to double.
 */
package thibault.simRelationalBanditSecondVersion;

import core.Env;

import java.util.HashMap;

public class Node {

	public int Id;
	public double bias;
	public double var;		
	public double r;
	public double r0;
	public HashMap<Node,Double> Pred;
	public HashMap<Node,Double> Succ;
	
	public Node(int Id){
		this.Id=Id;
		this.r=0;
		this.r0=0;
		this.Pred=new HashMap<Node,Double>();
		this.Succ=new HashMap<Node,Double>();
		this.bias=0.1*Env.random();
	}
}
