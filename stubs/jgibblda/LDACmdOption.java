/*
 * Stand-in for JGibbLDA's LDACmdOption (the library is not served by Maven Central), written from
 * the project's caller (thibault.SNCollect.CollectContextPartiallyHidden): the options an
 * Inferencer is started with. Only inference from a trained model exists in this stand-in, so
 * est, estc and inf are kept as the caller sets them and nothing reads them.
 */
package jgibblda;

public class LDACmdOption {
	/** Estimate a model from scratch / continue an estimation / infer with a trained model. */
	public boolean est;
	public boolean estc;
	public boolean inf;

	/** Folder of the trained model, and the name its files start with (see Inferencer). */
	public String dir;
	public String modelName;

	/** Gibbs-sampling sweeps over the new documents. */
	public int niters;
}
