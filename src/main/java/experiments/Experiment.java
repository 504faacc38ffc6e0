/*
 * An experiment runs on a Structure, yields a Result and has a description.
 */
package experiments;

import core.Structure;

public interface Experiment {

	Result go(Structure structure);

	String getDescription();

}
