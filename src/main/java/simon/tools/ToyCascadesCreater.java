/*
 * Builds a small test dataset in MongoDB by creating a cascades collection and a users collection.
 * It indexes nb users named "0" to "nb-1", then turns each cascade string into posts and indexes
 * it as an ArtificialCascade.
 */
package simon.tools;

import actionsBD.MongoDB;

import cascades.ArtificialCascade;

import core.Post;
import core.User;

import java.util.HashMap;
import java.util.HashSet;

public class ToyCascadesCreater {

	public static void insert(int nb, String[] cas, String bdName) {
		MongoDB mdb = MongoDB.mongoDB;
		String cascades_all = mdb.createCollection(bdName, "cascades", "toutes les cascades");
		String linkedUsers = mdb.createCollection(bdName, "users", "tous les users");

		for(int uid = 0; uid<nb; uid++){
			User u = new User(uid+"");
			u.indexInto(bdName, linkedUsers);
		}

		int idP = 0;
		int idC = 0;
		// each cascade is a comma-separated list of "user:timestamp" entries
		for(String cascadeText : cas){
			HashSet<Post> posts = new HashSet<Post>();
			for(String inf : cascadeText.split(",")){
				String[] userAndTime = inf.split(":");
				// For the entry "2:1", this looks up user "2" in User.users and makes a post with
				// timestamp 1. Post ids keep counting across cascades and are never reset.
				Post p = new Post(idP++, User.users.get(userAndTime[0]), Long.parseLong(userAndTime[1]));
				posts.add(p);
			}
			ArtificialCascade ac = new ArtificialCascade(idC++, "", posts, new HashMap<Integer, Double>());
			ac.indexInto(bdName, cascades_all);
		}
	}

	public static void main(String[] args) {
		String[] c = new String[]{
				 "0:0,2:1,3:4,4:5",
				"1:0,3:3,4:4",
				"2:0,3:3,4:3",
				"3:0,4:1",
		};

		// Five users, 0 to 4, cover every user id that appears in the cascade strings above.
		insert(5, c, "testSourceDet");
	}

}
