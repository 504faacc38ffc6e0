package mlp;

import java.io.IOException;
import java.io.Serializable;

/**
 * A loss to minimise: forward() computes it in global (its value is output (0,0)), backward()
 * accumulates the gradient of the parameters. An Optimizer trains it.
 */
public abstract class MLPModel implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SequentialModule global = new SequentialModule();
	protected Parameters params = new Parameters();
	protected String model_file;
	protected boolean loaded = false;

	public MLPModel() {
	}

	public MLPModel(Parameters params, String modelFile) {
		this.params = params;
		this.model_file = modelFile;
	}

	public abstract void forward();

	public abstract void backward();

	public abstract void load() throws IOException;

	public abstract void save() throws IOException;

	/** The sum of the output's entries (a criterion's output holds one loss per entry). */
	public float getLossValue() {
		Matrix o = getOutput().getMatrix(0);
		float s = 0;
		for (int i = 0; i < o.getNumberOfRows(); i++)
			for (int j = 0; j < o.getNumberOfColumns(); j++)
				s += o.getValue(i, j);
		return s;
	}

	public Tensor getOutput() {
		return global.getOutput();
	}

	public Parameters getParams() {
		return params;
	}

	/** The parameters the last forward used, those an update moves. */
	public Parameters getUsedParams() {
		return params;
	}

	public void updateParams(double line) {
		for (Parameter p : getUsedParams().distinct())
			p.update(line);
		global.paramsChanged();
	}
}
