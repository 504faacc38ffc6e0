/*
 * Generates linear bandit rounds whose arms are fixed unit-length mean vectors and whose weights
 * beta are a unit-length vector. Each round of genere writes, for every arm, a context drawn
 * coordinate-wise around that arm's mean and a reward drawn from a normal around mean·beta. The
 * output goes to sim.txt in the given directory.
 */
package thibault.simBandit;

import core.Env;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class ContextuelBanditDataGeneratorLinearLast {
	int k;
	int d;
	ArrayList<double[]> arms;
	ArrayList<Double> beta;

	public ContextuelBanditDataGeneratorLinearLast(int k, int d){
		this.k=k;
		this.d=d;
		this.beta=new ArrayList<Double>();
		this.arms=new ArrayList<double[]>();
		for(int j=0; j<d;j++)
			beta.add(Env.random()*1.0);
		normalizeList(beta);
		for(int i=0;i<k;i++){
			double m[]=new double[d];
			for(int j=0;j<d;j++)
				m[j]=Env.random() ;
			normalizeTable(m);
			arms.add(m);
		}
	}
	
	public void normalizeList(ArrayList<Double>l){
		double norm=0.0;
		for(int i=0;i<l.size();i++)
			norm+=l.get(i)*l.get(i);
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
		try{
			File f=new File(file+"/sim.txt");
			PrintStream p=new PrintStream(f);
			for(int i=0;i<t;i++){
				String s=i+":";
				for(int j=0; j<k;j++){
					double r=0.0;
					s+=j+"(";
					for(int l=0;l<d;l++){
						
						// Each coordinate is uniform on [0, 2·m], so its expectation equals the
						// arm entry m. UniformRealDistribution rejects a lower bound that is not
						// below the upper bound, so the entry must be positive.
						UniformRealDistribution uni=new UniformRealDistribution(0,2.0*arms.get(j)[l]);
						double sample=uni.sample();
						double c=arms.get(j)[l];
						// The reward mean comes from the fixed arm vector, not the sampled
						// context.
						r+=c*beta.get(l);
						s+=sample;
						if(l<d-1)
							s+=",";
					}
					// Noise here has standard deviation 0.3.
					double v=new NormalDistribution(r,0.3).sample();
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
