/*
 * Fits a logistic model in which arm i's score at time t is its own bias thetasStar[i] plus each
 * other arm j's context entry weighted by 1/d², d being the distance between the two arms' points
 * in coords. Full-batch and stochastic gradient descent move coords and thetasStar in place with
 * step rho and print the loss after each step. The fitted values are then copied into thetas.
 */
package thibault.simRelationalBanditSecondVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

class EmbededLogisticRegressor extends Regressor {

	public EmbededLogisticRegressor(ArrayList<TreeMap<Integer, Double>> outputs, ArrayList<TreeMap<Integer, RealVector>> inputs) {
		super(outputs, inputs);
	}

	@Override
	public void computeLoss(){
		loss=0;
		for(int i=0;i<nbArms;i++){
			for(Integer t:outputs.get(i).keySet()) {
				// Logistic loss log(1+exp(-y·s)): small when reward and score share a sign, large
				// when they differ.
				loss+=Math.log(1+Math.exp(-outputs.get(i).get(t)*thetaiTXit(i,t)));
			}
		}
	}
	
	public double thetaiTXit(int i,int t) {
		double d=0;
		for(int j=0;j<nbArms;j++) {
			// Coinciding coordinates make dij zero and this weight infinite.
			if(i!=j)
				d+=1/Math.pow(dij(i,j), 2)*inputs.get(i).get(t).getEntry(j);
			else
				d+=thetasStar.get(i);
		}
		return d;
	}

	public double dij(int i,int j) {
		return coords.get(i).subtract(coords.get(j)).getNorm();
	}


	@Override
	public RealVector computeGradient(int j) {
		RealVector g=new ArrayRealVector(new double[sizeSpace]);
		double gTheta=0;
		for(int i=0;i<sizeSpace;i++)
			g.setEntry(i, 0);
		
		for(Integer t:outputs.get(j).keySet()) {
			gTheta+=outputs.get(j).get(t)/(1+Math.exp(outputs.get(j).get(t)*thetaiTXit(j, t)));
		}
				
		// d(1/|c_i−c_j|²)/dc_j = 2(c_i−c_j)/d⁴, and the loss derivative per example is
		// −y/(1+exp(y·s)); the pair (i,j) enters both arm i's and arm j's scores, so both sums
		// feed the same Zij, and the −2 below completes the gradient.
		for(int i=0;i<nbArms;i++) {
			if(i!=j) {
				RealVector Zij=coords.get(i).subtract(coords.get(j)).mapDivide(Math.pow(dij(i,j), 4));
				double d=0.0;
				for(Integer t:outputs.get(i).keySet()) {
					d+=inputs.get(i).get(t).getEntry(j)*outputs.get(i).get(t)/(1+Math.exp(outputs.get(i).get(t)*thetaiTXit(i,t)));
				}
				for(Integer t:outputs.get(j).keySet()) {
					d+=inputs.get(j).get(t).getEntry(i)*outputs.get(j).get(t)/(1+Math.exp(outputs.get(j).get(t)*thetaiTXit(j,t)));
				}
				
				g= g.add(Zij.mapMultiply(d));
			}
		}
		g=g.mapMultiply(-2.0);
		gTheta=-gTheta;
		// Arm j is updated at once, so arms handled later in the same sweep of optimizeAllAtOnce
		// already see its new coordinates and bias; the returned g is the raw gradient before rho.
		coords.set(j, coords.get(j).subtract(g.mapMultiply(rho)));
		thetasStar.set(j, thetasStar.get(j)-rho*gTheta);
		return g;
	}
	
	
	@Override
	public RealVector computeGradientSto(int j,int t){
		return null;
	}
	
	public RealVector computeGradientStoBis(int i,int j,int t) {
		
		if(i==j) {
			double gTheta=-outputs.get(i).get(t)/(1+Math.exp(outputs.get(j).get(t)*thetaiTXit(j, t)));
			thetasStar.set(j, thetasStar.get(j)-rho*gTheta);
		}
		
		RealVector g=new ArrayRealVector(new double[sizeSpace]);
		// Moving c_i changes every pair (i,k), hence the sum over k, with the sign opposite to the
		// single-pair case below.
		if(i==j) {
			for(int k=0;k<nbArms;k++) {
				if(k!=i) {
					RealVector Zik=coords.get(i).subtract(coords.get(k)).mapDivide(Math.pow(dij(i,k), 4));
					g= g.add(Zik.mapMultiply(inputs.get(i).get(t).getEntry(k)*outputs.get(i).get(t)/(1+Math.exp(outputs.get(i).get(t)*thetaiTXit(i,t)))));
				}
			}
			g=g.mapMultiply(2.0);
		}
		else {
			RealVector Zij=coords.get(i).subtract(coords.get(j)).mapDivide(Math.pow(dij(i,j), 4));
			g= Zij.mapMultiply(inputs.get(i).get(t).getEntry(j)*outputs.get(i).get(t)/(1+Math.exp(outputs.get(i).get(t)*thetaiTXit(i,t))));
			g=g.mapMultiply(-2.0);
		}
		coords.set(j, coords.get(j).subtract(g.mapMultiply(rho)));
		return g;
	}

	@Override
	public void optimizeAllAtOnce() {
		for(int n=0;n<nbSteps;n++) {
			for(int i=0;i<nbArms;i++) {
				computeGradient(i);
			}
			computeLoss();
			System.out.println(loss);
		}
		computethetasFromCoords();
		for(int i=0;i<nbArms;i++){
			System.out.println(coords.get(i));
			System.out.println(thetas.get(i));
		}
		
	}
	
	
	@Override
	public void optimizeSto() {
		int totEx=0;
		for(int j=0;j<nbArms;j++) {
			for(Integer t:outputs.get(j).keySet()) 
				totEx++;
		}
		
		
		for(int e=0;e<nbEpoch;e++)
			for(int n=0;n<totEx;n++) {
				Random r=new Random();
				int i=r.nextInt(nbArms);
				
				List<Integer> keys = new ArrayList<Integer>(outputs.get(i).keySet());
				 
				int t=keys.get(r.nextInt(keys.size()));
						
				for(int j=0;j<nbArms;j++) {
					computeGradientStoBis(i,j,t);
				}
				computeLoss();
				System.out.println(loss);
		}
		computethetasFromCoords();
		for(int i=0;i<nbArms;i++){
			System.out.println(coords.get(i));
			System.out.println(thetas.get(i));
		}
		
		
	}

	public void computethetasFromCoords() {
		for(int i=0;i<nbArms;i++) {
			// Off-diagonal entries receive the distance dij itself, not the 1/d² weight used in
			// scoring; the diagonal holds the bias.
			for(int j=0;j<nbArms;j++) {
				if(i!=j)
					thetas.get(i).setEntry(j, dij(i,j));
			else
				thetas.get(i).setEntry(j, thetasStar.get(i));
			}
		}
				
	}

}
