/*
 * Writes 5000 synthetic cascades to the file hichhich, one per line, each a comma-separated list
 * of 30 to 200 random user ids between 1 and nbUsers.
 */
package thibault.testSt;

import core.Env;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class RandSeq {

	public static void main(String[] args) throws IOException {
	    FileWriter fw = null;
	    
	    try {
			// The second argument true opens the file in append mode, so each run adds lines after
			// earlier output.
			fw = new FileWriter("hichhich", true);
	    } catch (IOException e) {
			throw e;
	    }
	    BufferedWriter out = new BufferedWriter(fw);
	    
		int nbUsers = 5000;
		int nbCascades = 5000;
		for(int i = 0; i<nbCascades; i++){
			String s = "";
			// If Env.random() returns r in [0,1), the size is 30 + floor(171r), from 30 to 200;
			// for example, r = 0.5 gives 115.
			int sizeCascade = 30+(int)(Env.random()*(200-30+1));
			for(int j = 0; j<sizeCascade; j++){
				int infuser = 1+(int)(Env.random()*(nbUsers-1+1));
				if(j != (sizeCascade-1)){
					s += (infuser+",");
				}
				else{
					s += (infuser);
				}
			}
			out.write(s+"\n");
		}
		
		out.close();
	}

}
