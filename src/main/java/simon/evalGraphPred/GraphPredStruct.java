/*
 * An empty implementation of core.Structure that declares no members.
 */
package simon.evalGraphPred;

import core.Structure;

public class GraphPredStruct implements Structure{

}
