/*
 * Fits omega by stochastic gradient ascent without filling in missing values. Each point's term is
 * a weighted sum of sigmoids over the mixture components, using for component k the vector
 * estim_eta(k, i), the weight estim_delta(k, i) and the matrix estim_omega(k, i). The objective
 * and the gradient both split omega into a block for the missing components, a block for the
 * observed components and a final intercept, with the sizes of the first two blocks taken per
 * point. runLogisticRegression makes two passes with one step per point.
 */
package thibault.missingValueRegressor;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * a class to compute a regression (i.e to learn omega). We estimate the missing data with there conditionnal moments
 *
 */
public class LogisticRegressionMissingValuesEM extends LogisitcRegression {

	public LogisticRegressionMissingValuesEM(int numDataPoints, int sizeVectors, double rho) {
		super(numDataPoints, sizeVectors, rho);
	}
	
	@Override
	public void runLogisticRegression () {
		// Two passes; each point's gradient step is followed by a full objective evaluation for
		// the printed log.
		int numEpoch=2;
		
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
		for ( int i=0 ; i< numDataPoint ; i++ ) {
			double valTemp=0;
			for ( int k=0 ; k< estimator.nbGaussian ; k++) {
				int sizeObs=estimator.dataObs.get(i).getDimension();
				int sizeMiss=estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension();
				// A_ik = beta*y*m/s, where m = omega_miss.eta + omega_obs.x_obs + intercept and s
				// = sqrt(omega_miss' * estim_omega * omega_miss + beta^2). With no missing values
				// s is just beta, so A_ik reduces to y*m; for example m=2 and y=1 give sigmoid(2),
				// about 0.88.
				double Aik=this.beta*this.outputs.get(i)*  ((this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_eta.get(k).get(i))+this.omega.getSubVector(sizeMiss, sizeObs).dotProduct(estimator.dataObs.get(i))+this.omega.getEntry(this.omega.getDimension()-1))/Math.sqrt(this.omega.getSubVector(0, sizeMiss).dotProduct( estimator.estim_omega.get(k).get(i).operate( this.omega.getSubVector(0, sizeMiss)  ) )+this.beta*this.beta));
				valTemp+=estimator.estim_delta.get(k).getEntry(i)*sigmoid(Aik);
			}
			// Log of the delta-weighted sum of sigmoids; if every weight for a point is zero this
			// is log 0, i.e. negative infinity.
			val+=Math.log(valTemp);
		}
		return(val);
		}
	
	
	@Override
	public RealVector computeGradient(int i){
			//We first compute the value of the different parts of the gradient (to be sum later)
			RealVector domega_mi= new ArrayRealVector(new double[estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension()]);
			RealVector domega_oi= new ArrayRealVector(new double[estimator.dataObs.get(i).getDimension()]);
			RealVector domega_0 = new ArrayRealVector(new double[1]);
			domega_0.setEntry(0, 1);
			for ( int j=0 ; j< estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension() ; j++ ) {
				domega_mi.setEntry(j,0);
			}
			double sumDenom=0; //used to compute the common denominator for the gradient
			double sumNum_oi=0;//used to compute coeff_oi the common numerateur coefficient for the gradient
			
			
			for ( int k=0 ; k< estimator.nbGaussian ; k++ ) {
				//we first compute the common factor (called "A_k_i" in the implementation) : it appears in most parts of the gradient formula
				int sizeObs=estimator.dataObs.get(i).getDimension();
				int sizeMiss=estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension();
				double Aik=this.beta*this.outputs.get(i)*  ((this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_eta.get(k).get(i))+this.omega.getSubVector(sizeMiss, sizeObs).dotProduct(estimator.dataObs.get(i))+this.omega.getEntry(this.omega.getDimension()-1))/Math.sqrt(this.omega.getSubVector(0, sizeMiss).dotProduct( estimator.estim_omega.get(k).get(i).operate( this.omega.getSubVector(0, sizeMiss)  ) )+this.beta*this.beta));
				
				// sumDenom is the same delta-weighted sum as in computeFvalue. Every part of the
				// gradient is divided by it at the end, which is the chain rule for the log.
				sumDenom+=estimator.estim_delta.get(k).getEntry(i)*sigmoid(Aik);
				// sigmoid(A)^2*exp(-A) equals sigmoid(A)*(1-sigmoid(A)), the sigmoid's derivative,
				// which is 0.25 at A=0. Dividing by s gives dA/dm, so the observed weights and the
				// intercept share this one coefficient.
				sumNum_oi+=estimator.estim_delta.get(k).getEntry(i)*this.outputs.get(i)*this.beta*sigmoid(Aik)*sigmoid(Aik)*Math.exp(-Aik)/Math.sqrt(this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_omega.get(k).get(i).operate(this.omega.getSubVector(0, sizeMiss)))+this.beta*this.beta);
				// The missing block is differentiated only when estim_omega(k, i) has columns,
				// i.e. the point has missing values; otherwise domega_mi stays empty.
				if(estimator.estim_omega.get(k).get(i).getColumnDimension()!=0) {
					// coeff_mik divides by s^2 rather than s. Multiplied by eta*s and by the part
					// below, it yields eta/s - m*(estim_omega + transpose)*omega_miss/(2*s^3),
					// which is the quotient-rule derivative of m/s with respect to omega_miss,
					// scaled by delta*y*beta*sigmoid'(A).
					double coeff_mik=estimator.estim_delta.get(k).getEntry(i)*this.outputs.get(i)*this.beta*sigmoid(Aik)*sigmoid(Aik)*Math.exp(-Aik)/(this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_omega.get(k).get(i).operate(this.omega.getSubVector(0, sizeMiss)))+this.beta*this.beta);
					RealVector part_eta_ik=estimator.estim_eta.get(k).get(i).mapMultiply(Math.sqrt(this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_omega.get(k).get(i).operate(this.omega.getSubVector(0, sizeMiss)))+this.beta*this.beta));
					RealVector part_omega_mi=estimator.estim_omega.get(k).get(i).add(estimator.estim_omega.get(k).get(i).transpose()).operate(this.omega.getSubVector(0, sizeMiss)).mapMultiply( -1/(2*Math.sqrt(this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_omega.get(k).get(i).operate( this.omega.getSubVector(0, sizeMiss)  ) )+this.beta*this.beta)) *(this.omega.getSubVector(0, sizeMiss).dotProduct(estimator.estim_eta.get(k).get(i))+this.omega.getSubVector(sizeMiss, sizeObs).dotProduct(estimator.dataObs.get(i))+this.omega.getEntry(this.omega.getDimension()-1)));
					domega_mi=domega_mi.add((part_eta_ik.add(part_omega_mi)).mapMultiply(coeff_mik));
				}
			}
			// The observed weights get x_obs times the shared coefficient; the intercept gets the
			// coefficient alone, since domega_0 starts at 1.
			domega_oi=estimator.dataObs.get(i).mapMultiply(sumNum_oi/sumDenom);
			domega_mi=domega_mi.mapMultiply(1/sumDenom);
			domega_0=domega_0.mapMultiply(sumNum_oi/sumDenom);
			// The returned gradient follows the layout of omega read in computeFvalue: missing
			// weights, observed weights, then the intercept last.
			RealVector completedDataBis=new ArrayRealVector(new double[estimator.data.get(i).getDimension()]);
			int indMiss=0;
			int indObs=0;
			for ( int j=0 ; j< estimator.data.get(i).getDimension() ; j++ ) {
				if (estimator.missingIndexes.get(i).contains(j)) {
					completedDataBis.setEntry(j, domega_mi.getEntry(indMiss));
					indMiss++;
				}
				else {
					completedDataBis.setEntry(j, domega_oi.getEntry(indObs));
					indObs++;
				}
			}
			
		
			return(domega_mi.append(domega_oi).append(domega_0));

	}
	
	@Override
	public double sigmoid(double z) {
		return(1/(1+Math.exp(-z)));
	}

}
