/*
 * Scores a sparse point by the cosine of the angle between it and a sparse weight vector vals. The
 * weight norm is computed once in either constructor and reused by every getVal call.
 */
package sytaVia;

import core.Env;

import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

// Interest value = cosinus of the angle between the main vector and the vector to the point
class CosineInterestModel extends InterestModel {
    float norm;

    public CosineInterestModel(HashMap<Integer, Float> vals, int dim) {
        this.vals = vals;
        this.dim = dim;
        norm = 0f;
        for (Integer i : vals.keySet())
            norm += vals.get(i) * vals.get(i);
        norm = (float) Math.sqrt(norm);
    }

    /**
     * Builds a random weight vector: each dimension where Env.random() returns at least 0.5 gets
     * weight 1. If no dimension is picked, norm stays 0.
     */
    public CosineInterestModel(int dim) {
        this.dim = dim;
        vals = new HashMap<>();
        norm = 0f;

        for (int i = 0; i < dim; i++) {
            float x = (float) Env.random();
            if (x < 0.5)
                continue;
            float v = 1;
            vals.put(i, v);
            norm += v * v;
        }

        norm = (float) Math.sqrt(norm);
    }

    @Override
    public float getVal(TreeMap<Integer, Float> point) {
        HashSet<Integer> pos_dims = new HashSet<>();

        float sum = 0, normp = 0;
        for (Integer i : point.keySet()) {
            Float v = vals.get(i);
            v = v == null ? 0f : v;
            float p = point.get(i);
            sum += p * v;
            normp += p * p;
        }

        normp = (float) Math.sqrt(normp);

        // Weights missing from vals count as 0 but still enter norm. Example: vals {0:1, 2:1} and
        // point {0:3, 1:4} give 3/(sqrt2·5) ≈ 0.424. A zero norm yields 0/0, which is mapped to 0.
        sum /= norm * normp;
        if (Float.isNaN(sum)) {
            sum = 0;
        }

        return sum;
    }

    @Override
    public String toString() {
        return "CosineInterestModel_" + vals + "_dim:" + dim;
    }
}
