/*
 * Builds a synthetic linear contextual bandit: a unit-length weight vector beta and, for each of k
 * arms, a d-dimensional normal context distribution with a random mean and covariance. genere
 * first prints each arm's expected reward (its mean dotted with beta) and then writes t rounds to
 * sim.txt in the given directory, one line per round in the form i:0(c,...)=v;1(...)=v. The
 * constructor fills both lists, and genere reads them.
 */
package thibault.simBandit;

import core.Env;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class ContextuelBanditDataGeneratorLinear {
	int k;
	int d;
	ArrayList<MultivariateNormalDistribution>arms;
	ArrayList<Double> beta;

	public ContextuelBanditDataGeneratorLinear(int k, int d){
		this.k=k;
		this.d=d;
		this.beta=new ArrayList<Double>();
		this.arms=new ArrayList<MultivariateNormalDistribution>();
		for(int j=0; j<d;j++)
			beta.add(Env.random()*1.0);
		normalizeList(beta);
		for(int i=0;i<k;i++){
			double rep[]=new double[d];
			double m[]=new double[d];
			ArrayList<Double> c=new ArrayList<Double>();
			for(int j=0;j<d;j++){
				m[j]=Env.random() ;
				rep[j]=Env.random();
			}
			double cov[][]=new double[d][d];
			// The covariance is rep·repᵀ plus 0.1 on the diagonal, so it stays positive definite.
			// For example, rep=(0.5,0.2) gives [[0.35,0.1],[0.1,0.14]].
			for(int j=0;j<d;j++)
				for(int l=0;l<d;l++){
					if(j==l)
						cov[j][l]=0.1+rep[j]*rep[j];
					else
						cov[j][l]=rep[j]*rep[l];
				}
			MultivariateNormalDistribution dis=new MultivariateNormalDistribution(m,cov);
			arms.add(dis);
		}
	}
	
	public void normalizeList(ArrayList<Double>l){
		double norm=0.0;
		for(int i=0;i<l.size();i++)
			norm+=l.get(i)*l.get(i);
		// An all-zero list gives a norm of 0, which turns every entry into NaN.
		norm=Math.sqrt(norm);
		for(int i=0;i<l.size();i++)
			l.set(i,l.get(i)/norm);
	}
	
	public void normalizeTable(double []l){
		double norm=0.0;
		for(int i=0;i<l.length;i++)
			norm+=l[i]*l[i];
		norm=Math.sqrt(norm);
		for(int i=0;i<l.length;i++)
			l[i]=l[i]/norm;
	}

	public void genere(String file,int t){
		for(int j=0; j<k;j++){
			double r=0.0;
			for(int l=0;l<d;l++)
				r+=arms.get(j).getMeans()[l]*beta.get(l);
			System.out.println(j+" "+r);
		}
		try{
			File f=new File(file+"/sim.txt");
			PrintStream p=new PrintStream(f);
			for(int i=0;i<t;i++){
				String s=i+":";
				for(int j=0; j<k;j++){
					double r=0.0;
					double []c=arms.get(j).sample();
					s+=j+"(";
					for(int l=0;l<d;l++){
						// The reward mean uses the arm's distribution mean, not the sampled
						// context c. Every round of one arm therefore shares the same expected
						// reward r.
						r+=arms.get(j).getMeans()[l]*beta.get(l);
						s+=c[l];
						if(l<d-1)
							s+=",";
					}
					// Gaussian noise with standard deviation 0.1 around r gives the observed
					// reward v.
					double v=new NormalDistribution(r,0.1).sample();
					s+=")="+v;
					if(j<k-1)
						s+=";";
				}
				p.println(s);
			}
			p.close();
		}catch(IOException e){
			System.out.println("Probleme ecriture "+file);
		}				
	}
}
