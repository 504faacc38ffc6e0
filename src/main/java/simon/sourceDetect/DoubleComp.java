/*
 * Compares doubles in natural order scaled by k, so the default k of -1 sorts the largest first.
 */
package simon.sourceDetect;

import java.util.Comparator;

class DoubleComp implements Comparator<Double> {
	
		int k;
		public DoubleComp()
		{
			k=-1;
		}
	
		public DoubleComp(int k)
		{
			this.k=k;
		}
	
		public int compare(Double o1, Double o2)
		{
			// With k=-1, compare(1.0, 2.0) returns 1, which places 2.0 before 1.0.
			return k*Double.compare(o1, o2);
		}
	}
