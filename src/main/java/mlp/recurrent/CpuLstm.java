package mlp.recurrent;

import mlp.CPUMatrix;
import mlp.Module;
import mlp.Tensor;

/**
 * Holds one output matrix and one delta matrix per frame. forward and backward leave them
 * unchanged.
 */
public class CpuLstm extends Module
{	
protected int	nbFrames=1;
protected int	frameSize;
	
protected Module	buildInputGate;
protected Module	buildForgetGate;
protected Module	buildHidden;
protected Module	buildCell;
protected Module	buildOutputGate;


public	CpuLstm(int nbFrames,int frameSize)
{
	this.nbFrames=nbFrames;
	this.frameSize=frameSize;
	
	tensor_output=new Tensor(nbFrames);
	tensor_delta=new Tensor(nbFrames);
}

/**
 * Module used to duplicate some table of parameters if needed
 * @param org
 */
public	CpuLstm(CpuLstm org)
{
	this(org.nbFrames,org.frameSize);
	origin_module=org;
}

public void	setNbFrames(int nbFrames)
{
	// Shared forward copies take their size from the origin. Resize the origin, which pushes the
	// new size to every listener.
	if(this.sharedForward) throw new RuntimeException("Please not call setNbFrames on a shared forward module");
	this.nbFrames=nbFrames;
	tensor_output=new Tensor(nbFrames);
	tensor_delta=new Tensor(nbFrames);
	// Listeners are cast to CpuLstm, so registering a listener of any other type throws
	// ClassCastException here.
	for(Module mod:getListeners())
	{
		((CpuLstm)mod).nbFrames=nbFrames;
		((CpuLstm)mod).tensor_output=new Tensor(nbFrames);
		((CpuLstm)mod).tensor_delta=new Tensor(nbFrames);
	}
}

/**
 * Allocate a new module which uses the same ParamList, Word size, etc. as the this module,
 * but which will have another set of inputs
 * (as a shared module)
 */
@Override
public Module	forwardSharedModule()
{
	// A copy forwards the request to its origin, so every shared copy hangs directly off one
	// origin and copies never chain.
	if(this.sharedForward) return origin_module.forwardSharedModule();
	CpuLstm ret=new CpuLstm(this);
	ret.sharedForward=true;
	this.addListener(ret);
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
	return new CpuLstm(this);
}


@Override
public String	toString()
{
	return "CpuLstm_nbFrames="+nbFrames+" name="+name+(sharedForward?"_sharedForward":"");
}

/**
 * Only matrix 0 is checked, so all frames must be allocated together. setNbFrames resets the
 * tensors, so the next call builds fresh matrices.
 */
void	allocate(int minibatch_size)
{
	if(tensor_delta.getMatrix(0)!=null)
	{
		// Same batch size, so the buffers are reused as they are.
		if(tensor_delta.getMatrix(0).getNumberOfRows()==minibatch_size) return;
		for(int i=0;i<nbFrames;i++)
		{
			// A changed batch size reshapes the existing matrices instead of replacing them.
			tensor_delta.getMatrix(i).transformTo(minibatch_size,frameSize);
			tensor_output.getMatrix(i).transformTo(minibatch_size,frameSize);
		}
		return;
	}
	for(int i=0;i<nbFrames;i++)
	{
		tensor_delta.setMatrix(i,new CPUMatrix(minibatch_size,frameSize));
		tensor_output.setMatrix(i,new CPUMatrix(minibatch_size,frameSize));
	}
}

@Override
public void	forward(Tensor input)
{
}

@Override
public void backward_updateGradient(Tensor input,Tensor deltas_output)
{
}

@Override
public void backward_computeDeltaInputs(Tensor input,Tensor deltas_output)
{
}
}
