/*
 * Trains OneStateRecurrentNeural, unrolled over 8 steps by CPURecurrent, to predict the next
 * character of short strings over A, B and C. Each character, a zero vector and the initial state
 * are learned 1x3 parameter rows. computeInputTable feeds step i the embedding of character i-1,
 * and computeOutputTable scores step i against character i. The per-step log-probabilities are
 * summed, averaged over the strings and negated. Gradient descent minimizes that loss and prints
 * the loss and parameters, then waits for a key after each backward pass.
 */
package mlp.recurrent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mlp.CPUAverageCols;
import mlp.CPUAverageRows;
import mlp.CPULog;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUSelectMatrices;
import mlp.CPUSoftMax;
import mlp.CPUSum;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Module;
import mlp.Optimizer;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

import utils.Keyboard;

class OneStateRecurrentNeuralTest extends MLPModel
{		
	/**
	 * Shared parameter rows: zero pads missing frames, initState seeds every string's state, and
	 * els holds one embedding per character, looked up through indexes.
	 */
	CPUParams		zero;
	CPUParams		initState;
	ArrayList<CPUParams> els=new ArrayList<>();
	int	nbDims=3;
	HashMap<String,Integer>	indexes=new HashMap<String,Integer>();
	
private TableModule	computeInputTable(ArrayList<String> seqs,int nbFrames)
{
	TableModule inputrec=new TableModule();
	// step 0 : init state
	CPUParams init=new CPUParams(seqs.size(),nbDims);
	for(int j=0;j<seqs.size();j++) init.addParametersFrom(initState);
	init.paramsChanged();
	
	inputrec.addModule(init);

	for(int i=0;i<nbFrames;i++)
	{
		CPUParams in=new CPUParams(seqs.size(),nbDims);
		for(int j=0;j<seqs.size();j++)
		{
			String s=seqs.get(j);
			CPUParams x;
			// Step 0 and steps past the end of the string get zero; otherwise the input is the
			// previous character. For "CA": step 0 gets zero, step 1 gets C, step 2 gets A, and
			// steps 3-7 get zero.
			if(i==0 || i>s.length())
			{
				x=zero;
			}
			else
			{
				String a=s.substring(i-1,i);
				System.out.println("input "+s+" "+i+" : "+a);
				Integer y=indexes.get(a);
				x=els.get(y.intValue());
			}
			in.addParametersFrom(x);
		}
		in.paramsChanged();
		inputrec.addModule(in);
	}
	return inputrec;
}

private TableModule	computeOutputTable(ArrayList<String> seqs,int nbFrames)
{
	TableModule outrec=new TableModule();
	for(int i=0;i<nbFrames;i++)
	{
		CPUTimesVals	vals=new CPUTimesVals(els.size());
		// One-hot target rows. Softmax then log give log-probabilities, and multiplying by this
		// row keeps only the target's. Rows for strings that have already ended stay all zero and
		// add nothing: "CA" has targets only at step 0 (C) and step 1 (A).
		CPUMatrix	v=new CPUMatrix(seqs.size(),els.size());
		v.fill(0f);
		for(int j=0;j<seqs.size();j++)
		{
			String s=seqs.get(j);
			if(i < s.length())
			{
				String a=s.substring(i,i+1);
				System.out.println(s+" "+i+" : "+a);
				Integer in=indexes.get(a);
				v.setValue(j,in,1f);
			}
		}
		vals.setVals(v);
		SequentialModule d=new SequentialModule();
		Module sf=new CPUSoftMax(indexes.size());
		d.addModule(sf);
		CPULog	l=new CPULog(indexes.size());
		d.addModule(l);
		d.addModule(vals);
		d.addModule(new CPUAverageCols(els.size(),2));
		outrec.addModule(d);
	}
	return outrec;
}

public void	learn()
{
	ArrayList<String> inputs=new ArrayList<String>();
	inputs.add("AAABAAAB");
	inputs.add("CBBAAAB");
	inputs.add("CA");
	indexes.put("A",0);
	indexes.put("B",1);
	indexes.put("C",2);
	for(int i=0;i<indexes.size();i++)
	{
		CPUParams p=new CPUParams(1,nbDims);
		params.allocateNewParamsFor(p);
		els.add(p);
	}
	zero=new CPUParams(1,nbDims);
	params.allocateNewParamsFor(zero);
	
	initState=new CPUParams(1,nbDims);
	params.allocateNewParamsFor(initState);
	
	OneStateRecurrentNeural mod=new OneStateRecurrentNeural(2,2,nbDims,els.size(),nbDims);
	// The expected number of outputs is 2 : the last state is seen as an output
	params.allocateNewParamsFor(mod);
	
	CPURecurrent rec=new CPURecurrent(mod,8);
	
	TableModule outrec=computeOutputTable(inputs,8);
	TableModule inputrec=computeInputTable(inputs,8);
	
	global.addModule(inputrec);
	global.addModule(rec);
	rec.addMsgIfDebug("forward");
	// Keeps matrices 0 to 7 of rec's 9 outputs, one per step, to match the 8 entries of outrec.
	CPUSelectMatrices	select=new CPUSelectMatrices(9,new int[]{0,1,2,3,4,5,6,7});
	global.addModule(select);
	global.addModule(outrec);
	
	// Sum the "rec" part
	global.addModule(new CPUSum(1,8));
	// Then average over the samples
	global.addModule(new CPUAverageRows(1,0));
	// Negate the result to get a loss to minimize
	global.addModule(new CPUTimesVals(1,-1f));
	
	global.showStructure();
	
	LineSearch lsearch=LineSearch.getConstantLine(1.0e-1f);
	DescentDirection dir=DescentDirection.getGradientDirection();
	Optimizer opt=Optimizer.getDescent(dir,lsearch);
	opt.optimize(this);
}

@Override
public void	forward()
{
	global.forward(new Tensor(0));
}

@Override
public void	backward()
{
	global.backward_updateGradient(new Tensor(0));
	System.out.println(getLossValue());
	System.out.println(params);
	Keyboard.saisirLigne("tapez touche");
}

@Override
public void	load() throws IOException
{
}

@Override
public void	save() throws IOException
{	
}
}
