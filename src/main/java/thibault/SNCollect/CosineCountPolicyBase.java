/*
 * Sets up an evaluation of one collection model, chosen by idPolicy, that streams posts from a
 * database table. Rewards come from a file and results are scored by summed rewards. getModels
 * builds the streamer and wraps the chosen bandit policy. getRewards turns each kept file line
 * into a hybrid reward that shares one count model with the others.
 */
package thibault.SNCollect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 *
 * Evaluation où la fonction de récompense est cos+count.
 *
 */
class CosineCountPolicyBase extends CollectEvalConfigBase {

	public String db;
	public int idPolicy;
	public int nbArms;
	public int timeWindow;
	public String fileNameRwd;

	CosineCountPolicyBase(String db, int idPolicy, int nbArms, int timeWindow, String fileNameRwd) {
		this.db = db;
		this.idPolicy = idPolicy;
		this.nbArms = nbArms;
		this.timeWindow = timeWindow;
		this.fileNameRwd = fileNameRwd;

		// These defaults go into the inherited pars map: a record every 100 rounds, a printout
		// every 1000, maxT of -1, and 10 result points.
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
		CollectBase mod = null;
		switch (this.idPolicy) {
		case 0:
			PolicyBase pol = new Random();
			mod = (new CollectBase(streamer, pol, nbArms, timeWindow));
			break;
		case 1:
			pol = new CUCB();
			mod = (new CollectBase(streamer, pol, nbArms, timeWindow));
			break;
		case 2:
			pol = new CUCBV();
			mod = (new CollectBase(streamer, pol, nbArms, timeWindow));
			break;
		case 3:
			pol = new ThompsonBernouilli();
			mod = (new CollectBase(streamer, pol, nbArms, timeWindow));
			break;
		case 4:
			pol = new ThompsonPoisson();
			mod = (new CollectBase(streamer, pol, nbArms, timeWindow));
			break;
		case 5:
			// Only the stationary optimal policy uses the CollectBaseOptStat wrapper. Every other
			// id uses CollectBase.
			pol = new OptimalStationnaire();
			mod = (new CollectBaseOptStat(streamer, pol, nbArms, timeWindow));
			break;
		case 6:
			pol = new CUCBDelta();
			mod = (new CollectBase(streamer, pol, nbArms, timeWindow));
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
		try {

		// Un seul modèle de comptage, partagé par toutes les récompenses
		ModelCount modelCount = new ModelCount(2);
		int i = 0;
		// On ne garde que les lignes 200 à 299 du fichier
		while ((ligne = br.readLine()) != null) {
			// i counts from 0, so the 201st to the 300th lines are kept, giving at most 100
			// rewards. A 250-line file gives 50.
			if (i >= 200 && i < 300) {
				ModelLanguage language = new ModelLanguageFromFile(ligne);
				Reward reward = new ValModelHybrid(language, modelCount);
				rewards.add(reward);
			}
			i++;
		}
		} finally {
			// The finally block closes the reader even if a line fails while being built into a
			// language model.
			br.close();
		}
		return rewards;
	}

}
