package mlp;

/** A loss module compared against labels. */
public abstract class Criterion extends Module {
	protected Tensor labels;

	/** The labels reach the forward shared copies too. */
	public void setLabels(Tensor labels) {
		this.labels = labels;
		for (Module l : getListeners())
			((Criterion) l).setLabels(labels);
	}

	/**
	 * Label of entry (i,j), none without labels; a label matrix of one row or one column is
	 * repeated along the other dimension.
	 */
	protected float label(int i, int j, float none) {
		if (labels == null)
			return none;
		Matrix l = labels.getMatrix(0);
		return l.getValue(l.getNumberOfRows() == 1 ? 0 : i, l.getNumberOfColumns() == 1 ? 0 : j);
	}
}
