package core;

/**
 * Any structure an experiment or a model works on (a cascade seen as a propagation, a graph...).
 */
public interface Structure {
}
