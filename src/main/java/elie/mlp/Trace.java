package elie.mlp;

import java.util.ArrayList;

/*
 * Representation of a trace (users' history)
 */
public class Trace extends ArrayList<Integer>{
	
}
