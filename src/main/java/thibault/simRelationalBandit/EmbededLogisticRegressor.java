/*
 * Fits arm coordinates and per-arm offsets by descending a logistic loss over the recorded
 * outputs. An arm's score for an example weights each other arm's input entry by the inverse
 * squared distance between their coordinates. The gradient routines write their rho step straight
 * into the inherited coords and thetasStar lists, so later calls in the same pass see arms that
 * have already moved. The two optimize methods drive the descent, then copy the result into
 * thetas.
 */
package thibault.simRelationalBandit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

class EmbededLogisticRegressor extends Regressor {
	

	public EmbededLogisticRegressor(ArrayList<TreeMap<Integer, Double>> outputs,
			ArrayList<TreeMap<Integer, RealVector>> inputs) {
		super(outputs, inputs);
	}

	@Override
	public void computeLoss() {
		this.loss = 0;
		for(int i = 0; i < nbArms; i++) {
			var iter = outputs.get(i).entrySet().iterator(); 
			while (iter.hasNext()) { 
				int t = iter.next().getKey();
				loss += Math.log(1+Math.exp(-outputs.get(i).get(t)*thetaiTXit(i, t)));
			}
		}
	}

	/**
	 * The score adds, for each other arm j, input entry j divided by the squared coordinate
	 * distance, plus thetasStar of i with no input factor. Arms at equal coordinates give a zero
	 * distance and an infinite weight.
	 */
	public double thetaiTXit(int i, int t) {
		double d = 0;
		for(int j = 0; j < nbArms; j++) {
			if(i != j) {
				d = d + 1/(Math.pow(this.dij(i, j),2))*inputs.get(i).get(t).getEntry(j);
			}else {
				d = d + thetasStar.get(i);
			}
		}
		return d;
	}

	public double dij(int i, int j) {
		RealVector res = coords.get(i).subtract(coords.get(j));
		return res.getNorm();
	}

	@Override
	public RealVector computeGradient(int j) {
		RealVector g = new ArrayRealVector(new double[sizeSpace]);
		double gTheta = 0;
		for(int i = 0; i < this.sizeSpace; i++) {g.setEntry(i, 0);}
		var outIter = outputs.get(j).entrySet().iterator();
		while (outIter.hasNext()) {
			int t = outIter.next().getKey();
			gTheta += outputs.get(j).get(t)/((1+Math.exp(outputs.get(j).get(t)*thetaiTXit(j, t))));
		}
		for(int i = 0; i < this.nbArms; i++) {
			if(i != j) {
				RealVector Zij = (coords.get(i).subtract(coords.get(j))).mapDivide(Math.pow(dij(i, j), 4));
				double d = 0;
				var iter1 = outputs.get(i).entrySet().iterator(); 
				while (iter1.hasNext()) {
					int t = iter1.next().getKey();
					d += inputs.get(i).get(t).getEntry(j)*outputs.get(i).get(t)/((1+Math.exp(outputs.get(i).get(t)*thetaiTXit(i, t))));
				}
				var iter2 = outputs.get(j).entrySet().iterator(); 
				while (iter2.hasNext()) {
					int t = iter2.next().getKey();
					d += inputs.get(j).get(t).getEntry(i)*outputs.get(j).get(t)/((1+Math.exp(outputs.get(j).get(t)*thetaiTXit(j, t))));
				}
				g = g.add(Zij.mapMultiply(d));
			}
		}
		g = g.mapMultiply(-2);
		gTheta *= -1;
		coords.set(j, coords.get(j).subtract(g.mapMultiply(rho)));
		thetasStar.set(j, thetasStar.get(j)-rho*gTheta);
		
		return g;
	} 
	
	@Override
	public RealVector computeGradientSto(int j, int t) {
		return null;
	}
	
	/**
	 * When j equals i, thetasStar of i moves first and then all other arms contribute. Otherwise
	 * only the d_ij weight in i's score counts. Only coords of j changes here.
	 */
	public RealVector computeGradientStoBis(int i, int j, int t) {
		if(i == j) {
			double gTheta = -(outputs.get(i).get(t))/((1+Math.exp(outputs.get(j).get(t)*thetaiTXit(j, t))));
			thetasStar.set(j, thetasStar.get(j)-rho*gTheta);
		}
		RealVector g = new ArrayRealVector(new double[sizeSpace]);
		if(i == j) {
			for(int k = 0; k < this.nbArms; k++) {
				if(k != i) {
					RealVector Zik = (coords.get(i).subtract(coords.get(k))).mapDivide(Math.pow(dij(i, k), 4));
					g = g.add(Zik.mapMultiply(inputs.get(i).get(t).getEntry(k)*outputs.get(i).get(t)/((1+Math.exp(outputs.get(i).get(t)*thetaiTXit(i, t))))));
				}
			}
			g = g.mapMultiply(2);
		}else {
			RealVector Zij = (coords.get(i).subtract(coords.get(j))).mapDivide(Math.pow(dij(i, j), 4));
			g = Zij.mapMultiply(inputs.get(i).get(t).getEntry(j)*outputs.get(i).get(t)/((1+Math.exp(outputs.get(i).get(t)*thetaiTXit(i, t)))));
			g = g.mapMultiply(-2);
		}
		coords.set(j, coords.get(j).subtract(g.mapMultiply(rho)));		
		return g;
	}

	@Override
	public void optimizeAllAtOnce() {
		for(int n = 0; n < this.nbSteps; n++) {
			for(int i = 0; i<nbArms; i++) {
				computeGradient(i);
			}
			computeLoss();
			System.out.println(this.loss);
		}	
		computethetasFromCoords();
		for(int i = 0; i < nbArms; i++) {
			System.out.println(this.coords.get(i));
			System.out.println(this.thetas.get(i));
		}	
	}

	@Override
	public void optimizeSto() {
		int totEx = 0;
		for(int j = 0; j < this.nbArms; j++) {
			var iter = outputs.get(j).entrySet().iterator(); 
			while (iter.hasNext()) {
				int t = iter.next().getKey();
				totEx++;
			}	
		}
		for(int e = 0; e < nbEpoch; e++) {
			// Draws totEx examples per epoch: a uniform arm, then a uniform key of it. An arm with
			// no outputs makes nextInt(0) throw.
			for(int n = 0; n < totEx; n++) {
				Random r = new Random();
				int i = r.nextInt(this.nbArms);
				List<Integer> keys = new ArrayList<>(outputs.get(i).keySet());
				int t = keys.get(r.nextInt(keys.size()));
				for(int j = 0; j < this.nbArms; j++) {
					computeGradientStoBis(i, j, t);
				}
				this.computeLoss();
				System.out.println(this.loss);
			}	
		}
		this.computethetasFromCoords();
		for(int i = 0; i < nbArms; i++) {
			System.out.println(this.coords.get(i));
			System.out.println(this.thetas.get(i));
		}	
		
	}
	
	/**
	 * Off the diagonal it stores the plain distance d_ij, not the 1/d^2 weight used in scoring.
	 */
	public void computethetasFromCoords() {
		for(int i = 0; i < nbArms; i++) {
			for(int j = 0; j < nbArms; j++) {
				if(i != j) {thetas.get(i).setEntry(j, this.dij(i, j));
				}else {thetas.get(i).setEntry(j, thetasStar.get(i));
				}
			}
		}
	}	
}
