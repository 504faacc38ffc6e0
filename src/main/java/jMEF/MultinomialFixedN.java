package jMEF;

import core.Env;

/**
 * METHODS :  F, gradF, G, gradG, t, Theta2Lambda, Lambda2Theta.
 * 
 * <pre>
 * **** Exponential Family with Fixed Number (noted k) *****************************
 * 
 * 	Source Parameters (noted l, of size n)
 * 	Natural Parameters (noted θ, of size n-1)
 * 	Expectation Parameters (noted η, of size n-1)
 * 
 * *** Link between the coordinate systems ******************************************
 * 
 * 	l[i]/l[n-1] = exp(θ[i])
 * 	η[i] = k*l[i]
 * 	
 * 	l[i] = exp(θ[i])/(1+sum_j(exp(θ[j])))
 * 	θ[i] = log(l[i]/l[n-1])
 * 	η[i] = k*l[i]
 * 	
 * *** Exponential Family ***********************************************************
 * 	
 * 	x = 	vector of size n
 * 	t = 	vector of size n-1			t(x)[i] = x[i]
 * 	θ = 	vector of size n-1			Θ
 * 	η = 	vector of size n-1			H
 * 	l = 	vector of size n			Λ
 * 
 * 	F(θ) =	k*log(1+sum_i(exp(θ[i]))) - log(k!)
 * 	gradF(θ)[i] = k*exp(θ[i])/(1+sum_i(exp(θ[i])))		= η[i]
 * 
 * 	k(x) =	-sum_i(log(x[i]!))
 * 
 * 	G(η) = 	sum_i(η[i]*log(η[i])) + (k-sum_i(η[i]))*log(k-sum_i(η[i]))				
 * 	gradG(η)[i] = log(η[i]/(k-sum_i(η[i])))				= θ[i]
 * </pre>
 */
public final class MultinomialFixedN  extends ExponentialFamily<PVector,PVector>
{

	private static final long serialVersionUID = 1L;
	/**
	 * n is the fixed number of trials, written k in the notes above. Vector sizes come from
	 * getDimension.
	 */
	private int n;

	public MultinomialFixedN()
	{
		this.n = 100;
	}
	public MultinomialFixedN(int n)
	{
		this.n = n;
	}
	
	@Override
	public double F(PVector T){
		double sum = 0.0;
		for(int i=0 ; i < T.getDimension() ; i++){
			sum = sum + Math.exp(T.array[i]);
		}
		// fact works in double and reaches Infinity for n above 170.
		return(n*Math.log(1.0+sum)-Math.log(fact(n)));
	}
	
	@Override
	public PVector gradF(PVector T){
		double sum = 0.0;
		for(int i=0 ; i < T.getDimension() ; i++){
			sum = sum + Math.exp(T.array[i]);
		}
		PVector gradient = new PVector(T.getDimension());
		gradient.type=Parameter.TYPE.EXPECTATION_PARAMETER;
		for(int i=0 ; i<T.getDimension() ; i++){
			gradient.array[i] = n*Math.exp(T.array[i])/(1.0+sum);
		}
		return(gradient);
	}
	
	@Override
	public double G(PVector H){
		double sum1 = 0;
		double sum2 = 0;
		for(int i=0 ; i < H.getDimension() ; i++){
			sum1 = sum1 + H.array[i]*Math.log(H.array[i]);
			sum2 = sum2 + H.array[i];
		}
		// Needs every H[i] > 0 and sum below n; at 0 the product 0*log(0) gives NaN.
		return(sum1 + (n-sum2)*Math.log(n-sum2)) ;
	}
	
	@Override
	public PVector gradG(PVector H){
		double sum = 0.0;
		for(int i=0 ; i < H.getDimension() ; i++){
			sum = sum + H.array[i];
		}
		PVector gradient = new PVector(H.getDimension());
		gradient.type=Parameter.TYPE.NATURAL_PARAMETER;
		for(int i=0 ; i < H.getDimension() ; i++){
			gradient.array[i] = Math.log(H.array[i]/(n-sum));
		}
		return(gradient);
	}
	
	@Override
	public PVector t(PVector x){
		// The last count is dropped because it equals n minus the others.
		PVector t = new PVector(x.getDimension()-1);
		t.type=Parameter.TYPE.EXPECTATION_PARAMETER;
		for(int i=0; i<x.getDimension()-1; i++){
			t.array[i] = x.array[i];
		}
		return t;
	}
	
	@Override
	public double k(PVector x){
		double sum = 0.0;
		for(int i=0; i<x.getDimension(); i++){
			sum = sum - Math.log(fact(x.array[i]));
		}
		return(sum);
	}

	@Override
	public PVector Lambda2Theta(PVector L){
		PVector theta = new PVector(L.getDimension()-1);
		theta.type=Parameter.TYPE.NATURAL_PARAMETER;
		for(int i=0; i < L.getDimension()-1; i++){
			// Each ratio is taken to the last category, so L's last entry must be positive.
			theta.array[i] = Math.log(L.array[i]/L.array[L.getDimension()-1]);
		}
		return(theta);
	}
	
	@Override
	public PVector Theta2Lambda(PVector T){
		double sum = 0.0;
		for(int i=0; i<T.getDimension(); i++){
			sum = sum + Math.exp(T.array[i]);
		}
		PVector lambda = new PVector(T.getDimension()+1);
		lambda.type=Parameter.TYPE.SOURCE_PARAMETER;
		for(int i=0 ; i<T.getDimension() ; i++){
			lambda.array[i] = Math.exp(T.array[i])/(1+sum);
		}
		// The last category gets the remainder, so lambda sums to 1. For example, theta = [0]
		// gives [0.5, 0.5].
		lambda.array[T.getDimension()] = 1/(1+sum);
		return(lambda);
	}
	
	@Override
	public PVector Lambda2Eta(PVector L){
		PVector H = new PVector(L.getDimension()-1);
		H.type=Parameter.TYPE.EXPECTATION_PARAMETER;
		for(int i = 0 ; i < L.getDimension()-1 ; i++){
			H.array[i] = n*L.array[i];
		}
		return(H);
	}
	
	@Override
	public PVector Eta2Lambda(PVector H){
		PVector L = new PVector(H.getDimension()+1);
		L.type=Parameter.TYPE.SOURCE_PARAMETER;
		double sum = 0.0;
		for(int i = 0 ; i < H.getDimension() ; i++){
			L.array[i] = H.array[i]/n;
			sum = sum + H.array[i];
		}
		// The remainder goes to the last category. For example, n = 10 and H = [3, 5] give L =
		// [0.3, 0.5, 0.2].
		L.array[H.getDimension()] = (n-sum)/n;
		return(L);
	}

	@Override
	public double density(PVector x, PVector param){
		// Source parameters are full length like x; expectation parameters are converted to
		// natural ones before super.
		if (param.type==Parameter.TYPE.SOURCE_PARAMETER)
		{
			double prod1 = 1.;
			double prod2 = 1.;
			for(int i = 0 ; i < param.getDimension() ; i++){
				prod1 = prod1*fact(x.array[i]);
				prod2 = prod2*Math.pow(param.array[i], x.array[i]);
			}
			return fact(this.n)*prod2/prod1;
		}
		else
		if (param.type==Parameter.TYPE.NATURAL_PARAMETER)
			return super.density(x, param);
		
		return super.density(x, Eta2Theta(param));
		
	}
	
	private double fact(double n){
		double f = 1.0 ;
		// The loop stops at the floor of n, so fact(2.5) is 2.
		for(int i=1 ; i<=n ; i++){
			f = f*i;
		}
		return(f);
	}
		
	@Override
	public PVector drawRandomPoint(PVector L) {
		int k = L.dim;
		double p[] = new double[k];
		
		//cumulative
		p[0]=L.array[0];
		for (int i=1;i<k-1;i++)
			p[i]=p[i-1]+L.array[i];
		// Forcing the last bound to 1 stops rounding in the partial sums from sending u past the
		// table, provided Env.random() never exceeds 1.
		p[k-1]=1; // by construction
			
		// drawing point
		PVector x = new PVector(k);		
		for (int i=0;i<n;i++)
		{
			double u=Env.random();
			int idx=0;
			while (u>p[idx])
				idx++;
			x.array[idx]++;
		}
		return x;
	}
	
	@Override
	public double KLD(PVector LA, PVector LB){
		int k = LA.getDimension()-1;
		double sum = 0.0;
		for(int i=0;i<k;i++){
			sum += LA.array[i]*Math.log(LB.array[i]/LA.array[i]);
		}
		// Equals n times the sum over all categories of LA[i]*log(LA[i]/LB[i]), with the last
		// category written apart.
		return n*LA.array[k]*Math.log(LA.array[k]/LB.array[k])-n*sum;
	}


}
