/*
 * Scores one detection result; toString names the measure.
 */
package simon.sd;

public interface Measure {

	public double compute(SourceDetectStructure x);
	
	public String toString();
}
