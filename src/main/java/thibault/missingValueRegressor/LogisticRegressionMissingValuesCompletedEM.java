/*
 * Fits omega by stochastic gradient ascent after filling each point's missing components with one
 * estimate: the sum over mixture components k of estim_eta(k, i) scaled by estim_delta(k, i).
 * computeFvalue and computeGradient both rebuild that filled-in vector in the data's original
 * coordinate order, with a leading 1 for the intercept. runLogisticRegression applies one step per
 * point. estimator and outputs must be filled before a run.
 */
package thibault.missingValueRegressor;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * a class to compute a regression (i.e to learn omega) (the second part of the job) knowing with the estimation of the conditionnal moments
 * We estimate the missing data with there conditionnal moments
 *
 */
public class LogisticRegressionMissingValuesCompletedEM extends LogisitcRegression {

	public LogisticRegressionMissingValuesCompletedEM(int numDataPoints, int sizeVectors, double rho) {
		super(numDataPoints, sizeVectors, rho);
	}
	
	@Override
	public void runLogisticRegression () {
		// Twenty passes. Each point triggers one step omega += rho*gradient, then a full objective
		// evaluation over all numDataPoint points for the log, so one pass costs a number of point
		// evaluations quadratic in numDataPoint.
		int numEpoch=20;
		
		for ( int epoch=0 ; epoch<numEpoch; epoch++ ) {
			for ( int i=0 ; i<numDataPoint; i++) {
				RealVector grad=computeGradient(i);
				this.omega=this.omega.add(grad.mapMultiply(rho));
				System.out.println("epoch: "+epoch+" | iteration: "+i+" | valFunction: "+computeFvalue());
				System.out.println(omega);
			}
			System.out.println(omega);
		}
	}
	
	
	@Override
	public  double computeFvalue(){
		double val=0;
		// Objective: the sum over points of log sigmoid(y_i * omega.x_i). With labels of +1 or -1
		// this is the log-likelihood: 0 at best, and more negative as the fit worsens.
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
			missingDataEstimate.append(estimator.dataObs.get(i));
			missingDataEstimate.append(vect1);		
			
			RealVector completedDataBis=new ArrayRealVector(new double[estimator.data.get(i).getDimension()]);
			int indMiss=0;
			int indObs=0;
			// Walks every coordinate and takes the next estimate where j is a missing index, or
			// the next observed value otherwise, so both sources are read in increasing order.
			// missingIndexes(i) must hold exactly sizeMiss positions.
			for ( int j=0 ; j< estimator.data.get(i).getDimension() ; j++ ) {
				if (estimator.missingIndexes.get(i).contains(j)) {
					completedDataBis.setEntry(j, missingDataEstimate.getEntry(indMiss));
					indMiss++;
				}
				else {
					completedDataBis.setEntry(j, estimator.dataObs.get(i).getEntry(indObs));
					indObs++;
				}
			}
			// Prepending the 1 puts the intercept at omega's index 0, followed by the coordinates
			// in their original order.
			completedDataBis=vect1.append(completedDataBis);
			val+=Math.log(sigmoid(completedDataBis.dotProduct(this.omega)*this.outputs.get(i)));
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
			
			missingDataEstimate=missingDataEstimate.append(estimator.dataObs.get(i));
			vect1.append(missingDataEstimate);
			
			RealVector completedDataBis=new ArrayRealVector(new double[estimator.data.get(i).getDimension()]);
			int indMiss=0;
			int indObs=0;
			for ( int j=0 ; j< estimator.data.get(i).getDimension() ; j++ ) {
				if (estimator.missingIndexes.get(i).contains(j)) {
					completedDataBis.setEntry(j, missingDataEstimate.getEntry(indMiss));
					indMiss++;
				}
				else {
					completedDataBis.setEntry(j, estimator.dataObs.get(i).getEntry(indObs));
					indObs++;
				}
			}
			completedDataBis=vect1.append(completedDataBis);
			// The gradient of log sigmoid(y*omega.x) is y*sigmoid(-y*omega.x)*x, and sigmoid(-z)
			// is written here as sigmoid(z)*exp(-z). At z=0 the factor is 0.5*1=0.5, so the update
			// adds rho*0.5*y*x.
			return( completedDataBis.mapMultiply(this.outputs.get(i)* sigmoid(this.outputs.get(i)*this.omega.dotProduct(completedDataBis))*Math.exp(-this.outputs.get(i)*this.omega.dotProduct(completedDataBis))  ) );

	}
	
	@Override
	public double sigmoid(double z) {
		return(1/(1+Math.exp(-z)));
	}

}
