package mlp.recurrent;

import core.Env;

import java.util.HashSet;

import mlp.CPUCopyMatrix;
import mlp.CPUGatherMatrix;
import mlp.CPULinear;
import mlp.CPULogistic;
import mlp.Module;
import mlp.SequentialModule;
import mlp.TableModule;

/**
 * Module which computes a single module recurrently on the way.
 *
 * It progresses in the following way :
 * - first gather the inputs (including the state)
 * - then compute the outputs and the new state from them
 */
public class OneStateRecurrentNeural extends RecurrentableModule
{
int inDims;
int outDims;
int stateDims;

public	OneStateRecurrentNeural(int nbInputs,int nbOutputs,int inDims,int outDims,int stateDims)
{
	// Exactly one state matrix, which is the last output.
	super(1);
	this.inDims=inDims;
	this.outDims=outDims;
	this.stateDims=stateDims;

	// Sets the global debug flag every time one is built.
	Env.debug=true;

	// Do the single & simple dictionary. It will gather a lot of inputs
	CPUGatherMatrix g=new CPUGatherMatrix(nbInputs);
	// Width of the gathered input: state matrices at stateDims columns plus the other inputs at
	// inDims each. With nbInputs=2, stateDims=3, inDims=3 this gives 1*3+1*3=6.
	CPUCopyMatrix copy=new CPUCopyMatrix(nbStates*stateDims+(nbInputs-nbStates)*inDims,2);
	module.addModule(g);
	module.addModule(copy);

	// Then, do the outputs : the outputs is made of last "output" and new state
	TableModule outs=new TableModule();
	SequentialModule s=new SequentialModule();
	// Non-state outputs: (nbOutputs-nbStates)*outDims columns, e.g. (2-1)*3=3.
	CPULinear c=new CPULinear(nbStates*stateDims+(nbInputs-nbStates)*inDims, (nbOutputs-nbStates)*outDims );
	s.addModule(c);
	outs.addModule(s);
	SequentialModule s2=new SequentialModule();
	// The new state branch is added last, so getRecurrentOutput picks it as the state. The
	// logistic keeps it in (0,1).
	CPULinear c2=new CPULinear(nbStates*stateDims+(nbInputs-nbStates)*inDims,nbStates*stateDims);
	s2.addModule(c2);
	CPULogistic log=new CPULogistic(nbStates*stateDims);
	s2.addModule(log);

	outs.addModule(s2);

	module.addModule(outs);
}

/**
 * Allocate a new module which uses the same ParamList, Word size, etc. as the this module,
 * but which will have another set of inputs
 * (as a shared module)
 */
@Override
public Module	forwardSharedModule()
{
	if(this.sharedForward) return origin_module.forwardSharedModule();
	OneStateRecurrentNeural ret=new OneStateRecurrentNeural(module.getNbInputMatrix(),module.getNbOutputMatrix(),inDims,outDims,stateDims); 
	ret.sharedForward=true;
	ret.origin_module=this;
	// The debug set is cloned so later additions on one copy do not reach the other.
	ret.msgIfDebug=(HashSet)msgIfDebug.clone();
	this.addListener(ret);
	// The inner module is replaced after construction so the copy shares the inner module's
	// parameters and not the fresh ones.
	ret.module=(SequentialModule)module.forwardSharedModule();
	return ret;
}

/**
 * Allocate a new module which uses the same ParamList, Word size, etc. as the this module
 * (as a shared module & same parameters)
 */
@Override
public Module parametersSharedModule()
{
	if(this.sharedForward) throw new RuntimeException("Please do not copy a shared forward module");
	OneStateRecurrentNeural ret=new OneStateRecurrentNeural(module.getNbInputMatrix(),module.getNbOutputMatrix(),inDims,outDims,stateDims); 
	ret.origin_module=this;
	ret.module=(SequentialModule)module.parametersSharedModule();
	ret.msgIfDebug=(HashSet)msgIfDebug.clone();
	return ret;
}

@Override
public String	toString()
{
	return "SimpleRecurrentNeural name="+name+(sharedForward?"_sharedForward":"");
}

public static void	main(String args[])
{
	OneStateRecurrentNeuralTest test=new OneStateRecurrentNeuralTest();
	test.learn();
}
}
