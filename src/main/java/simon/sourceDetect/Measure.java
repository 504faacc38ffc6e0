/*
 * Contract for a per-detection evaluation score and its display name.
 */
package simon.sourceDetect;

public interface Measure {
	public double compute(SourceDetectStructure x);

	public String toString();
}
