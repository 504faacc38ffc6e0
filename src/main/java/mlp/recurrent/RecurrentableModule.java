/*
 * Wraps a SequentialModule and passes forward, backward, outputs, deltas, parameters, structure
 * and cleanup through to it. It adds only the rule that its last nbStates outputs are recurrent
 * states. The backward variants all funnel into backward(input, deltas, gradOnly), while
 * backward_computeDeltaInputs is refused. Copies with sharedForward set may not update or set
 * parameters, and they read their parameter list from origin_module.
 */
package mlp.recurrent;

import core.Env;

import mlp.Module;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.Tensor;

/**
 * Module which is recurrentable
 * ie, it has a layer of inputs, and a layer of outputs.
 */
public class RecurrentableModule extends Module
{
protected int nbStates;

SequentialModule module;

/**
 * Builds a recurrentable module whose last nbStates outputs are the states
 * @param nbStates 
 */
public	RecurrentableModule(int nbStates)
{
	this.nbStates=nbStates;
	
	module=new SequentialModule();
}

/**
 * Picks the last nbStates output matrices and keeps their order: with 5 outputs and nbStates=2,
 * ret[1] is output 4 and ret[0] is output 3.
 */
public Tensor getRecurrentOutput()
{
	Tensor out=getOutput();
	Tensor ret=new Tensor(nbStates);
	int nbOutputs=out.getNumberOfMatrices();
	for(int i=0;i<nbStates;i++)
	{
		ret.setMatrix(nbStates-i-1,out.getMatrix(nbOutputs-i-1));
	}
	return ret;
}


/**
 * Get the number of states of the module
 * @return
 */
public	int	getNbStateMatrices()
{
	return nbStates;
}

@Override
public void	forward(Tensor input)
{
	module.forward(input);
}

/**
 * Make a backward on the sequential module, updating the gradient only
 */
@Override
public void backward_updateGradient(Tensor input,Tensor deltas_output)
{
	// A locked module skips gradient accumulation entirely.
	if(locked) return;
	backward(input,deltas_output,true);
}

@Override
public	void backward(Tensor input,Tensor deltas_output)
{
	backward(input,deltas_output,false);
}

public	void backward(Tensor input,Tensor deltas_output,boolean	gradOnly)
{
	if(msgIfDebug.contains("backward")&&Env.debug)
	{
		System.out.println(this+" backward input : "+input);
		System.out.println(this+" backward forward output : "+getOutput());
		System.out.println(this+" backward deltas_output : "+deltas_output);
	}
	module.backward(input,deltas_output,gradOnly);
}

@Override
public	void backward_computeDeltaInputs(Tensor input,Tensor deltas_output)
{
	throw new RuntimeException("Don't use backward_computeDeltaInputs with this module please ("+this+")....");
}


@Override
public	Tensor	getDelta()
{
	return module.getDelta();
}

@Override
public	Tensor	getOutput()
{
	return module.getOutput();
}

@Override
public	int	getNbInputMatrix()
{
	return module.getNbInputMatrix();
}

@Override
public int getNbOutputMatrix()
{
	return module.getNbOutputMatrix();
}

@Override
public String getStructure(int prof)
{
	String s="";
	for(int i=0;i<prof;i++) s+="\t";
	s+=this+"(prof="+prof+"):\n";
	int i=1;
	s+=module.getStructure(prof+1)+"\n";
	return s;
}

@Override
public	void	destroy()
{
	super.destroy();
	module.destroy();
}

@Override
public void	clearListeners()
{
	super.clearListeners();
	module.clearListeners();
}

@Override
public void	paramsChanged()
{
	module.paramsChanged();
}

/**
 * The parameters should be updated once only...
 */
@Override
public void updateParameters(double line)
{
	if(sharedForward) throw new RuntimeException("Please not call updateParameters on a shared forward module");
	module.updateParameters(line);
}

@Override
public void	setParameters(Parameters pList)
{
	if(sharedForward) throw new RuntimeException("Please not call setParameters on a shared forward module");
	// When the inner module takes its parameters from another module, nothing is set here.
	// Otherwise the inner module must take at least one parameter, and paramsChanged is propagated
	// after binding.
	if(module.origin_module!=null) return;
	if(module.getNbParams()>0)
	{
		module.setParameters(pList);
		paramsChanged();
		return;
	}
	throw new RuntimeException(this+" doesn't wait any params");
}

@Override
public	Parameters	getParamList()
{
	if(sharedForward) return origin_module.getParamList();
	Parameters p=new Parameters();
	// Wraps the inner module's list as a sub-list of a fresh Parameters.
	p.addSubParamList(module.getParamList());
	return p;
}

@Override
public int	getNbParams()
{
	return module.getNbParams();
}
}
