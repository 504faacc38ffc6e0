/*
 * Shrinks the stored step size by factor on each getLine call and returns it, so with the defaults
 * the first call gives 0.99 and the second 0.9801.
 */
package elleTro;

class FactorLine extends LineSearch {

	protected double line,factor;

	public FactorLine(){
		this(1.0, 0.99);
	}

	public FactorLine(double _init_line, double factor){
		this.line = _init_line;	
		this.factor = factor;
	}

	@Override
	public double getLine(MLPModel loss, double epsilon) {
		line *= factor;
		return line;
	}

	@Override
	public void setLine(double line) {
		this.line = line;
	}

	@Override
	public void setDecFactor(double dec) {
		this.factor = dec;
	}

}
