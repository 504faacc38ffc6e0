/*
 * Generates synthetic contextual-bandit data. The constructor fixes k random weight vectors (one
 * per arm) of size d. genere then writes t lines, each pairing a random context with a noisy
 * reward for every arm, and prints each arm's total reward.
 */
package fdms;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

public class BanditDataGenerator {
	
	int k;
	int d;
	ArrayList<ArrayList<Double>> arms;

	
	public BanditDataGenerator(int k, int d)
	{
		this.k=k;
		this.d=d;
		arms=new ArrayList<ArrayList<Double>>();
		for (int i=0;i<k;i++)
		{
			double b=Math.random();
			ArrayList<Double> rep=new ArrayList<Double>();
			for (int j=0;j<d;j++)
				rep.add(Math.random()*2-1+b*Math.random()*0.1);
			arms.add(rep);			
		}
	}
	
	
	public void genere(String file, int t)
	{
		String s;
		ArrayList<Double> sums=new ArrayList<Double>();
		
		try {
			// pour generer 
			File f= new File(file);
			File parent = f.getParentFile();
			if(parent!=null) parent.mkdirs();
			PrintStream p= new PrintStream(file);
					   
			for (int i=0;i<t;i++)
			{	// pour chaque episode
				// on definit le vecteur de contexte
				ArrayList<Double> sum=new ArrayList<Double>();
				for (int l=0;l<k;l++)
					sum.add(0.);
				s=i+":";
				for (int j=0;j<d;j++)
				{
					double v=Math.random();
					s+=v;
					if (j<d-1)
						s+=";";
					for (int l=0;l<k;l++)
					{
						double m=sum.get(l);
						// The reward before noise is the mean of v*weight over the d features. For
						// example, with d=2, context (0.5, 1.0) and weights (0.4, -0.2), it is
						// (0.2-0.2)/2 = 0.
						m+=v*arms.get(l).get(j)/d;
						sum.set(l, m);
					}
		
				}
				s+=":";
				for (int l=0;l<k;l++)
				{
					// Adds noise in [0, 0.2) and clamps negative rewards to 0.
					double m=sum.get(l)+Math.random()*0.2;
					if (m<0) m=0;
					s+=m;
					if (i>0)
						sums.set(l,sums.get(l)+m);
					else
						sums.add(m);
						
					if (l<k-1)
						s+=";";

				}		
				p.println(s);
			}
						
			p.close();
		} catch (IOException e) {
			System.out.println("Probleme ecriture "+file);
			return;
		}
		
		for (int l=0;l<k;l++)
		{
			System.out.println("arm "+l+" = "+sums.get(l));
		}

	}
	
	public static void main(String[] args) {
		BanditDataGenerator b = new BanditDataGenerator(10,5);
		b.genere("CTR.txt",5000);
	}

}
