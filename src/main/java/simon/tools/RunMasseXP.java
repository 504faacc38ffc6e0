/*
 * Reads tab-separated experiment rows from "xplist" and writes two shell scripts, runMassXPmlp.sh
 * and runMassXPic.sh. Each row adds one command to each script, which runs MainMLP.jar or
 * MainIC.jar with the row's fields, a result path built from the first field, and fixed trailing
 * arguments.
 */
package simon.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

public class RunMasseXP {

	public static void main(String[] args) throws IOException {
		try (BufferedReader in = new BufferedReader( new FileReader("xplist"));
				PrintStream mlp = new PrintStream("runMassXPmlp.sh");
				PrintStream ic = new PrintStream("runMassXPic.sh")) {

		for(String exp = in.readLine(); exp!=null; exp = in.readLine()){
			// Each row needs at least five tab-separated fields, or the indexing below throws
			// ArrayIndexOutOfBoundsException.
			String[] tokens = exp.split("\t");
			String bd = tokens[0];
			String cas = tokens[1];
			String usersT = tokens[2];
			String mlpNet = tokens[3];
			String scv = tokens[4];

			mlp.print("java -Xincgc -Xms1G -Xmx4G -Djava.library.path=/usr/lib/x86_64-linux-gnu/:./lib/ -jar MainMLP.jar ");
			mlp.print(bd);mlp.print(" ");
			mlp.print(cas);mlp.print(" ");
			mlp.print(usersT); mlp.print(" ");
			mlp.print(mlpNet); mlp.print(" ");
			mlp.print("masseResults/mlp_"+bd); mlp.print(" ");
			mlp.println("0.0 1 false"); 
			
			
			ic.print("java -Xincgc -Xms1G -Xmx4G -Djava.library.path=/usr/lib/x86_64-linux-gnu/:./lib/ -jar MainIC.jar ");
			ic.print(bd);ic.print(" ");
			ic.print(cas);ic.print(" ");
			ic.print(usersT); ic.print(" ");
			ic.print(scv); ic.print(" ");
			ic.print("masseResults/ic_"+bd); ic.print(" ");
			// Using println on a string ending in "\n" leaves a blank line after each IC command.
			ic.println("0.0 10 20 1 false\n");
		}
		}



	}

}
