/*
 * Scores each candidate source handed in through giveSourceToDo with the same log-likelihood sum
 * as the inline path of NaiveLinkSourceDetect.detect, writing into its own scores map. probas and
 * times are shared with the caller and the other workers and are only read here. selectedUser,
 * jacquard and noNeg must be set before start.
 */
package simon.sd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NaiveThread extends Thread {

	private HashMap<String, HashMap<String, Double>> probas;
	private HashMap<String, Double> times;
	private Set<String> sources;
	public HashMap<String,Double> scores;
	
	public HashSet<String> selectedUser = null;
	
	public boolean jacquard = false;
	
	public boolean noNeg = false;

	/**
	 * sourcesToDo is kept as given and filled through giveSourceToDo.
	 */
	public NaiveThread(Set<String> sourcesToDo, 
			HashMap<String, HashMap<String, Double>> probas,
			HashMap<String, Double> times) {
		super("naive");
		this.sources = sourcesToDo;
		this.probas = probas;
		this.times = times;
		this.scores = new HashMap<String,Double>();
	}
	
	public void giveSourceToDo(String u) {
		sources.add(u);
	}

	public void run() {

		HashSet<String> us = new HashSet<String>();
		
		for (String source : sources) {
			if (!probas.containsKey(source) || times.containsKey(source)) continue;

			double score = 0;

			us.clear();
			us.addAll(probas.get(source).keySet());				
			us.addAll(times.keySet());

			if (selectedUser != null) us.retainAll(selectedUser);
			for (String v : us) {
				double p = probas.get(source).containsKey(v) ? probas.get(source).get(v) : 0;
				if (jacquard) {
					// jaccard coef
					double x = p;
					double y = probas.containsKey(v) && probas.get(v).containsKey(source) ? probas.get(v).get(source) : 0;

					if (x!=0&&y!=0) p = x / (1+x/y-x);
					else p = Math.max(x, y);
				}
												
				p = p * 0.9999 + 0.00001;

				if (times.containsKey(v)) {
					score += Math.log(p);
				}
				else {
					if (!noNeg) score += Math.log(1-p);
				}
			}
			// The tiny random term only breaks exact ties between equal sums.
			this.scores.put(source, score + 0.00000000001 * Math.random());
		}

	}
}
