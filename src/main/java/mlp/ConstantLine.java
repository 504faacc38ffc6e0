/*
 * A step-size rule whose getLine always returns the fixed initial value, 1.0 by default, whatever
 * the model or epsilon.
 */
package mlp;

class ConstantLine extends LineSearch {

	protected double init_line;

	public ConstantLine(){
		this(1.0);
	}

	public ConstantLine(double _init_line){
		init_line = _init_line;	
	}

	@Override
	public double getLine(MLPModel loss, double epsilon) {
		return init_line;
	}

}
