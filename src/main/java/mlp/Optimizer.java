package mlp;

/**
 * General abstract class to Optimize a MLP given a GetLoss (Model) and so modify its parameters 
 * using a sub-classed descent
 * 
 *
 */

public abstract class Optimizer {


	/**
	 * Optimize a MLP with default arguments
	 * @param loss : the Model (MLPModel) to optimize
	 */
	public void optimize(MLPModel loss) {    	
		// By default the parameters are not copied.
		this.optimize(loss, false);
	}
	/**
	 * Optimize a MLP with default arguments (epsilon=0, 10 000 000 000 iterations max, min iterations=10...)
	 * @param loss : the Model (MLPModel) to optimize
	 * @param copyParams
	 */
	public void optimize(MLPModel loss,boolean copyParams) {
		// Defaults: epsilon 0, at most 10 000 000 000 iterations, at least 10. The maximum needs a
		// long literal because it is beyond int range.
		this.optimize(loss,0,10000000000L,10,copyParams);
	}
	/**
	 * Optimize a MLP with epsilon (model/loss precision) and default arguments (10 000 000 000 it max, 10 min it...)
	 * @param loss : the Model (MLPModel) to optimize
	 * @param epsilon : the minimum precision we'd like to reach. Default = 0
	 * @param copyParams
	 */
	public void optimize(MLPModel loss, float epsilon,boolean copyParams) {
		this.optimize(loss,epsilon,10000000000L,10,copyParams);

	}

	/**
	 * Optimize a MLP with default arguments (10 min it...) except 
	 * epsilon and max iterations to be performed
	 * @param loss : the Model (MLPModel) to optimize
	 * @param epsilon : the minimum precision we'd like to reach. Default = 0
	 * @param maxit : the maximum number of iterations we'd like to perform. Default = 10 000 000 000
	 * @param copyParams
	 */
	public void optimize(MLPModel loss,float epsilon,long maxit,boolean copyParams) {
		this.optimize(loss, epsilon, maxit, 10,copyParams);		
	}

	/**
	 * Optimize a MLP with default max_norm (-1) 
	 * @param loss : the Model (MLPModel) to optimize
	 * @param epsilon : the minimum precision we'd like to reach. Default = 0
	 * @param maxit : the maximum number of iterations we'd like to perform. Default = 10 000 000 000
	 * @param minit : the minimum number of iterations we have to perform before stopping. Default = 10
	 * @param copyParams
	 */
	public void optimize(MLPModel loss,float epsilon,long maxit,int minit,boolean copyParams) {
		// A max_norm of -1 is the default passed to implementations.
		this.optimize(loss, epsilon, maxit, minit, -1,copyParams);
	}

	/**
	 * Optimize a MLP
	 * @param loss : the Model (MLPModel) to optimize
	 * @param epsilon : the minimum precision we'd like to reach. Default = 0
	 * @param maxit : the maximum number of iterations we'd like to perform. Default = 10 000 000 000
	 * @param minit : the minimum number of iterations we have to perform before stopping.
	 * @param max_norm : maximum norm. Default = -1
	 * @param copyParams
	 */

	public abstract void optimize(MLPModel loss,float epsilon,long maxit,int minit,float max_norm,boolean copyParams);

	/**
	 * 
	 * @param dir the Descent direction
	 * @param line the LineSearch
	 * @return the descent for the optimisation
	 */
	public static Descent getDescent(DescentDirection dir, LineSearch line){
		// Each call builds a new Descent from the given direction and line search.
		return new Descent(dir,line);
	}

	/**
	 * 
	 * @return the LineSearch used for the optimisation, null by default
	 */
	public LineSearch getLine(){
		// Subclasses that use a line search override this. The base class exposes none.
		return null;
	}

}
