package sytaVia;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A projection of the users into a space of nbDims dimensions: each user has a receiver point
 * and, in dual point mode, a sender point; the closer the sender point of u is to the receiver
 * point of v, the more u is similar to (likely to transmit to) v. couplesInTrain holds the
 * couples (u,v) of the training cascades (v infected after u) the projection was learned on.
 * Model file: lines key=value (nbDims, dualPoint...), then the sections
 * <User_Modules> (lines "user TAB v_1 ... v_nbDims", the receiver points),
 * <Sender_Modules> (the sender points, same lines) and
 * <Couples_In_Train> (lines "u TAB v TAB v' ..."), each ended by its closing tag.
 */
public class MLPproj {

	private String modelFile;
	private boolean dualPoint = false;
	private HashMap<String, float[]> receivers = new HashMap<String, float[]>();
	private HashMap<String, float[]> senders = new HashMap<String, float[]>();
	public HashMap<String, HashSet<String>> couplesInTrain = new HashMap<String, HashSet<String>>();

	public MLPproj(String modelFile) {
		this.modelFile = modelFile;
	}

	public void load() {
		receivers.clear();
		senders.clear();
		couplesInTrain.clear();
		try (BufferedReader r = new BufferedReader(new FileReader(modelFile))) {
			String section = "";
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				if (l.startsWith("</"))
					section = "";
				else if (l.startsWith("<"))
					section = l.trim();
				else if (section.isEmpty()) {
					if (l.startsWith("dualPoint="))
						dualPoint = Boolean.parseBoolean(l.substring(10).trim());
				}
				else if (!l.isEmpty()) {
					String[] t = l.split("\t");
					if (section.equals("<Couples_In_Train>")) {
						HashSet<String> vs = couplesInTrain.computeIfAbsent(t[0], k -> new HashSet<String>());
						for (int i = 1; i < t.length; i++)
							vs.add(t[i]);
						continue;
					}
					float[] v = new float[t.length - 1];
					for (int i = 1; i < t.length; i++)
						v[i - 1] = Float.parseFloat(t[i]);
					(section.equals("<Sender_Modules>") ? senders : receivers).put(t[0], v);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read MLPproj model " + modelFile, e);
		}
	}

	/**
	 * Similarity of u to every other user with a receiver point: 1/(1+d), d the squared distance
	 * from the sender point of u (its receiver point out of dual point mode) to the receiver point
	 * of v. Empty when u has no point.
	 */
	public HashMap<String, Float> getSims(String u) {
		HashMap<String, Float> sims = new HashMap<String, Float>();
		float[] zu = dualPoint ? senders.get(u) : receivers.get(u);
		if (zu == null)
			return sims;
		for (Map.Entry<String, float[]> e : receivers.entrySet()) {
			if (e.getKey().equals(u))
				continue;
			float d = 0;
			for (int i = 0; i < zu.length; i++)
				d += (zu[i] - e.getValue()[i]) * (zu[i] - e.getValue()[i]);
			sims.put(e.getKey(), 1f / (1f + d));
		}
		return sims;
	}
}
