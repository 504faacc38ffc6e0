package thibault.simRelationalBandit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * Logistic regression fitted separately per arm; each arm keeps its own theta and learning rate
 * rho.
 */
class LogisticRegressor extends Regressor {
	public LogisticRegressor(ArrayList<TreeMap<Integer, Double>> outputs, ArrayList<TreeMap<Integer, RealVector>> inputs) {
		super(outputs, inputs);
	}
	
	@Override
	public void computeLoss() {
		double loss=0;
		for(int i=0; i<nbArms; i++) {
			for(Integer t: outputs.get(i).keySet()) {
				// Logistic loss summed over every arm and every recorded step. A margin y·θ·x of 0
				// adds log 2 ≈ 0.693; a large positive margin adds close to 0.
				loss+=Math.log(1+Math.exp(-outputs.get(i).get(t)*thetas.get(i).dotProduct(inputs.get(i).get(t))));
			}
		}
		this.loss=loss;
	}
	
	// computes the full gradient for arm j and applies one descent step to its theta
	@Override
	public RealVector computeGradient(int j) {
		RealVector g = new ArrayRealVector(new double[this.nbArms]);
		for(int i=0; i<nbArms; i++) {
			g.setEntry(i,0);
		}
		for(Integer t: outputs.get(j).keySet()) {
			// Each step adds x·y/(1+exp(y·θ·x)). That is the negative gradient of its loss term,
			// which the mapMultiply(-1.0) below flips back.
			g=g.add(inputs.get(j).get(t).mapMultiply(outputs.get(j).get(t)/(1+Math.exp(outputs.get(j).get(t)*thetas.get(j).dotProduct(inputs.get(j).get(t))))));
		}
		g = g.mapMultiply(-1.0);
		// The step is applied here, so arms are updated one after another within each pass.
		thetas.set(j, thetas.get(j).subtract(g.mapMultiply(rho)));
		return g;
	}
	
	// computes the gradient for arm j on the single example t and applies one descent step
	@Override
	public RealVector computeGradientSto(int j, int t) {
		RealVector g = new ArrayRealVector(new double[this.nbArms]);
		g=inputs.get(j).get(t).mapMultiply(outputs.get(j).get(t)/(1+Math.exp(outputs.get(j).get(t)*thetas.get(j).dotProduct(inputs.get(j).get(t)))));
		g=g.mapMultiply(-1);
		thetas.set(j, thetas.get(j).subtract(g.mapMultiply(rho)));
		return g;
	}

	@Override
	public void optimizeAllAtOnce() {
		for(int n = 0; n < nbSteps; n++) {			
			for(int i = 0; i < nbArms; i++) {
				this.computeGradient(i);
			}
			this.computeLoss();
			if(n % 10 == 0) System.out.println(n+" "+loss);
		}
		for(int i=0; i<nbArms; i++) {
			System.out.println(this.thetas.get(i));
		}
	}

	@Override
	public void optimizeSto() {
		int nbEx = 0;
		// One epoch draws as many samples as there are (arm, step) pairs.
		for(int j=0; j<nbArms; j++) {
			for(Integer t: outputs.get(j).keySet()) {
				nbEx++;
			}
		}
		for(int e = 0; e < nbEpoch; e++) {	
			for(int n = 0; n < nbEx; n++) {	
				Random r=new Random();
				// The arm is drawn uniformly first and then a step within it. Every arm needs at
				// least one step, because nextInt(0) throws.
				int i = r.nextInt(nbArms);
				List<Integer> keys = new ArrayList<Integer>(outputs.get(i).keySet());
				int t = keys.get(r.nextInt(keys.size()));
				this.computeGradientSto(i, t);
			}
			this.computeLoss();
			System.out.println(e+" "+loss);
		}
		
	}
}
