/*
 * Abstract point similarity whose subclasses receive time values through setTimeVals.
 */
package sytaVia;

import mlp.CPUMatrix;

abstract class Heat extends MLPsimFromPoints {
	
	
	public Heat(Integer nbd) {
		super(nbd);
	}
	
	public abstract void setTimeVals(CPUMatrix v, CPUMatrix w);
	
}
