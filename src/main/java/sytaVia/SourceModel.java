package sytaVia;

import core.Model;
import core.Structure;

import java.util.LinkedHashMap;

/**
 * A source detection model: infer gets a PropagationStruct without its sources (no time step 1)
 * and returns candidate sources with their scores, higher meaning more likely.
 */
public interface SourceModel extends Model {

	public LinkedHashMap<String, Double> infer(Structure struct);
}
