/*
 * An empty class with no fields or methods.
 */
package simon.mlp;

public class CP2L2Norm {

}
