/*
 * Builds language-model word weights from one text line of tab-separated (index,weight) pairs.
 * Listed indices from 1 to nbWords keep their weight, other indices get 0, and all weights are
 * divided by their sum. norme then receives the Euclidean norm of the divided weights.
 */
package thibault.SNCollect;

import java.util.HashMap;

class ModelLanguageFromFile extends ModelLanguage {


	String lineToRead;

	public ModelLanguageFromFile(String lineToRead) {
		super();
		this.lineToRead = lineToRead;
		// setWeights reads lineToRead, so the field must be set before it is called.
		setWeights();
	}

	

	@Override
	void setWeights() {

		// line format: "(index,weight)" entries separated by tabs
		HashMap<Integer, Double> poidsNonNull = new HashMap<Integer, Double>();
		String ligne1 = lineToRead.replace("(", "");
		String ligne2 = ligne1.replace(")", "");	
		String[] entries = ligne2.split("\t");
		for (int i = 0; i < entries.length; i++) {
			String[] fields = entries[i].split(",");
			// A repeated index keeps its last weight. An entry without a comma throws
			// ArrayIndexOutOfBoundsException.
			poidsNonNull.put(Integer.parseInt(fields[0]), Double.parseDouble(fields[1]));
		}

		double sum = 0.0;
		// Indices outside 1..nbWords never reach poidsModel.
		for (int i = 1; i < this.nbWords + 1; i++) {
			if (poidsNonNull.containsKey(i)) {
				double val = poidsNonNull.get(i);
				poidsModel.put(i, val);
				sum += val;
			} else {
				poidsModel.put(i, 0.0);
			}
		}

		for (int key : poidsModel.keySet()) {
			// For example, weights 2 and 6 for words 1 and 2 become 0.25 and 0.75, and their norm
			// is sqrt(0.0625+0.5625), about 0.79.
			poidsModel.put(key, poidsModel.get(key) / sum);			
			norme += poidsModel.get(key) * poidsModel.get(key);		
		}
		norme = Math.sqrt(norme);
	}

	@Override
	public String toString() {
		String r = "";
		for (int key : poidsModel.keySet()) {
			if (poidsModel.get(key) != 0) {
				r += "(" + key + "," + poidsModel.get(key) + ") ";
			}

		}
		return "ModelLanguageFromFile" + r;
	}


}
