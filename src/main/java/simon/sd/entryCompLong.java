package simon.sd;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator to sort in increasing or decreasing order.
 *
 */
class entryCompLong implements Comparator<Map.Entry<String, Long>> {

	int k ;
	
	public entryCompLong()
	{
		// Default -1 means decreasing order.
		this.k=-1;
	}
	/**
	 * 
	 * @param k 
	 * 1 if increasing order, -1 for decreasing.
	 */
	public entryCompLong(int k)
	{
		this.k=k;
	}
	
	@Override
	public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
		// The sign of k sets the direction; Long.compare avoids overflow from subtracting values.
		return k*Long.compare(o1.getValue(), o2.getValue());
	}

}
