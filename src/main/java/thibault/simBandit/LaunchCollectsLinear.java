/*
 * Runs nbSim simulations of several bandit policies on data from one linear generator and measures
 * each policy's regret against the policy named OptContextualLinearTrueMeanContext. The regret is
 * taken at the nbTimeStep/freqReq checkpoints. Sums and sums of squares are accumulated across
 * simulations, then turned into a mean and a sample standard deviation. The results are written to
 * a timestamped directory.
 */
package thibault.simBandit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.math3.linear.ArrayRealVector;

public class LaunchCollectsLinear {
	
	public static void main(String[] args) throws IOException {
		
		int nbArms = 10;
		int nbTimeStep = 1000;
		int nbToSelect = 1;
		int freqReq = 10;
		int sizeFeatures = 5;
		int nbSim = 100;
		
		
		//Parameter for LinUCB
		double S = 1.0; 
		double L = 2.0;
		double R = 0.1;
		
		
		//Policies
		ArrayList<Policy> policies = new ArrayList<>();
		// This policy must stay ahead of the others in the list. The optimal reference is taken
		// from it inside each simulation before the other policies' regrets are computed.
		policies.add(new OptContextualLinearTrueMeanContext(sizeFeatures));
		policies.add(new RandomPolicy());
		policies.add(new CUCBPolicy());
		policies.add(new CUCBVPolicy());
		policies.add(new UCBDelta());
		policies.add(new LinUCBEmpiricalMeanContext(sizeFeatures, S, L, R));
		policies.add(new LinUCBTrueMeanContext(sizeFeatures, S, L, R, true));
		
		
		//Create the outPut repertory		
	    String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Date date = new Date();
		String sdate = formater.format(date);
		// The pattern embeds day, month, year and time, so each run writes into its own directory.
		String outputRep = "simResults_" + sdate ;
		File rep=new File(outputRep);
		if(!rep.exists())
			rep.mkdirs();
		
		///////////////
		//Data generator
		/////////////////
		ContextuelBanditDataGeneratorLinearLast b=new ContextuelBanditDataGeneratorLinearLast(nbArms, sizeFeatures);
		
		
		/////////////////////////////////////////
		// run bandit algorithms : nbSim sims
		//////////////////////////////////////////
		
		//initialisation
		LinkedHashMap<String, ArrayList<Double>> meanRwd = new LinkedHashMap<>(); 
		LinkedHashMap<String, ArrayList<Double>> finalRwd = new LinkedHashMap<>(); 
		LinkedHashMap<String, ArrayList<Double>> meanRegret = new LinkedHashMap<>(); 
		LinkedHashMap<String, ArrayList<Double>> stdDevRegret = new LinkedHashMap<>(); 

		// The maps are keyed by toString(), so two policies with the same string would share
		// lists.
		for(Policy p : policies)
		{
			finalRwd.put(p.toString(), new ArrayList<Double>()); 
			meanRwd.put(p.toString(), new ArrayList<Double>()); 
			meanRegret.put(p.toString(), new ArrayList<Double>()); 
			stdDevRegret.put(p.toString(), new ArrayList<Double>()); 
			for(int i = 0 ; i< nbTimeStep/freqReq;i++)
			{
				meanRwd.get(p.toString()).add(0.);

				meanRegret.get(p.toString()).add(0.);
				stdDevRegret.get(p.toString()).add(0.);
			}
		}
		
		

		
		//Sim
		for(int k = 0 ; k < nbSim; k++)
		{
			ArrayList<ArrayList<Double>> optimal = null;

			System.out.println("SimNumber: " + k);
			// Each simulation overwrites sim.txt with fresh rounds, and every policy then replays
			// that same file.
			b.genere(outputRep, nbTimeStep);
			double []betaStarT=new double[sizeFeatures];
		    for(int i=0;i<b.beta.size();i++)
				betaStarT[i]=b.beta.get(i);
		    for(Policy p : policies)
			{
		    	// new arms are created for each policy
		    	p.arms= new ArrayList<Arm>();
				p.betaStar = new ArrayRealVector(betaStarT);
		        String simFileName = outputRep+"/"+"sim.txt";
		        CollectHiddenRandObsBernouilli collect =  
		        		new CollectHiddenRandObsBernouilli(nbArms, nbTimeStep, p, nbToSelect, freqReq, simFileName);
		        
		        for(int i = 0; i<nbArms ; i++)
				{
					// Each policy gets its own Arm objects whose true mean context comes from the
					// generator's fixed vector.
					Arm a =  new Arm(i, sizeFeatures);
					a.TrueMeanContext = new ArrayRealVector(new ArrayRealVector(b.arms.get(i)));
					p.arms.add(a);
				}

				ArrayList<ArrayList<Double>> result = null;
				try {
					result = collect.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(p.toString().equals("OptContextualLinearTrueMeanContext"))
					optimal = new ArrayList<ArrayList<Double>>(result);
				for(int i = 0 ; i< nbTimeStep/freqReq;i++)
				{
					double oldSumReg = meanRegret.get(p.toString()).get(i);
					// Regret at checkpoint i is the optimal policy's value minus this policy's
					// value, both read from the first series of the run result.
					double curReg = (optimal.get(0).get(i)-result.get(0).get(i));    
					double oldSumSquareReg = stdDevRegret.get(p.toString()).get(i);
					double curSquareReg = curReg*curReg;
					
					// During the loop, meanRegret holds the running sum and stdDevRegret the
					// running sum of squares. They become a mean and a deviation only after all
					// simulations.
					double newMeanReg = oldSumReg+curReg;
					double newSumSquareReg = oldSumSquareReg+curSquareReg;
					
					meanRegret.get(p.toString()).set(i, newMeanReg);
					stdDevRegret.get(p.toString()).set(i, newSumSquareReg);
					
					
				}
				System.out.println(p.toString() + " " + (optimal.get(0).get(nbTimeStep/freqReq-1)-result.get(0).get(nbTimeStep/freqReq-1)));
			}
		}
		
		// compute the mean regret and its sample standard deviation
		for (Policy p : policies)
		{
			for (int i = 0 ; i< nbTimeStep/freqReq;i++)
			{
				double mean = meanRegret.get(p.toString()).get(i) / nbSim;
				// This is the sample standard deviation sqrt((Σx² − n·mean²)/(n−1)), which needs
				// nbSim > 1. For example, regrets 1 and 3 give mean 2 and Σx²=10, so
				// sqrt((10−8)/1) ≈ 1.414.
				double var = Math.sqrt((stdDevRegret.get(p.toString()).get(i)-mean*mean*nbSim)/(nbSim-1));
				meanRegret.get(p.toString()).set(i, mean);
				stdDevRegret.get(p.toString()).set(i, var);
			}
			System.out.println(p.toString() + " mean regret :" + meanRegret.get(p.toString()).get(nbTimeStep/freqReq-1));
			System.out.println(p.toString() + " mean standard error :" + stdDevRegret.get(p.toString()).get(nbTimeStep/freqReq-1));
		}
		File file = new File(outputRep+"/"+"finalResult.txt");
		if (!file.exists()) {
			file.createNewFile();
		}
		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);

		bw.write("TimeStep"+"\t");
		// The reference policy is left out of the output, since its regret against itself is zero.
		for(Policy p : policies)
			if(!p.toString().equals("OptContextualLinearTrueMeanContext"))
				bw.write(p.toString() + " MeanReg" + "\t" + p.toString() + " StedDevReg" + "\t");
		bw.write("\n");
		
		for(int i = 0 ; i< nbTimeStep/freqReq;i++)
		{
			// Rows are labelled by the time step i·freqReq, e.g. 0, 10, 20, … for freqReq=10.
			bw.write(i*freqReq+"\t");
			for(Policy p : policies)
				if(!p.toString().equals("OptContextualLinearTrueMeanContext"))
					bw.write(meanRegret.get(p.toString()).get(i) + "\t" + stdDevRegret.get(p.toString()).get(i) + "\t");
			bw.write("\n");
		}
		bw.close();
	}
}
