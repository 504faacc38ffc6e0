package experiments;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import sytaVia.PropagationStruct;
import sytaVia.SourceModel;

/**
 * Hypothèse pour l'évaluation des modèles de detection de source
 * Sert à exécuter le modèle, conserver ses prédictions de propagation, et lui demander d'etre prêt pour une nouvelle contamination
 *
 */
public class HypSource extends Hyp {


	public HypSource(PropagationStruct pstruct, SourceModel model, int nbIterations) {
		super(pstruct, model, nbIterations);
		this.model = model;
		System.out.println("Source detection selon "+model);
		System.out.print("iteration = ");
		// Time step 1 is removed from a copy, so the model infers sources without seeing them,
		// while ref keeps step 1 from pstruct.
		PropagationStruct ps = new PropagationStruct(pstruct);
		ps.removeTimeStep(1L);
		int it;
		for (it=0; it<nbIterations; it++) {
			System.out.print(it+" ");
			LinkedHashMap<String, Double> sources = model.infer(ps);
			TreeMap<Long, HashMap<String, Double>> s = new TreeMap<Long, HashMap<String, Double>>();
			// Predictions are stored under step 1 so they line up with ref.
			s.put(1L, sources);
			contaminations.add(s);
		}
		ref = new TreeMap<Long, HashMap<String, Double>>();
		HashMap<String, Double> sources = pstruct.getInfections().get(1L);
		ref.put(1L, sources);
		System.out.println();
	}
}
