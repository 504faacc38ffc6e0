/*
 * Base for models scoring a sparse point against sparse per-dimension weights vals.
 */
package sytaVia;

import java.util.HashMap;
import java.util.TreeMap;

abstract class InterestModel {

    protected HashMap<Integer, Float> vals;
    protected int dim;

    public abstract float getVal(TreeMap<Integer, Float> point);
}
