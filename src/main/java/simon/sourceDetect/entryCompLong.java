/*
 * Compares map entries by Long value times k: the default k of -1 sorts descending, and k of 1
 * ascending.
 */
package simon.sourceDetect;

import java.util.Comparator;
import java.util.Map;

class entryCompLong implements Comparator<Map.Entry<String,Long>>{
	int k =-1;
	public entryCompLong()
	{}
	public entryCompLong(int k)
	{
	this.k=k;
	}
	@Override
	public int compare(Map.Entry<String,Long> o1, Map.Entry<String,Long> o2) {
		return k*Long.compare(o1.getValue(),o2.getValue());
	}
	
}
