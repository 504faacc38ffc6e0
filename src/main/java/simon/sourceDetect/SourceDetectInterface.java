package simon.sourceDetect;

import core.Structure;

import java.util.Set;

/**
 * Implementations shown cast the Structure to SourceDetectStructure and store their scores in it.
 */
public interface SourceDetectInterface {
	
	public void detect(Structure obstimes);
	public Set<String> getObsUsers();
	public Set<String> getHidUsers();
	public String getmodelfile();

}
