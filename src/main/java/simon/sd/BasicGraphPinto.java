/*
 * Builds the user graph for the inherited Pinto source detector from stored user links instead of
 * taking it as an argument. create loads users and their links from the database, keeps for every
 * user only the successors whose link value reaches minLinkVal, and fixes the delay mean and
 * variance that the parent class uses. main assembles this detector, several other loaded
 * detectors and ranking measures for the same small database.
 */
package simon.sd;

import core.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class BasicGraphPinto extends PintoSourceDetect {


	public BasicGraphPinto(
			HashMap<String, HashSet<String>> graph, double meandelay,
			double varDelay) {
		super(graph, meandelay, varDelay);
	}
	
	public BasicGraphPinto(){}
	
	public void create(String db, String cascades, String users, int minLinkVal){
		User.loadUsersFrom(db, users);
		User.reinitAllLinks();
		User.loadAllLinksFrom(db, users);
		// Every user gets an entry even with no qualifying successor, so later lookups of a loaded
		// user never yield null.
		graph = new HashMap<String,HashSet<String>>();
		for(String u: User.users.keySet()){
			graph.put(u, new HashSet<String>());
			for(String v: User.getUser(u).getSuccesseurs().keySet()){
				if(User.getUser(u).getSuccesseurs().get(v).getVal()>= minLinkVal)
					graph.get(u).add(v);
			}
		}
		// These fixed delay values replace any passed in through the other constructor.
		meandelay = 1.0;
		varDelay=0.01;
	}
	public static void main(String [] args){
		
		BasicGraphPinto mod = new BasicGraphPinto();
		mod.create("tinySimon100", "cascades_1", "users_1",0);
		
		 ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>();
		 mods.add(mod);
		 ArrayList<Measure> m = new ArrayList<Measure>();
		 m.add(new TopKmeasure(1));
		 m.add(new TopKmeasure(3));
		 m.add(new TopKmeasure(5));
		 m.add(new TopKmeasure(10));
		 m.add(new TopKmeasure(20));
		 m.add(new MeanRank());
		 
		 NaiveLinkSourceDetect nl = new NaiveLinkSourceDetect(new HashSet<String>(User.users.keySet()),new HashSet<String>(),true,"sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-1_db-tinySimon100_cascadesCol-cascades_1_users-users_2_linkThreshold-1.0_timeOriented-true_start1_nbC-1");
		 nl.load();
		 mods.add(nl);
		 
		 ICSourceDetect icsd = new ICSourceDetect("quickIC-user100degrees2_3_maxIter5_maxDelay1", 0.);
		 icsd.load();
		 mods.add(icsd);
		 
		 // Set after the detector is in mods; the list holds the same object, so the flag still
		 // applies.
		 icsd.jordanMode=true;
		 
		 HashSet<String> obs = new HashSet<String>();
		 HashSet<String> hid = new HashSet<String>();
		 
		 // Users 0 to 99: even numbers observed, odd hidden, 50 each.
		 for(int i =0 ; i<100;i++){
			 if(i%2==0){
				 obs.add(""+i);
			 }else{
				 hid.add(""+i);
			 }
		 }
		 
		 GomezSourceDetector gsd = new GomezSourceDetector(20, 0.5, "sytaVia/NetRate_step-1_ratioInits-1.0_nbMaxInits--1_db-tinySimon100_cascadesCol-cascades_1_law-1/best",
				 obs, hid);
		 
		 gsd.learn(null);
		 mods.add(gsd);
		 
		 ReachableSourceDetect rsd = new ReachableSourceDetect();
		 rsd.loadGraphFromDB("tinySimon100", "users_1", 0);
		 mods.add(rsd);
		 
		 BarySourceDetect bsc = new BarySourceDetect(30,true,false,true,false,0.,obs,hid,0,0,0,true,false,false,0.,false,0,"sourceDetectModels/barybarymodel"+"tinySimon100cascades_1_allHidTru"+"_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30");
			try {
				bsc.load();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mods.add(bsc);
	}

	


}
