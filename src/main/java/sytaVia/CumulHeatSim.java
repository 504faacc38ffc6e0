/*
 * Builds a similarity module from two points as a term-by-term product of two branches. Both
 * branches start from a distance. One branch raises it to the power -(nbd+2)/2 and scales it by
 * 0.25·π^(-nbd/2). The other scales it by inv4time and feeds it to an incomplete gamma with
 * parameter nbd/2 - 1. The two branches share one forward pass of the distance, and time values
 * must be pushed in through setTimeVals on the originating module.
 */
package sytaVia;

import java.util.ArrayList;

import mlp.CPUIncompleteGamma;
import mlp.CPUL2Norm;
import mlp.CPUMatrix;
import mlp.CPUPower;
import mlp.CPUSum;
import mlp.CPUTermByTerm;
import mlp.CPUTimesVals;
import mlp.Module;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.TableModule;

// product of a scaled power of the distance between the points and an incomplete gamma of the time-scaled distance
class CumulHeatSim extends Heat {

    CPUTimesVals inv4time = new CPUTimesVals(1, 1f);

    public CumulHeatSim(Integer nbd) {
        super(nbd);

        ArrayList<Float> w = new ArrayList<>();
        w.add(1f);
        w.add(-1f);

        points.setName("points");

        // Distance chain: the points are combined by CPUSum with weights +1 and -1, then reduced
        // by CPUL2Norm.
        SequentialModule dist = new SequentialModule();
        dist.setName("dist");
        dist.addModule(this.points);
        dist.addModule(new CPUSum(nbd, 2, w));
        dist.addModule(new CPUL2Norm(nbd));

        // Discards the modules the superclass constructor set up, so the table and the product are
        // the only stages.
        modules.clear();

        TableModule tab = new TableModule();

        SequentialModule s1 = new SequentialModule();
        s1.setName("s1");
        s1.addModule(dist);
        // For nbd = 2 this is the power -2 and the scale 0.25/π; the gamma parameter below is then
        // 0.
        s1.addModule(new CPUPower(1, -(nbd + 2f) / 2f));
        s1.addModule(new CPUTimesVals(1, .25f * (float) Math.pow(Math.PI, -(nbd / 2f))));

        tab.addModule(s1);

        SequentialModule s2 = new SequentialModule();
        s2.setName("s2");
        // Reuses the forward result of dist rather than a second distance computation.
        s2.addModule(dist.forwardSharedModule());
        s2.addModule(inv4time);
        s2.addModule(new CPUIncompleteGamma(1, 2, nbd / 2f - 1));

        tab.addModule(s2);

        modules.add(tab);
        modules.add(new CPUTermByTerm(1));

    }

    @Override
    public void destroy() {
        super.destroy();

    }

    @Override
    public void setTimeVals(CPUMatrix v, CPUMatrix w) {
        if (sharedForward)
            throw new RuntimeException("Please do not call setTimeVals on a shared forward module");

        // Only v is stored. The copies registered as listeners by forwardSharedModule receive the
        // same values, and each listener must be a CumulHeatSim because of the cast.
        this.inv4time.setVals(v);

        for (Module mod : this.getListeners())
            ((CumulHeatSim) mod).inv4time.setVals(v);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
    }

    /**
     * There are no trainable parameters, since both constants are fixed by nbd.
     */
    @Override
    public int getNbParams() {
        return 0;
    }

    @Override
    public Parameters getParamList() {
        Parameters ret = new Parameters();
        return ret;
    }

    @Override
    public void setParameters(Parameters pList) {
    }

    @Override
    public Module forwardSharedModule() {
        // A copy of a copy delegates to the origin, so every listener hangs off one module that
        // can forward time values to it.
        if (sharedForward)
            return origin_module.forwardSharedModule();

        CumulHeatSim ret = new CumulHeatSim(nbd);
        this.addListener(ret);
        ret.sharedForward = true;
        ret.origin_module = this;

        // Replaces the new instance's own chain with shared-forward versions of this module's
        // stages.
        ret.modules.clear();
        for (Module mod : modules) {
            Module m = mod.forwardSharedModule();
            ret.modules.add(m);
        }

        return ret;
    }

}
