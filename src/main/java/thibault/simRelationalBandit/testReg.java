/*
 * Loads the logged simulation file into per-arm, time-indexed examples and fits a regressor on
 * them with full-batch optimization. Each line after the first is read as rewards and paired with
 * the line before it as context, so consecutive lines form (context, reward) examples shifted by
 * one step.
 */
package thibault.simRelationalBandit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.math3.linear.RealVector;

// we test here (on some of the simulations of the first set of tests - i.e. simRelational) how does regression works

public class testReg{

	public static void main(String[] args) throws IOException
	{

		int nbArms=30; // as many arms as LaunchCollect writes into sim.txt
		
		ArrayList<TreeMap<Integer,Double>> outputs=new ArrayList<TreeMap<Integer,Double>>();
		ArrayList<TreeMap<Integer,RealVector>> inputs=new ArrayList<TreeMap<Integer,RealVector>>();
		
		for(int i=0;i<nbArms;i++) {
			TreeMap<Integer,Double> output=new TreeMap<Integer,Double>();
			TreeMap<Integer,RealVector> input=new TreeMap<Integer,RealVector>();
			
			outputs.add(output);
			inputs.add(input);
		}

		
		
		InputStream ips=null;
		
		try {
			ips = new FileInputStream("./simRelational_/sim.txt");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}	
		InputStreamReader ipsr=new InputStreamReader(ips);
		BufferedReader br=new BufferedReader(ipsr);
	
		
		String lineCtxt = br.readLine();
		String lineRwd;
		int t=0;
		
		try {
			// Example: lines L0, L1, L2 yield t=0 with context L0 and rewards L1, then t=1 with
			// context L1 and rewards L2; a file of k lines gives k-1 examples per arm.
			while ((lineRwd = br.readLine()) != null){
				for(int i=0;i<nbArms;i++) {
					RealVector in=Regressor.getContext(lineCtxt.split(";"),i);
					double val=Regressor.getReward(lineRwd.split(";"),i);
					outputs.get(i).put(t, val);
					inputs.get(i).put(t, in);
				}
				lineCtxt=lineRwd;
				t=t+1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		br.close();  
		
		
		Regressor reg1=new LogisticRegressor(outputs,inputs);
		Regressor reg2=new EmbededLogisticRegressor(outputs,inputs);
		
		
		reg1.optimizeAllAtOnce();
		
		
	}

}
