/*
 * Compares Doubles times k: the default -1 gives descending order, k=1 ascending.
 */
package simon.sd;

import java.util.Comparator;

class DoubleComp implements Comparator<Double>{
	int k;
	public DoubleComp(){
		k=-1;
	}
	public DoubleComp(int k){
		this.k=k;
	}
	@Override
	public int compare(Double o1, Double o2) {
		return k*Double.compare(o1, o2);
	}
	
}
