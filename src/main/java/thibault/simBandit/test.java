package thibault.simBandit;

public class test {
	
	int d = 1; // dimension
	double S = 1; // S is assumed to be 1 
	double L = 1; // L is assumed to be 1
	double lambda = 1; // lambda = 1
	double delta = 0.05; // delta = 0.05
	double R = 1; // R = 1
	
	public test() {
		
	}
	
	public double computePartialUpperBound(int nI, int nF) {
		/*
		 * Compute the partial upper bound. It computes the contribution of one period.
		 * Input : nI integer - Starting point of the period
		 * 		   nF integer - Ending point of the period
		 * Output : The contribution of the period delimited by nI and nF
		 * 
		 */
		int n;
		// A period starting at 1 counts nF steps and later ones nF - nI, so {1, 500, 10000} gives
		// 500 + 9500 = 10000 = N.
		if(nI==1) {
			n = nF;
		}else {
			n = nF - nI;
		}
		// Equals sqrt(R^2 + 4*L^2*S^2/nI), the same alpha as in OptimSwitch. nI of 0 makes it
		// infinite.
		double alpha = Math.sqrt(Math.pow(R, 2) + Math.pow(2 * L * S / Math.sqrt(nI), 2));
		double t1 = Math.sqrt(n * d * Math.log(lambda + n * L / d));
		double t2 = Math.sqrt(lambda) * S + alpha * Math.sqrt(2 * Math.log(1 / delta) + d * Math.log(1 + n * L / (lambda * d)));
		double UB = t1 * t2;
		return UB;
		
	}
	
	public double computeTotalUpperBound(int [] s){
		/*
		 * Compute the Total Upper Bound of all given intervals
		 * Input : s [int] Table of subinterval extremities
		 * Ouput : Double. The Upper Bound of the concatenation of the specified periods -> Bound of the algorithm.
		 */
		double UBGlob = 0;
		// s must ascend from 1 to N, and fewer than two entries return 0.
		for(int i = 0; i<s.length-1; i++) {
			UBGlob += computePartialUpperBound(s[i], s[i+1]);
		}
		return UBGlob;
	}
	
	public double computeTotalUpperBoundOpt(int N) {
		/*
		 * Compute the Total Upper Bound without any change point. 
		 * Input : N [int] Time horizon 
		 * Ouput : Double. The Upper Bound without any change point -> most optimistic bound.
		 */

		double alpha = R;
		double t1 = Math.sqrt(N * d * Math.log(lambda + N * L / d));
		double t2 = Math.sqrt(lambda) * S + alpha * Math.sqrt(2 * Math.log(1 / delta) + d * Math.log(1 + N * L / (lambda * d))); 
		double UB = t1 * t2;
		
		return UB;
	}
	
	public double gradNf(int nI, int nF) {
		return 0.0;
	}
	
	public static void main(String [] args) {
		int N = 10000;
		test t = new test();
		
		//Only one CP
		
		double min = 1e8;
		int nbInd = 1;
		int[] inds = new int[nbInd];
				
		for(int i = 1; i<N; i++) {
			int[] s = new int[nbInd+2];
			s[0] = 1;
			s[1] = i;
			s[2] = N;
			double d = t.computeTotalUpperBound(s);
			if(d < min) {
				min = d;
				inds[0] = i;
			}
		}
		//Affichage
		System.out.println("ind0: "+ inds[0] + "  |  min: "+min);
		
		min = 1e8;
		nbInd = 2;
		inds = new int[nbInd];
				
		for (int i = 1; i<N; i++) {
			for(int j = i+1; j<N; j++) {
				int[] s = new int[nbInd+2];
				s[0] = 1;
				s[1] = i;
				s[2] = j;
				s[3] = N;
				double d = t.computeTotalUpperBound(s);
				
				if(d < min) {
					min = d;
					inds[0] = i;
					inds[1] = j;
				}
			}
		}
		//Affichage
		System.out.println("ind0: "+ inds[0] + "  |  ind1: "+ inds[1]+ "  |  min: "+min);
		
		min = 1e8;
		nbInd = 3;
		inds = new int[nbInd];
				
		// Brute force over all triples takes about N^3/6 bound evaluations, roughly 1.7e11 for
		// N=10000.
		for (int i = 1; i<N; i++) {
			for(int j = i+1; j<N; j++) {
				for(int k = j+1; k<N; k++) {
				
					int[] s = new int[nbInd+2];
					s[0] = 1;
					s[1] = i;
					s[2] = j;
					s[3] = k;
					s[4] = N;
					double d = t.computeTotalUpperBound(s);
					
					if(d < min) {
						min = d;
						inds[0] = i;
						inds[1] = j;
						inds[2] = k;
					}
				}
			}
		}
		//Affichage
		System.out.println("ind0: "+ inds[0] + "  |  ind1: "+ inds[1]+ " |  ind2: " + inds[2]+  "  |  min: "+min);
		System.out.println(t.computeTotalUpperBoundOpt(N));
		
		
		
	}
}
