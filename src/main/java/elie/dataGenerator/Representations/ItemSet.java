package elie.dataGenerator.Representations;

import elie.dataGenerator.tools.toolbox;

import java.util.ArrayList;
import java.util.Random;

/*
 * The items, indexed by id (item 0 is the puit that ends a trace)
 */
public class ItemSet extends ArrayList<Item> {

	private static final long serialVersionUID = 1L;
	private Random rand = new Random();

	/**
	 * Draws the item after current among its successors, each weighted by its andScore with the
	 * user's representation. The result may be 0 (puit).
	 */
	public int getNext(Representation userRep, int current) {
		ArrayList<Integer> succ = get(current).getSuccessors();
		double[] scores = new double[succ.size()];
		double scoresSum = 0;
		for (int i = 0; i < succ.size(); i++) {
			scores[i] = toolbox.andScore(userRep, get(succ.get(i)).getRep());
			scoresSum += scores[i];
		}
		double toFind = rand.nextDouble() * scoresSum;
		int index = 0;
		double currentVal = scores[0];
		while (currentVal <= toFind && index < scores.length - 1) {
			index++;
			currentVal += scores[index];
		}
		return succ.get(index);
	}
}
