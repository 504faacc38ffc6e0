/*
 * Declares detection on a Structure plus accessors for users and the model file.
 */
package simon.sd;

import core.Structure;

import java.util.Set;

public interface SourceDetectInterface {

	public void detect(Structure s);
	public Set<String> getObsUsers();
	public Set<String> getHidUsers();
	public String getmodelfile();
	
}
