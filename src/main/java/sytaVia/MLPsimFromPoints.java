package sytaVia;

import mlp.CPUParams;
import mlp.SequentialModule;
import mlp.TableModule;

/**
 * A similarity between two learned points of nbd dimensions: points outputs them (two 1 x nbd
 * matrices, or one row per pair once filled), and subclasses chain the similarity after it.
 */
abstract class MLPsimFromPoints extends SequentialModule {

	protected int nbd;
	protected TableModule points;

	public MLPsimFromPoints(Integer nbd) {
		this.nbd = nbd;
		points = new TableModule();
		points.addModule(new CPUParams(1, nbd));
		points.addModule(new CPUParams(1, nbd));
		modules.add(points);
	}
}
