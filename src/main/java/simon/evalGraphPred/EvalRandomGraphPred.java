/*
 * Gives a random baseline for link prediction. Each ordered user pair gets an Env.random() score
 * instead of a model prediction, and the scores are checked against the successor links loaded
 * from the user collection. The MLPproj model is loaded only for its couplesInTrain map, which
 * limits which pairs are scored or evaluated. runOriented prints threshold-based precision,
 * recall, F1, likelihood and score-weighted versions of these. runOrientedRP prints a
 * precision/recall/F1 row after each link in descending score order.
 */
package simon.evalGraphPred;

import core.Env;
import core.User;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

import sytaVia.MLPproj;

public class EvalRandomGraphPred {

	String modelfil="sytaVia/MLPProj_Dims-25_step-1_ratioInits-1.0_nbMaxInits--1_db"
			+ "-digg_cascadesCol-cascades_1_start1_nbC2000/dP-true_tS-false_tR-false_tSC-false_diag-false_"
			+ "wDC-false_wDS-false_wDR-false_sim-5_unbiased-true_regul-1.0_multiSource-true/last";
	String db="digg";
	String userCol="users_1";
	boolean ignoreNotInTrainForPred=true;
	boolean ignoreInTrainForEval=true;
	
	PrintStream print;
	
	/**
	 * If the file cannot be opened, the trace is printed and print falls back to System.out; only
	 * runOrientedRP writes to print.
	 */
	public EvalRandomGraphPred(String m,String d,String u,boolean ignorePred,boolean ignoreEval,String file){
		modelfil=m;db=d;userCol=u;
		ignoreNotInTrainForPred=ignorePred;this.ignoreInTrainForEval=ignoreEval;
		try {
			print=new PrintStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			print=System.out;
		}
	}
	
	
	
	public void runOriented(){
		MLPproj m=new MLPproj(modelfil);
		m.load();
		User.loadUsersFrom(db, userCol);
		User.loadAllLinksFrom(db, userCol);
		double likeIn=0,likeOut=0;
		int nbIn=0,nbOut=0,zeroes=0;
		double correct=0,recall=0;int nbfound=0;
		double seuil=.94;
		double like=0;
		for(String u:User.users.keySet()){
			
			m.getSims(u);
			for(String v:User.users.keySet()){	
				// Only ordered pairs found among the model's training couples are scored, and
				// self-pairs are skipped.
				if(u.compareTo(v)==0 || ! (m.couplesInTrain.containsKey(u) && m.couplesInTrain.get(u).contains(v)) )continue;
				double s=Env.random();
				if(s>seuil)nbfound++;
				if(s==0)zeroes++;
				// Maps s into [0.0001, 0.9999] so that log(s) and log(1-s) stay finite. For
				// example, s=0 becomes 0.0001 and s=1 becomes 0.9999.
				s=0.9998*s+0.0001;
				if(User.users.get(u).getSuccesseurs().containsKey(v)){ 
					likeIn+=s;nbIn++;
					// The threshold goes through the same mapping, so this test matches the
					// s>seuil count above.
					if(s>0.9998*seuil+0.0001)correct++;
					like+=Math.log(s);
				}
				else {
					likeOut+=s;nbOut++;
					like+=Math.log(1-s);
				}
				
			}
		}
		System.out.println("Liens comptes : "+nbIn);
		// Number of unordered pairs, n(n-1)/2. With 100 users this is 4950.
		System.out.println("Liens tho : "+(User.users.size()*(User.users.size()-1)*.5));
		System.out.println("LikeIn : "+(likeIn/nbIn));
		System.out.println("LikeOut : "+(likeOut/nbOut));
		double p=correct/nbfound;double r=correct/nbIn;
		System.out.println("Precision = "+p );
		System.out.println("Recall = "+r);
		System.out.println("F1 ="+(2*p*r/(p+r)));
		System.out.println("Likelyhood="+(like/(nbIn+nbOut)));
		// Treats the scores as soft predictions: precision is the score mass on true links over
		// all score mass, and recall is the mean score on true links.
		double Eprecision=likeIn/(likeIn+likeOut);
		double Erecall=likeIn/(nbIn);
		double Ef1=2*Eprecision*Erecall/(Eprecision+Erecall);
		System.out.println("Epre = "+Eprecision);
		System.out.println("Erec = "+Erecall);
		System.out.println("Ef1 = "+Ef1);
	}
	
	public void runOrientedRP(){
		MLPproj m=new MLPproj(modelfil);
		m.load();
		User.loadUsersFrom(db, userCol);
		User.loadAllLinksFrom(db, userCol);
		
		ArrayList<Wlink> pred=new ArrayList<Wlink>();
		double nbLinks=0;
		for(String u:User.users.keySet()){ 
			for(String v:User.users.keySet()){
				if(ignoreNotInTrainForPred && !(m.couplesInTrain.containsKey(u) && m.couplesInTrain.get(u).contains(v)) )continue;
				Wlink w=new Wlink(u,v,Env.random());
				pred.add(w);
			}			
			// Counts every successor link of every user, filtered or not, and is used as the
			// recall denominator.
			nbLinks+=User.getUser(u).getSuccesseurs().size();
		}
		// Wlink.compareTo orders by descending weight, so the highest scores come first.
		Collections.sort(pred);
		double correctSoFar=0,n=0;double previousScore=Double.MAX_VALUE;
		for(Wlink w:pred){
			// Skipped training couples add to neither n nor correctSoFar.
			if(ignoreInTrainForEval && 
					(m.couplesInTrain.containsKey(w.u1) && m.couplesInTrain.get(w.u1).contains(w.u2))
					)continue;
			if(User.getUser(w.u1).getSuccesseurs().containsKey(w.u2))correctSoFar++;
			n++;
			double p=correctSoFar/n;
			double r=correctSoFar/nbLinks;
			// Until the first correct link, p and r are both 0, so f1 is 0/0, which is NaN.
			double f1=2*p*r/(p+r);
			print.println(p+"\t"+r+"\t"+f1);
			
		}
	}
	
	/*arg0 : model parameter
	 * arg1 : model db
	 * arg2 : model users collection
	 * arg3 : true if we only predict edges present in train data
	 * arg4 : true if we don't evaluate edges in train data and false else
	 * arg5 : outputfile
	 * arg6 : which eval
	 * 
	 */
	public static void main(String [ ] args){
		EvalRandomGraphPred e=new EvalRandomGraphPred(args[0], args[1], args[2],Boolean.parseBoolean( args[3]),Boolean.parseBoolean( args[4]), args[5]);
		// Any value other than "1" or "2" runs nothing.
		switch (args[6]) {
		case "1":e.runOriented();break;
		case "2":e.runOrientedRP();break;
		}
		
		
	}

}
