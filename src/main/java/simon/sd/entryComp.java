package simon.sd;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator to sort in increasing or decreasing order.
 *
 */
class entryComp implements Comparator<Map.Entry<String, Double>> {

	int k ;
	
	public entryComp()
	{
		this.k=-1;
	}
	/**
	 * 
	 * @param k 
	 * 1 if increasing order, -1 for decreasing.
	 */
	public entryComp(int k)
	{
		this.k=k;
	}
	
	@Override
	public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
		// The sign of k sets the direction. Double.compare ranks NaN above every number and -0.0
		// below 0.0.
		return k*Double.compare(o1.getValue(), o2.getValue());
	}

}
