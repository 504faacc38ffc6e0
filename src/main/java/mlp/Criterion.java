package mlp;

/** A loss module compared against labels. */
public abstract class Criterion extends Module {
	protected Tensor labels;

	public void setLabels(Tensor labels) {
		this.labels = labels;
	}
}
