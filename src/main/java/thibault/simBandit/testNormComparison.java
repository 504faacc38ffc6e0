/*
 * Builds two matrices of the form lambda times identity plus a rank-one product of random vectors,
 * inverts them and prints the eigenvalues of each inverse. It then compares X's quadratic form
 * under each inverse with its form under that inverse's diagonal eigenvalue matrix D.
 */
package thibault.simBandit;

import core.Env;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class testNormComparison {
	public static void main(String[] args) {
		int p = 10;
		double lambda = 0.5;
		RealVector X = new ArrayRealVector(new double[p]);
		RealMatrix V = new Array2DRowRealMatrix(new double[p][p]);
		RealMatrix W = new Array2DRowRealMatrix(new double[p][p]);
		for(int i=0;i<p;i++)
			X.setEntry(i,Env.random());
		double[] rep1 = new double[p];
		double[] rep2 = new double[p];
		for(int j=0;j<p;j++) {
			rep1[j]=Env.random();
			rep2[j]=4*Env.random();
		}
			
		// The diagonal adds lambda, so V and W are symmetric with eigenvalues of at least 0.5, and
		// the LU inverses exist.
		for(int i=0;i<p;i++) {
			for(int j=0;j<p;j++) {
				if(i==j) {
					V.setEntry(i, j, lambda+rep1[i]*rep1[j]);
					W.setEntry(i, j, lambda+rep2[i]*rep2[j]);
				}
				else {
					V.setEntry(i, j, rep1[i]*rep1[j]);
					W.setEntry(i, j, rep2[i]*rep2[j]);
				}
				
			}
		}
		RealMatrix invV = new LUDecomposition(V).getSolver().getInverse();
		RealMatrix invW = new LUDecomposition(W).getSolver().getInverse();
		
		EigenDecomposition eigV = new EigenDecomposition(invV); 
		EigenDecomposition eigW = new EigenDecomposition(invW);
		
		for(int i=0; i<p; i++)
			System.out.println(eigV.getRealEigenvalues()[i]);
		for(int i=0; i<p; i++)
			System.out.println(eigW.getRealEigenvalues()[i]);
		
		eigV.getV();
		
		System.out.println(X.getNorm());
		System.out.println();
		// X is not rotated into the eigenbasis, so X·invV·X and X·D·X need not match; the
		// eigenvector matrix and V applied to X are printed after them.
		System.out.println(X.dotProduct(invV.operate(X)));
		System.out.println(X.dotProduct(eigV.getD().operate(X)));
		System.out.println(X.dotProduct(invW.operate(X)));
		System.out.println(X.dotProduct(eigW.getD().operate(X)));
		System.out.println(eigV.getV());
		System.out.println(eigV.getV().operate(X));
	}
}
