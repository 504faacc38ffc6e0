/*
 * Sets up a relational evaluation. getModels wraps an epsilon policy, linear for id 0 or logistic
 * for id 1, in a CollectRelational collector over a database table. probObservation is passed on,
 * and the collector uses it to decide which arms count as observed. Measures and rewards are built
 * the same way as in the other cosine-count setups.
 */
package thibault.SNCollect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 *
 * Evaluation où la fonction de récompense est cos+count.
 *
 */
class CosineCountPolicyRelational extends CollectEvalConfigBase {

	public String db;
	public int idPolicy;
	public int nbArms;
	public int timeWindow;
	public int sizeFeaturesInd;
	public int sizeFeaturesCom;
	public int caseContext;
	public String fileNameRwd;
	public double probObservation;

	CosineCountPolicyRelational(String db, int idPolicy, int nbArms, int timeWindow, String fileNameRwd, double probObservation) {
		this.db = db;
		this.idPolicy = idPolicy;
		this.nbArms = nbArms;
		this.timeWindow = timeWindow;
		this.fileNameRwd = fileNameRwd;
		this.probObservation = probObservation;

		// These defaults match the other setups: a record every 100 rounds, a printout every 1000,
		// maxT of -1, and 10 result points.
		this.pars.put("freqRecords", "100");
		this.pars.put("freqAffiche", "1000");
		this.pars.put("maxT", "-1");

		this.pars.put("nbResultPoints", "10");
	}

	@Override
	public ArrayList<CollectBase> getModels() {
		ArrayList<CollectBase> mods = new ArrayList<CollectBase>();
		Streamer streamer = new StreamerDataBase(this.db, "posts_1");
		// Les differentes politiques
		CollectRelational mod = null;

		switch (this.idPolicy) {
		case 0:
			// Both policies receive the same three numbers, so ids 0 and 1 differ only in the
			// model type.
			PolicyRelational pol = new PolicyRelationalEpsilonLinear(0.9, 0.01, 0.1);
			try {
				// A failure while loading the collector's classifier is printed and not rethrown.
				mod = (new CollectRelational(streamer, pol, nbArms, timeWindow, probObservation));
			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}
			break;
			
		case 1:
			pol = new PolicyRelationalEpsilonLogistic(0.9, 0.01, 0.1);
			try {
				mod = (new CollectRelational(streamer, pol, nbArms, timeWindow, probObservation));
			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}
			break;
		}
		mods.add(mod);
		return mods;
	}

	@Override
	public CollectEvalMeasureList getMeasures() {
		ArrayList<CollectEvalMeasure> ev = new ArrayList<CollectEvalMeasure>();
		ev.add(new sumRewards());
		CollectEvalMeasureList mes = new CollectEvalMeasureList(ev);
		return mes;
	}

	@Override
	public ArrayList<Reward> getRewards() throws Exception {
		// On charge les récompenses à partir d'un fichier
		ArrayList<Reward> rewards = new ArrayList<Reward>();
		InputStream ips = new FileInputStream(fileNameRwd);
		InputStreamReader ipsr = new InputStreamReader(ips);
		BufferedReader br = new BufferedReader(ipsr);
		String ligne;

		// Un seul modèle de comptage, partagé par toutes les récompenses
		ModelCount modelCount = new ModelCount(2);
		int i = 0;
		// On ne garde que les lignes 200 à 299 du fichier
		try {
		while ((ligne = br.readLine()) != null) {
			// Only lines with index 200 to 299 from zero are kept, at most 100 rewards.
			if (i >= 200 && i < 300) {
				ModelLanguage language = new ModelLanguageFromFile(ligne);
				Reward reward = new ValModelHybrid(language, modelCount);
				rewards.add(reward);
			}
			i++;
		}
		} finally {
		// The reader is closed in finally, even if building a reward throws.
		br.close();
		}
		return rewards;
	}

}
