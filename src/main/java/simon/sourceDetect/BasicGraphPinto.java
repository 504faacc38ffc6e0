/*
 * Builds the directed user graph that the Pinto detector uses from stored user links, keeping only
 * links whose value reaches a threshold, and fixes the delay mean and variance. main creates this
 * model and several other loaded detectors and measures over a small database.
 */
package simon.sourceDetect;

import core.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Pinto source detection on a graph built directly from the users' links.
 */
public class BasicGraphPinto extends PintoSourceDetect {

	public BasicGraphPinto(HashMap<String, HashSet<String>> graph, double meandelay, double varDelay) {
		super(graph, meandelay, varDelay);
	}

	public BasicGraphPinto() {
		super();
	}
	
	/**
	 * Users must be loaded before links. Each user gets a graph entry, possibly empty, and keeps
	 * successor v only when the link value is at least minLinkVal. For example, 0 keeps every link
	 * with a non-negative value.
	 */
	public void create(String db, String cascades, String users, int minLinkVal)
	{
		User.loadUsersFrom(db, users);
		User.reinitAllLinks();
		User.loadAllLinksFrom(db, users);
		graph= new HashMap<String, HashSet<String>>();
		for(String u:User.users.keySet())
		{
			graph.put(u,new HashSet<String>());
			for(String v:User.getUser(u).getSuccesseurs().keySet())
			{
				if (User.getUser(u).getSuccesseurs().get(v).getVal()>=minLinkVal)
				{
					graph.get(u).add(v);	
				}
			}
		}
		// These fixed values replace whatever the constructor set, so a created model always uses
		// mean 1 and variance 0.01.
		meandelay=1;
		varDelay=.01;
	}
	
	
	
	public static void main(String []args) {
		
		BasicGraphPinto mod=new BasicGraphPinto();
		mod.create("tinySimon100", "cascades_1", "users_1", 0);
		ArrayList<SourceDetectInterface> mods=new ArrayList<SourceDetectInterface>();
		mods.add(mod);
		ArrayList<Measure> m=new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new TopKmeasure(3));
		m.add(new TopKmeasure(5));

		m.add(new TopKmeasure(10));
		m.add(new TopKmeasure(20));

		m.add(new MeanRank());
		
		NaiveLinkSourceDetect nl=new NaiveLinkSourceDetect(new HashSet(User.users.keySet()), new HashSet(), true, "sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-1_db-tinySimon100_cascadesCol-cascades_1_users-users_2_linkThreshold-1.0_timeOriented-true_start1_nbC-1");
		nl.load();
		mods.add(nl);
		ICSourceDetect icsd=new ICSourceDetect("quickIC-user100degrees2_3_maxIter5_maxDelay1", 0);
		icsd.load();
		mods.add(icsd);
		// Jordan mode is switched on after the IC model has been loaded.
		icsd.jordanMode=true;
		
		HashSet<String> obs=new HashSet<String>();
		HashSet<String> hid=new HashSet<String>();
		// Users "0" to "99" are split by parity: even ids are observed and odd ids are hidden.
		for(int i=0;i<100;i++) {
			if (i%2==0) {obs.add(""+i);}else {hid.add(""+i);}
		}
		GomezSourceDetector gsd=new GomezSourceDetector(20,0.5,"sytaVia/NetRate_step-1_ratioInits-1.0_nbMaxInits--1_db-tinySimon100_cascadesCol-cascades_1_law-1/best",obs,hid);
		// Learning is called with a null loader; the model path comes from the constructor.
		gsd.learn(null);
		mods.add(gsd);
		
		ReachableSourceDetect rsd=new ReachableSourceDetect();
		rsd.loadGraphFromDB("tinySimon100", "users_1", 0);
		mods.add(rsd);
		
		BarySourceDetect bsc=new BarySourceDetect(30, true, false, true, false, 0, obs, hid, 0, 0, 0, true, false, false, 0, false, 0, "sourceDetectModels/barybarymodeltinySimon100cascades_1_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30");
		try {
			// Only this load is guarded; an IOException is printed and the detector is still
			// added.
			bsc.load();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		mods.add(bsc);
		
	}
	
	
}
