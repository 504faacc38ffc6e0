/*
 * Compares Floats scaled by k; default k -1 reverses order, sorting descending.
 */
package simon.sourceDetect;

import java.util.Comparator;

class FloatComp implements Comparator<Float> {

	int k;public FloatComp(){k=-1;}
	public FloatComp(int k){this.k=k;}
	@Override
	public int compare(Float o1, Float o2) {
		return k*Float.compare(o1, o2);
	}
	

}
