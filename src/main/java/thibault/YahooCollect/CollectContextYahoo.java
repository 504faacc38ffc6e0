package thibault.YahooCollect;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Replay of a Yahoo! front-page log (R6B layout, one event per line):
 * timestamp id-displayed click |user 1 f f ... |id-a |id-b ...
 * The policy chooses among the logged pool of articles; an event counts only when its choice is
 * the displayed article, and then the logged click is its reward. G sums these clicks.
 */
public class CollectContextYahoo {

	/** The log is read from here, relative to the working folder */
	public String fileName = "data/yahoo/yahoo_log.txt";
	protected PolicyCtxtYahoo policyCtxtYahoo;
	int sizeFeaturesInd;
	double prior = 1;
	
	double G = 0;
	int nbMatched = 0;
	int nbEvents = 0;
	
	public CollectContextYahoo(PolicyCtxtYahoo policyCtxtYahoo, int sizeFeaturesInd) {
		this.policyCtxtYahoo = policyCtxtYahoo;
		this.sizeFeaturesInd = sizeFeaturesInd;
	}
	
	public void reinit() {
		G = 0;
		nbMatched = 0;
		nbEvents = 0;
	}
	
	public void run() throws Exception {
		this.reinit();
		this.policyCtxtYahoo.reinitPolicy();
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		String line;
		try {
		while ((line = br.readLine()) != null) {
			line = line.replace("|", "");
			// Same features as EstimatorGMM.loadDataFromFile: tokens 0 and 1 (empty, constant 1)
			// are skipped, token n sets entry n-2.
			String[] s1 = line.split("user");
			String[] head = s1[0].trim().split(" ");
			String displayed = head[1];
			double isClick = Double.parseDouble(head[2]);
			String[] s11 = s1[1].split("id-");
			String[] s110 = s11[0].split(" ");
			HashSet<Integer> nonZeroFeatures = new HashSet<Integer>();
			for (int j = 2; j < s110.length; j++) {
				nonZeroFeatures.add(Integer.parseInt(s110[j]) - 2);
			}
			
			this.policyCtxtYahoo.possibleArms = new ArrayList<ArmContextYahoo>();
			this.policyCtxtYahoo.possibleArmsNames = new HashSet<String>();
			for (int j = 1; j < s11.length; j++) {
				String name = "id-" + s11[j].trim();
				this.policyCtxtYahoo.possibleArmsNames.add(name);
				if (!this.policyCtxtYahoo.armsNames.contains(name)) {
					this.policyCtxtYahoo.armsNames.add(name);
					this.policyCtxtYahoo.arms.add(new ArmContextYahoo(name, this.sizeFeaturesInd, this.prior));
				}
			}
			for (int k = 0; k < sizeFeaturesInd; k++) {
				this.policyCtxtYahoo.featuresVect.setEntry(k, nonZeroFeatures.contains(k) ? 1 : 0);
			}
			nbEvents++;
			
			this.policyCtxtYahoo.updateScores();
			this.policyCtxtYahoo.select(this.policyCtxtYahoo.arms.size());
			if (this.policyCtxtYahoo.lastSelected.getName().equals(displayed)) {
				this.policyCtxtYahoo.lastSelected.lastReward = isClick;
				this.policyCtxtYahoo.updateParameters();
				this.G += isClick;
				nbMatched++;
			}
		}
		} finally {
			br.close();
		}
		System.out.println(this.policyCtxtYahoo + " CTR = " + (G / nbMatched) + " (" + (int) G + " clicks on "
				+ nbMatched + " matched events of " + nbEvents + ")");
	}
}
