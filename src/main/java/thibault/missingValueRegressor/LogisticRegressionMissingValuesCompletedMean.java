/*
 * Runs the same stochastic gradient ascent as the other completed-data variant, but builds the
 * filled-in vector by concatenation instead of scattering it back. The estimated missing values
 * come first, then the observed values, then a trailing 1. So omega's intercept is its last entry,
 * and which coordinate an entry weighs depends on how many values the point is missing. Training
 * makes three passes over the data.
 */
package thibault.missingValueRegressor;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * a class to compute a regression (i.e to learn omega) (the second part of the job) knowing with the estimation of the conditionnal mean
 * We estimate the missing data with there conditionnal moments
 *
 */
public class LogisticRegressionMissingValuesCompletedMean extends LogisitcRegression {

	public LogisticRegressionMissingValuesCompletedMean(int numDataPoints, int sizeVectors, double rho) {
		super(numDataPoints, sizeVectors, rho);
	}
	
	@Override
	public void runLogisticRegression () {
		// Three passes; after every single-point step the whole objective is recomputed and
		// printed together with omega.
		int numEpoch=3;
		
		for ( int epoch=0 ; epoch<numEpoch; epoch++ ) {
			for ( int i=0 ; i<numDataPoint; i++) {
				RealVector grad=computeGradient(i);
				this.omega=this.omega.add(grad.mapMultiply(rho));
				System.out.println("epoch: "+epoch+" | iteration: "+i+" | valFunction: "+computeFvalue());
				System.out.println(omega);
			}
		}
	}
	
	
	@Override
	public  double computeFvalue(){
		double val=0;
		// Sum over points of log sigmoid(y_i * omega.x_i), where x_i is the concatenated vector;
		// for labels of +1 or -1 this is the log-likelihood.
		for ( int i=0 ; i< numDataPoint ; i++ ) {
			int sizeObs=estimator.dataObs.get(i).getDimension();
			int sizeMiss=estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension();
			RealVector missingDataEstimate=new ArrayRealVector(new double [sizeMiss]);
			RealVector vect1=new ArrayRealVector (new double [1]);
			vect1.setEntry(0, 1);
			for ( int j=0; j<sizeMiss ; j++ ) {
				missingDataEstimate.setEntry(j, 0);
			}
			//we construct our estimation of the missing Data
			for ( int k=0 ; k<estimator.nbGaussian ; k++ ) {
				missingDataEstimate=missingDataEstimate.add(estimator.estim_eta.get(k).get(i).mapMultiply(estimator.estim_delta.get(k).getEntry(i)));
			}
			// The concatenation order fixes the omega layout: entries 0 to sizeMiss-1 meet the
			// estimates, the next sizeObs entries meet the observed values, and the last meets the
			// constant 1. Points with different missing counts therefore pair the same omega entry
			// with different original coordinates.
			RealVector completedData=missingDataEstimate.append(estimator.dataObs.get(i));
			completedData=completedData.append(vect1);
			
			val+=Math.log(sigmoid(completedData.dotProduct(this.omega)*this.outputs.get(i)));
		}
		return(val);
		}
	
	
	@Override
	public RealVector computeGradient(int i){

			int sizeObs=estimator.dataObs.get(i).getDimension();
			int sizeMiss=estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension();
			RealVector missingDataEstimate=new ArrayRealVector(new double [sizeMiss]);
			RealVector vect1=new ArrayRealVector (new double [1]);
			vect1.setEntry(0, 1);
			for ( int j=0; j<sizeMiss ; j++ ) {
				missingDataEstimate.setEntry(j, 0);
			}
			//we construct our estimation of the missing Data
			for ( int k=0 ; k<estimator.nbGaussian ; k++ ) {
				missingDataEstimate=missingDataEstimate.add(estimator.estim_eta.get(k).get(i).mapMultiply(estimator.estim_delta.get(k).getEntry(i)));
			}
			RealVector completedData=missingDataEstimate.append(estimator.dataObs.get(i));
			completedData=completedData.append(vect1);
			System.out.println(completedData);
			System.out.println(estimator.dataObs.get(i));
			// Returns y*sigmoid(-y*omega.x)*x, the gradient of one point's log sigmoid term, with
			// sigmoid(-z) written as sigmoid(z)*exp(-z). As z grows, exp(-z) tends to 0 and so
			// does the step.
			return( completedData.mapMultiply(this.outputs.get(i)* sigmoid(this.outputs.get(i)*this.omega.dotProduct(completedData))*Math.exp(-this.outputs.get(i)*this.omega.dotProduct(completedData))  ) );

	}
	
	@Override
	public double sigmoid(double z) {
		return(1/(1+Math.exp(-z)));
	}

}
