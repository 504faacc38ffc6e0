/*
 * Benchmarks several relational bandit policies on one generated data set over repeated
 * simulations, then prints each policy's mean final result in ascending order. The data is
 * generated once into the output folder. Each simulation replays it through Collect for UCB and
 * RandomPolicy and through CollectHidden for the others, adding the last value of each run's
 * result list to a per-label total in resFin.
 */
package thibault.simRelationalBanditSecondVersion;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LaunchCollect {



	/**
	 * Returns the entries ordered by ascending value, with LinkedHashMap keeping that insertion
	 * order; Collections.sort is stable, so equal values keep the input map's iteration order. A
	 * null value throws during comparison.
	 */
	private static Map<String, Double> sortByComparator(Map<String, Double> unsortMap)  {

		//	Convert Map to List
		List<Map.Entry<String, Double>> list = 
				new LinkedList<Map.Entry<String, Double>>(unsortMap.entrySet());

		//	Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator<Map.Entry<String, Double>>() {
			@Override
			public int compare(Map.Entry<String, Double> o1,
					Map.Entry<String, Double> o2) {
				return (o1.getValue()).compareTo( o2.getValue() );
			}
		});

		//	Convert sorted map back to a Map
		Map<String, Double> sortedMap = new LinkedHashMap<String, Double>();
		for (Iterator<Map.Entry<String, Double>> it = list.iterator(); it.hasNext();) {
			Map.Entry<String, Double> entry = it.next();
			sortedMap.put(entry.getKey(), entry.getValue());

		}
		return sortedMap;

	}

	public static void main(String[] args) throws IOException {
		int nbArms=30;
		int nbTimeStep=1000;
		int nbToSelect=2;
		
		int freqReq=10;

		int sizeSpace=20;
		
		int nbSim=10;


		ArrayList<PolicyRelational> policies=new ArrayList<PolicyRelational>();
		policies.add(new RandomPolicy());
		policies.add(new UCB());
		policies.add(new OFUL());


		// Result folder (if it does not exists -- so it will be created)

		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Date date=new Date();
		formater.format(date);
		String outputRep="simRelational_";	
		File rep=new File(outputRep);
		if(!rep.exists()){
			rep.mkdirs();
		}

		DataGeneratorRelationalBandit b=new DataGeneratorRelationalBandit(nbArms);
		b.genere(outputRep,nbTimeStep);

		String simFileName=outputRep+"/"+"sim.txt";
		HashMap<String,Double> resFin=new HashMap<String,Double>();

		for(int it=0;it<nbSim;it++){

			System.out.println("Simulation number: "+it);
			for(PolicyRelational p:policies){
				// Arms are attached only in the first simulation, so later simulations reuse the
				// same ArmRelational objects with whatever state earlier runs left in them.
				if(it==0) {
					for(int i=0;i<nbArms;i++){
						ArmRelational a=new ArmRelational(i,nbArms,sizeSpace);
						p.arms.add(a);
					}
				}
				if(p instanceof UCB || p instanceof RandomPolicy)  {
					if(it==0)
						resFin.put(p.toString(), 0.0);
					Collect c=new Collect(nbArms,nbTimeStep,p,nbToSelect,freqReq,simFileName);
					ArrayList<Double> res=c.run();
					System.out.println(c.toString()+" "+p.toString()+" "+res.get(res.size()-1));
					resFin.put(p.toString(),resFin.get(p.toString())+res.get(res.size()-1));
				}	
				ArrayList<Double> pObsList=new ArrayList<Double>();
				pObsList.add(1.0);


				// UCB and RandomPolicy were already run above; only the other policies go through
				// CollectHidden, once per observation probability, under a label suffixed with
				// that probability.
				if(p instanceof UCB || p instanceof RandomPolicy)
					continue;

				for(double pObs:pObsList) {
					String s="_pObs="+pObs+" ";
					if(it==0)
						resFin.put(p.toString()+s, 0.0);
					Collect c=new CollectHidden(nbArms,nbTimeStep,p,nbToSelect,freqReq,simFileName,true,pObs);
					ArrayList<Double> res=c.run();
					System.out.println(c.toString()+" "+p.toString()+" "+res.get(res.size()-1));
					resFin.put(p.toString()+s,resFin.get(p.toString()+s)+res.get(res.size()-1));
				}
			}	
			System.out.println();
		}
		Map<String,Double> sortedMap=sortByComparator(resFin);
		for(String s:sortedMap.keySet()){
			// Dividing each total by nbSim turns the sum of final values into a mean over
			// simulations.
			System.out.println(s+" "+sortedMap.get(s)/nbSim);
		}
	}

}
