/*
 * Counts, for each poster name, how many posts that user has across all cascades in one database
 * collection. It writes each count to a file and prints the number of cascades and the number of
 * posters with exactly one post.
 */
package simon.tools;

import cascades.Cascade;

import core.Post;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;

public class TestSkwedness {

	public static void main(String[] args) throws FileNotFoundException {
		HashMap<String, Integer> posters = new HashMap<String, Integer>();

		String output = "outskwed";
		String db = "usElections5000_hashtag";
		String cascades = "cascades_3";


		HashSet<Cascade> allcascades = Cascade.getCascadesFromDB(db, cascades);
		// The file name is the two strings joined, giving "outskwedusElections5000_hashtag".
		PrintStream out = new PrintStream(new File(output+db));
		int c = 0;
		for(Cascade cascade : allcascades){
			HashSet<Post> cpost = cascade.getPosts();
			c++;
			for(Post p : cpost){
				String u = p.getOwner().getName();

				if(!posters.containsKey(u))
					posters.put(u, 0);

				// The key is seeded with 0 just above, so this increment also works for a user
				// seen for the first time.
				posters.put(u, posters.get(u)+1);

			}
		}
		System.out.println(c+"cascades");

		
		 c = 0;
		// Counts come out in HashMap iteration order, so output lines are not tied to any
		// particular user order.
		for(String u : posters.keySet()){
			out.println(posters.get(u));
			if(posters.get(u)==1)
				c++;
		}
		System.out.println(c+"uniques");

	}

}
