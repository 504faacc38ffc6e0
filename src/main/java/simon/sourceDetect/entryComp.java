/*
 * Compares map entries by Double value times k: the default k of -1 sorts descending, and k of 1
 * ascending.
 */
package simon.sourceDetect;

import java.util.Comparator;
import java.util.Map;

class entryComp implements Comparator<Map.Entry<String,Double>>{
	int k =-1;
	public entryComp()
	{}
	public entryComp(int k)
	{
	this.k=k;
	}
	@Override
	public int compare(Map.Entry<String,Double> o1, Map.Entry<String,Double> o2) {
		return k*Double.compare(o1.getValue(),o2.getValue());
	}
	
}
