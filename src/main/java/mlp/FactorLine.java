/*
 * Gives a step size that shrinks by a constant factor on every request, ignoring the model and
 * epsilon.
 */
package mlp;

/**
 * scal_line(k)=init_line*factor**k (line_k=init_line*factor^k, l_0=init_line)
 *
 */
class FactorLine extends LineSearch {
	protected double line;
	protected double factor;

	public FactorLine() {
		this(1.0,0.99); 
	}

	public FactorLine(double _init_line,double factor)
	{
		line=_init_line;
		this.factor=factor;
	}

	@Override
	public double getLine(MLPModel loss,double epsilon)
	{

		// Scaling happens before returning, so defaults give 0.99 first, then 0.9801.
		line*=factor;
		return line;
	}

	@Override
	public void setLine(double line) {

		this.line=line;

	}

	@Override
	public void setDecFactor(double dec) {
		factor=dec;

	}
}
