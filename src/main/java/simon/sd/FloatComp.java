/*
 * Compares Floats multiplied by k; the default k of -1 sorts descending.
 */
package simon.sd;

import java.util.Comparator;

class FloatComp implements Comparator<Float>
{
	int k;
	
	public FloatComp()
	{
		this.k = -1;
	}
	
	public FloatComp(int k)
	{
		this.k = k;
	}
	@Override
	public int compare(Float o1, Float o2) {
		return(k*o1.compareTo(o2));
	}

}
