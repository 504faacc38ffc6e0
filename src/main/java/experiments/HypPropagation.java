package experiments;

import java.util.HashMap;
import java.util.TreeMap;

import sytaVia.PropagationModel;
import sytaVia.PropagationStruct;

/**
 * Hypothèse pour l'évaluation des modèles de propagation
 * Sert à exécuter le modèle, conserver ses prédictions de propagation, et lui demander d'etre prêt pour une nouvelle contamination
 *
 */
public class HypPropagation extends Hyp {

	
	public HypPropagation(PropagationStruct pstruct, PropagationModel model, int nbIterations) {
		super(pstruct, model, nbIterations);
		this.model = model;
		System.out.println("Propagation selon "+model);
		System.out.print("iteration = ");
		// ref holds the observed infections. Each iteration hands the model an empty map to fill,
		// then restores ref and init, so every run starts from the same state.
		ref = pstruct.getInfections();
		for (int it=0; it<nbIterations; it++) {
			pstruct.setInfections(new TreeMap<Long,HashMap<String,Double>>());
			System.out.print(it+" ");
			model.infer(pstruct);
			contaminations.add(pstruct.getInfections());
			pstruct.setInfections(ref);
			pstruct.setInits(init);
		}
		System.out.println();
	}
}
