package elie.dataGenerator.execs;

import elie.dataGenerator.Representations.Item;
import elie.dataGenerator.Representations.ItemSet;
import elie.dataGenerator.Representations.Representation;
import elie.dataGenerator.Representations.user;
import elie.dataGenerator.tools.toolbox;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class generateTraces {
				
	/**
	 * Picks the first item after the source by a weighted random draw over its successors, each
	 * weighted by its andScore with the user's representation. The source needs at least one
	 * successor other than 0, or this never returns.
	 */
	public static int init(Representation userRep, Item source, ItemSet items) {
		int nextq = 0; //init value = source
		// Item 0 (puit) ends a trace, so a draw of 0 is rejected and repeated; the returned item
		// is never 0.
		while (nextq == 0) //next q can be source 
		{
			//compute each andScore of userRep and successors of nextq
			double[]scores = new double[source.getSuccessors().size()]; //probability of every successor
			int scoresSum = 0;
			for (int i =0; i<source.getSuccessors().size(); i++ ) {
				scores [i] = toolbox.andScore(userRep, items.get(source.getSuccessors().get(i)).getRep());
				scoresSum += scores [i];
			}

			//we choose the successor with the help of random that chooses a float number between 0 and 1
	        Random rand = new Random();
	        float toFind= rand.nextFloat();
	        int currentScoreIndex = 0;
	        // Walks the running total of normalized scores until it reaches toFind. Example:
	        // scores 1 and 3 give totals 0.25 and 1.0, so toFind 0.6 picks index 1.
	        double currentVal = (scores[currentScoreIndex]/scoresSum);
	        
	        while (currentVal < toFind) {
	        	currentScoreIndex ++;
	        	currentVal+= (scores[currentScoreIndex]/scoresSum);
	        }	
	        nextq = source.getSuccessors().get(currentScoreIndex);
		}
        
		return nextq;
	
	}
	
	public static void main(String[] args) throws IOException{
		
		int nbItems = 100;
		int nbTracesTrain = 50000;
		int nbTracesTest = 12500;
		double remplissage= 0.1;
		int repSize = 100;
		String file = "/home/jdoe/AMMICO/GreatBlackMusic/Generated/Traces100i50000u";
		String file2 = "/home/jdoe/AMMICO/GreatBlackMusic/Generated/Traces100i12500u";
		
		//ItemSet creation
		ItemSet items = new ItemSet();
		Random rnd = new Random();
		
		ArrayList<Integer> succp = new ArrayList<Integer>();
		for (int i =0; i<nbItems; i++) {
			// Each candidate is kept when nextFloat is at least remplissage (0.1), so about 90% of
			// items become successors.
			if (rnd.nextFloat()>=remplissage) {
				succp.add(i);
			}
		}
		Item source = new Item(succp, null, 0, null);
		Representation rep = new Representation();
		ArrayList<Integer> ef = new ArrayList<Integer>();
		for (int i =0; i<repSize;i++) {
			rep.add(i, rnd.nextBoolean());
			ef.add(0);
		}
		// Index 0 of items holds puit, which has no successors; the regular items take indices 1
		// to nbItems.
		Item puit = new Item(null, rep, 1, ef);
		items.add(0, puit);
		for (int j= 0;j<nbItems; j++) {
			Representation rep2 = new Representation();
			ArrayList<Integer> effect = new ArrayList<Integer>();
			for (int i =0; i<repSize;i++) {
				rep2.add(i, rnd.nextBoolean());
				// About 5% of positions get a nonzero effect.
				if (rnd.nextFloat()<0.05) {
					// nextInt(2) gives 0 or 1, so 2.0*(x-0.5) gives -1 or +1.
					effect.add((int) (2.0 *(rnd.nextInt(2) - 0.5))); //[-1, +1]
				} else {
					effect.add(0); //no effect
				}
			}
			ArrayList<Integer> succ = new ArrayList<Integer>();
			for (int i =0; i<nbItems; i++) {
				if (rnd.nextFloat()>=remplissage) {
					succ.add(i);
				}
			}
			items.add(j+1, new Item(succ, rep2, j+1, effect));
		}
		String[] traces = new String[nbTracesTrain];
		
		//Creation of traces train
		for (int i=0;i<nbTracesTrain;i++) {
			//creation of random user (user representation)
			Representation userRep = new Representation();
			for (int k =0; k<repSize;k++) {
				userRep.add(k, rnd.nextBoolean());
			}
			user usr = new user(new ArrayList<Integer>(), userRep);
			
			//depart: source
			//verify toward which sub-category it goes
			int first = init(userRep, source, items);
			
			//add to use trace
			usr.move(first, items.get(first).getEffect());
			
			int cpt = 0;
			int curritem = usr.getTrace().get(cpt);
			traces[i] = "" + curritem;
			
			curritem = items.getNext(userRep, curritem);
			// The walk stops once it reaches item 0 (puit).
			while (curritem!=0) { 
				//add item in trace string
				if (curritem>0) {
					traces[i] += ":" +curritem;
				}
				
				cpt+=1;
				usr.move(curritem,items.get(curritem).getEffect());	
				//get the ncext item (ie go toward other sub-catgories)
				curritem = items.getNext(userRep, curritem);
			}
			
		}
		// FileWriter truncates any existing file; each trace is written on its own line, with
		// items separated by colons.
		new java.io.File(file).getParentFile().mkdirs();
		BufferedWriter bf = new BufferedWriter(new FileWriter(file));
		for (int users =0; users<traces.length;users++) {
			bf.write(traces[users] + "\n");
		}
		bf.close();
		traces = new String[nbTracesTest];
		
		//Creation of traces train
		for (int i=0;i<nbTracesTest;i++) {
			//creation of random user (user representation)
			Representation userRep = new Representation();
			for (int k =0; k<repSize;k++) {
				userRep.add(k, rnd.nextBoolean());
			}
			user usr = new user(new ArrayList<Integer>(), userRep);
			
			//depart: source
			//verify toward which sub-category it goes
			int first = init(userRep, source, items);
			
			//add to use trace
			usr.move(first, items.get(first).getEffect());
			
			int cpt = 0;
			int curritem = usr.getTrace().get(cpt);
			traces[i] = "" + curritem;
			
			curritem = items.getNext(userRep, curritem);
			while (curritem!=0) {
				//add item in trace string
				if (curritem>0) {
					traces[i] += ":" +curritem;
				}

				cpt+=1;
				
				usr.move(curritem,items.get(curritem).getEffect());
				curritem = items.getNext(userRep, curritem);
				
			}
			
		}
		bf = new BufferedWriter(new FileWriter(file2));
		for (int users =0; users<traces.length;users++) {
			bf.write(traces[users] + "\n");
		}
		bf.close();
	}

}
