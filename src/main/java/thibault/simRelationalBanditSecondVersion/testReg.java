/*
 * Builds per-arm training data from sim.txt and runs full-batch logistic regression on it. Each
 * line is split on semicolons into index,value tokens, and each line supplies the context for the
 * following line's rewards.
 */
package thibault.simRelationalBanditSecondVersion;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.math3.linear.RealVector;

public class testReg {
	
	public static void main(String[] args) throws IOException{
		int nbArms = 30; // as many arms as LaunchCollect writes into sim.txt
		ArrayList<TreeMap<Integer,Double>> outputs = new ArrayList<TreeMap<Integer,Double>>();
		ArrayList<TreeMap<Integer,RealVector>> inputs = new ArrayList<TreeMap<Integer,RealVector>>();
		for(int i = 0; i < nbArms; i++){
			TreeMap<Integer,Double> output = new TreeMap<Integer,Double>();
			TreeMap<Integer,RealVector> input = new TreeMap<Integer,RealVector>();
			outputs.add(output);
			inputs.add(input);
		}
		
		InputStream ips = null;
		try {
			ips = new FileInputStream("./simRelational_/sim.txt");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		InputStreamReader ipsr = new InputStreamReader(ips);
		BufferedReader br = new BufferedReader(ipsr);
		// The first line is only a context; on an empty file both reads return null and the loop
		// below never runs.
		String lineCtxt = br.readLine();
		
		int t=0;
		try {
			String lineRwd;
			// With lines L0, L1, L2, step t=0 pairs context L0 with rewards from L1, then t=1
			// pairs L1 with L2, so n lines give n-1 examples per arm.
			while ((lineRwd = br.readLine()) != null) {
				for(int i=0; i < nbArms; i++){
					RealVector in = Regressor.getContext(lineCtxt.split(";"), i);
					double val = Regressor.getReward(lineRwd.split(";"), i);
					outputs.get(i).put(t, val);
					inputs.get(i).put(t, in);
				}				
				lineCtxt = lineRwd; 
				t++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		br.close();
		
		Regressor reg1 = new LogisticRegressor(outputs,inputs);
		new EmbededLogisticRegressor(outputs,inputs);
		reg1.optimizeAllAtOnce();
		
	}
}
