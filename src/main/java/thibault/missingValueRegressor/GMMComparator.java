/*
 * Measures how far one Gaussian mixture is from another with an approximate Kullback-Leibler
 * divergence. The constructor keeps each model's weights, means and covariances as lists, and also
 * builds a Commons Math mixture from each through the toTable converters. computeKLDivergence
 * places sample points around every component of the first model, using its covariance, and
 * compares the log densities that both mixtures give at those points. The result depends on
 * direction: swapping the two models changes it.
 */
package thibault.missingValueRegressor;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.MixtureMultivariateNormalDistribution;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * A class for measure the similarity between two GMM Models
 *
 */
public class GMMComparator {
	/**
	 * Weights, means and covariances of the first model; index i in the three lists describes the
	 * same component.
	 */
	public ArrayList<Double> pi_1;
	public ArrayList<Double> pi_2;
	public ArrayList<RealVector> mu_1;
	public ArrayList<RealVector> mu_2;
	public ArrayList<RealMatrix> sigma_1;
	public ArrayList<RealMatrix> sigma_2;
	
	/**
	 * Built once in the constructor from copies of the lists, so later edits to the lists do not
	 * reach these densities.
	 */
	public MixtureMultivariateNormalDistribution m_1;
	public MixtureMultivariateNormalDistribution m_2;

	
	public GMMComparator (ArrayList<Double> pi_1, ArrayList<RealVector> mu_1, ArrayList<RealMatrix> sigma_1,ArrayList<Double> pi_2, ArrayList<RealVector> mu_2, ArrayList<RealMatrix> sigma_2 ) {
		this.pi_1=pi_1;
		this.pi_2=pi_2;
		this.mu_1=mu_1;
		this.mu_2=mu_2;
		this.sigma_1=sigma_1;
		this.sigma_2=sigma_2;
		this.m_1=new MixtureMultivariateNormalDistribution(toTablePi(pi_1),toTableMu(mu_1),toTableSigma(sigma_1));
		this.m_2=new MixtureMultivariateNormalDistribution(toTablePi(pi_2),toTableMu(mu_2),toTableSigma(sigma_2));
	}
	
	
	public double computeKLDivergence () {
		double KL=0;
		
		//This method makes the approximation that, for each gaussian, the principal singular vectors and the singular values represent the structure of the density...
		int d=mu_1.get(0).getDimension();
		int nbCompo=mu_1.size();
		
		ArrayList<ArrayList<RealVector>> x=new ArrayList<ArrayList<RealVector>>();
		for ( int i=0; i< nbCompo ; i++ ) {
			ArrayList<RealVector> x_i=new ArrayList<RealVector>();
			// For a symmetric covariance the singular values are the variances along the principal
			// axes, and U's columns are those axes. Each component yields 2d points mu plus or
			// minus sqrt(d*lambda_k)*u_k. For example, mu=(0,0) with identity covariance and d=2
			// gives four points at distance sqrt(2), about 1.414, from the mean.
			SingularValueDecomposition S=new SingularValueDecomposition(this.sigma_1.get(i));
			RealMatrix U=S.getU();
			double[] lambda=S.getSingularValues();
			for ( int k=0; k<d ; k++ ) {
				RealVector x_ik=this.mu_1.get(i);
				x_ik=x_ik.add(U.getColumnVector(k).mapMultiply( Math.sqrt( d *lambda[k])  ) );
				x_i.add(x_ik);
			}
			for ( int k=0; k<d ; k++ ) {
				RealVector x_ik=this.mu_1.get(i);
				x_ik=x_ik.subtract(U.getColumnVector(k).mapMultiply( Math.sqrt( d *lambda[k])  ) );
				x_i.add(x_ik);
			}
			x.add(x_i);
		}
		
		// For each component, log m_1(x) - log m_2(x) is summed over its 2d points and weighted by
		// pi_1; dividing by 2d below turns each sum into a mean. A density of zero at any point
		// gives log 0, an infinite result.
		for ( int i=0 ; i<nbCompo ; i++ ) {
			double tempKL1=0;
			double tempKL2=0;
			
			for ( int k=0 ; k< 2*d ; k++ ) {
				tempKL1+=Math.log(this.m_2.density(x.get(i).get(k).toArray()));
				tempKL2+=Math.log(this.m_1.density(x.get(i).get(k).toArray()));
			}
			KL+=( tempKL2 - tempKL1 )*this.pi_1.get(i) ;
		}
		KL=KL/(2*d);
		return(KL);
	}
	
	public double[] toTablePi (ArrayList<Double> values) {
		double[] t =new double[values.size()];
		for ( int i=0 ; i< values.size() ; i++ ) {
			t[i]=values.get(i);
		}
		return (t);
	}
	
	public double[][] toTableMu (ArrayList<RealVector> vectors) {
		// The row length comes from the first vector, so an empty list throws at get(0), and every
		// vector must have that same dimension.
		double [][] t =new double[vectors.size()][vectors.get(0).getDimension()];
		for ( int i=0 ; i < vectors.size() ; i++ ) {
			for ( int j=0 ; j< vectors.get(0).getDimension() ; j++ ) {
				t[i][j]=vectors.get(i).getEntry(j);
			}
		}
		return (t);		
	}
	
	public double[][][] toTableSigma (ArrayList<RealMatrix> matrices) {
		// The shape is taken from the first matrix; like the other converters, it keeps list order
		// so component i stays aligned with pi and mu.
		double [][][] t =new double[matrices.size()][matrices.get(0).getRowDimension()][matrices.get(0).getColumnDimension()];
		for ( int i=0 ; i < matrices.size() ; i++ ) {
			for ( int j=0 ; j< matrices.get(0).getRowDimension() ; j++ ) {
				for ( int k=0 ; k< matrices.get(0).getColumnDimension() ; k++ ) {
					t[i][j][k]=matrices.get(i).getEntry(j, k);
				}
			}
		}
		return (t);	
	}

}
