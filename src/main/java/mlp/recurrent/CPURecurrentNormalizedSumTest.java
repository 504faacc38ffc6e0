/*
 * Trains a tiny model around CPURecurrentNormalizedSum on two three-frame sequences that differ
 * only in frame order, scored by a hinge loss against labels +1 and -1. learn() wires the input
 * table, the recurrent sum, a column average, the loss and a row average into global, then runs
 * constant-step gradient descent, which drives forward() and backward(). backward() prints the
 * parameters and blocks on a keyboard line after each step.
 */
package mlp.recurrent;

import java.io.IOException;

import mlp.CPUAverageCols;
import mlp.CPUAverageRows;
import mlp.CPUHingeLoss;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Optimizer;
import mlp.TableModule;
import mlp.Tensor;

import utils.Keyboard;

class CPURecurrentNormalizedSumTest extends MLPModel
{		
public void	learn()
{
	// One 2x1 label matrix with one row per sample: +1 for row 0 and -1 for row 1, so the two
	// orderings must be pushed to opposite sides.
	CPUHingeLoss sq=new CPUHingeLoss();
	Tensor tlabels=new Tensor(1);
	CPUMatrix labels=new CPUMatrix(2, 1);
	labels.setValue(0,0,1);
	labels.setValue(1,0,-1);
	tlabels.setMatrix(0,labels);
	sq.setLabels(tlabels);
	CPURecurrentNormalizedSum rec=new CPURecurrentNormalizedSum(3,3,1);
	CPUParams input1=new CPUParams(2,3);
	CPUParams input2=new CPUParams(2,3);
	CPUParams input3=new CPUParams(2,3);
	// Define the table of inputs of the left part of the module
	TableModule table=new TableModule();
	table.addModule(input1);
	table.addModule(input2);
	table.addModule(input3);
	
	CPUParams it1=new CPUParams(1,3);
	CPUParams it2=new CPUParams(1,3);
	CPUParams it3=new CPUParams(1,3);
	params.allocateNewParamsFor(it1,new float[]{1,2,3});
	params.allocateNewParamsFor(it2,new float[]{3,2,1});
	params.allocateNewParamsFor(it3,new float[]{-1,0,1});
	input1.addParametersFrom(it1);
	input2.addParametersFrom(it2);
	input3.addParametersFrom(it3);

	// This second round fills row 1 of each 2x3 block and swaps it2 and it3, so sample 1 is sample
	// 0 with its last two frames reversed.
	input1.addParametersFrom(it1);
	input2.addParametersFrom(it3);
	input3.addParametersFrom(it2);

	global.addModule(table);
	global.addModule(rec);
	global.addModule(new CPUAverageCols(3,2));
	global.addModule(sq);
	
	global.addModule(new CPUAverageRows(1,0));
	
	LineSearch lsearch=LineSearch.getConstantLine(1.0e-2f);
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
