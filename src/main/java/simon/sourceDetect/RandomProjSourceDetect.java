/*
 * Scores unobserved users as likely sources by how close they lie to the observed users in a
 * learned D-dimensional space. learn gives each cascade a random vector and sets each user's
 * vector to the mean of the vectors of the cascades it took part in. detect sums each unobserved
 * user's Euclidean distances to the observed ones and maps the sums into [0,1].
 */
package simon.sourceDetect;

import core.Structure;
import core.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class RandomProjSourceDetect implements SourceDetectInterface {

	/**
	 * D is the vector length; parInf and parSup bound each random component.
	 */
	private int D;
	private HashMap<String,Double[]>  zusers;
	private double parInf;
	private double parSup;
	private boolean loaded;
	
	public RandomProjSourceDetect(int D, double parInf, double parSup) {
		loaded=false;
		this.D=D;
		this.parInf=parInf;
		this.parSup=parSup;
	}
	
	public HashMap<String, Double[]> getZusers()
	{
		return zusers;
	}
	
	/**
	 * zusers is only set by learn, which must run first. For example, distance sums 3 and 1 give a
	 * total of 4 and scores 0.25 and 0.75. If every sum is 0, every score is 0.
	 */
	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds=(SourceDetectStructure) s;
		HashMap<String,Double>  observed=sds.getObsTimes();
		HashMap<String,Double>  scores=new HashMap<String,Double>();
		double totsco=0;
		// Only users with learned vectors are candidates. Observed users are skipped, and observed
		// users without a vector add no distance.
		for(String u:zusers.keySet())
		{
			if(observed.containsKey(u))
				continue;
			double sco=0;
			for(String v:observed.keySet())
			{
				if(!zusers.containsKey(v))
					continue;
				sco+=dist(zusers.get(u),zusers.get(v));
			}
			scores.put(u, sco);
			totsco+=sco;
		}
		for(String u:scores.keySet())
		{
			double sco=scores.get(u);
			// Smaller distance sums give scores nearer 1. When the total is positive, the scores
			// add up to the number of candidates minus one.
			sco=totsco>0?(totsco-sco)/totsco:0;
			if(sco>1||sco<0)
				throw new RuntimeException("Proba bad interval : "+sco);
			scores.put(u, sco);
		}
		sds.setSourcesScores(scores);	
		
	}
	
	/**
	 * Euclidean distance over the first D components; both arrays need at least D entries.
	 */
	private double dist(Double[] a, Double[] b)
	{
		double d=0;
		for(int i=0;i<D;i++)
		{
			d+=(a[i]-b[i])*(a[i]-b[i]);
		}
		return Math.sqrt(d);
	}
	
	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	@Override
	public Set<String> getHidUsers() {
		return null;
	}

	@Override
	public String getmodelfile() {
		return null;
	}

	/**
	 * Every user in User.users starts at the zero vector. Each infected user of a cascade must be
	 * one of them, since its vector and count are read without a check.
	 */
	public void learn(PropagationStructLoader ploader) {
		System.out.println("allo ?");
		int xx=0;
		if(!loaded)
		{
			
			HashMap<String,Double>  counts=new HashMap<String,Double> ();
			zusers=new HashMap<String,Double[]> ();
			HashMap<Integer,PropagationStruct> trainCascades= ploader.getCascades();
			for(String u:User.users.keySet())
			{
				zusers.put(u, initVectZero());
				counts.put(u, 0.0);
			}
			System.out.println(trainCascades.size());
			for( int i: trainCascades.keySet())
			{
				PropagationStruct ps= trainCascades.get(i);
				Double[] x=initVectRand();
				for(String u:ps.getInfectionTimes().keySet())
				{
					System.out.println("======"+zusers.get(u)[1]);
					addBtoA(zusers.get(u),x);
					counts.put(u, counts.get(u)+1);
					System.out.println(zusers.get(u)[1]);

				}
				System.out.println("Learning " + xx + "/" + trainCascades.size());
				xx++;
			}
			for(String u:User.users.keySet())
			{
				// A user in no cascade has count 0 and keeps its zero vector.
				if(counts.get(u)>0)
					multAbyB(zusers.get(u), 1./counts.get(u));
			}

		}
	}
	/**
	 * Adds b into a in place over the first D components.
	 */
	public void addBtoA(Double[] a,Double[] b)
	{
		
		for(int i=0;i<D;i++)
		{
			a[i]=a[i]+b[i];
		}
	}
	public void multAbyB(Double[] a,Double b)
	{
		for(int i=0;i<D;i++)
		{
			a[i]=a[i]*b;
			
		}
	}
	public Double[] initVectRand()
	{
		Double[] x=new Double[D];
		for(int i=0;i<D;i++)
		{
			// Each component is uniform in [parInf, parSup).
			x[i]=Math.random()*(parSup-parInf)+parInf;
		}
		return x;
	}
	public Double[] initVectZero()
	{
		Double[] x=new Double[D];
		for(int i=0;i<D;i++)
		{
			x[i]=0.;
		}
		return x;
	}
	public static void main(String[] args)
	{
		RandomProjSourceDetect rpsd=new RandomProjSourceDetect(30,-10.,10.);
		rpsd.learn(new PropagationStructLoader("lastfm_songs","cascades_1_partial_10000_minSize_2_1",1L,1.0,1,1,-1));
		ArrayList<SourceDetectInterface> a= new ArrayList<SourceDetectInterface>();
		a.add(rpsd);
		EvalCascadeCompletion ev=new EvalCascadeCompletion(a,0.2,"tempres","lastfm_songs","cascades_2",1,1000,10);
		try {
			ev.run();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
