package sytaVia;

import core.Model;
import core.Structure;

import java.util.HashSet;

/**
 * A diffusion model: from the initial contaminations of a PropagationStruct (getInitContaminated),
 * infer writes the predicted contaminations into the struct (setInfections, time step to
 * user to score).
 */
public interface PropagationModel extends Model {

	public int infer(Structure struct);

	/**
	 * One simulated propagation from the initial contaminations.
	 */
	public int inferSimulation(Structure struct);

	public HashSet<String> getUsers();

	public int getContentNbDims();
}
