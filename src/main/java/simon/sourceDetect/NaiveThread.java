/*
 * Worker thread that scores its own subset of candidate sources with the same log-likelihood
 * formula as the serial detect, reading the probas and observed-times maps it shares with the
 * other workers. Sources are added through giveSourceToDo before start, and the caller reads
 * scores after the thread has finished.
 */
package simon.sourceDetect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NaiveThread extends Thread{
    private HashMap<String,HashMap<String,Double>> probas;
    private HashMap<String,Double> times ;
    private Set<String> sources;
    /**
     * Written only by run; the caller must wait until the thread is no longer alive before reading
     * it.
     */
    public HashMap<String,Double> scores;
    public HashSet<String> selectedUser = null;
    public boolean jacquard= false;
    public boolean noNeg=false;

    public NaiveThread(Set<String> sourcesToDo, HashMap<String,HashMap<String,Double>> probas,HashMap<String,Double> times) {
        super("naive");
        this.sources = sourcesToDo;
        this.probas = probas;
        this.times = times;
        scores = new HashMap<String, Double>();
    }

    public void giveSourceToDo(String u) {
        sources.add(u);
    }

    @Override
    public void run() {
        HashSet<String> us = new HashSet<String>();
        for (String source: sources){
            // Repeats the caller's filter: a source needs learned edges and must not itself be
            // observed infected.
            if (!probas.containsKey(source) || times.containsKey(source))continue;
            double score = 0;
            us.clear();
            us.addAll(probas.get(source).keySet());
            us.addAll(times.keySet());
            if (selectedUser !=null)
                us.retainAll(selectedUser);
            for (String u : us){
                double p = probas.get(source).containsKey(u) ? probas.get(source).get(u):0;
                if (jacquard) {
                    double x = p;
                    double y = probas.containsKey(u) && probas.get(u).containsKey(source) ?
                            probas.get(u).get(source) : 0;

                    if (x != 0 && y != 0)
                        p = x / (1.0 + x / y - x);
                    else p = Math.max(x, y);
                }
                // Keeps log(p) and log(1-p) finite when p is 0 or 1.
                p=0.9999*p + 0.00001;
                //if we have seen u infected
                if (times.containsKey(u)){
                    score+=Math.log(p);
                }
                //if not
                else {
                   if (! noNeg) score += Math.log(1 - p);
                }
            }

            // Math.random() times 1e-11 separates equal scores.
            scores.put(source,score+0.00000000001*Math.random());
        }

    }
}
