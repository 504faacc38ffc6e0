package mlp;

/** Gives the step taken along the direction at each iteration. */
public abstract class LineSearch {

	public abstract double getLine(MLPModel loss, double epsilon);

	public void setLine(double line) {
	}

	public void setDecFactor(double dec) {
	}

	public static LineSearch getConstantLine(double line) {
		return new ConstantLine(line);
	}

	public static LineSearch getFactorLine(double init, double factor) {
		return new FactorLine(init, factor);
	}
}
