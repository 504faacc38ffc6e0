/*
 * A point in d-dimensional space with a current contamination time tCont and a running total
 * tContSum, which the diffusion simulations use to average over repeated runs.
 */
package thibault.SimulationHeatDiff;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public class UserBis {
	
	public int id;
	public int d;
	public RealVector coord;
	public double tCont; // temps de contamination
	public double tContSum;

	//Constructeur
	public UserBis(int id, int d) {
		this.id = id;
		this.d = d;
		// Coordinates start at zero and are filled in by the simulations' generators.
		this.coord = new ArrayRealVector(new double[d]);
		// The same value is restored to non-seed users by the simulations' reinit.
		this.tCont = 200000000;
		this.tContSum = 0.0;
	}
	
	public void printUser() {
		// Prints the id followed by each coordinate, separated by tabs.
		String c = this.id+"\t";
		for (int i=0; i<this.coord.getDimension(); i++) {
			c = c + this.coord.getEntry(i) + "\t";
		}
		System.out.println(c);
	}

}
