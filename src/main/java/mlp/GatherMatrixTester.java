/*
 * Builds a tiny fixed network and data set to check matrix gathering, printing results at each
 * forward pass. Two parallel linear plus logistic branches feed a gather module over two matrices,
 * then a linear layer, a hinge loss against five fixed labels (three 1, two -1) and row averaging.
 * The input holds two 5x2 matrices.
 */
package mlp;

import java.io.IOException;

import utils.Keyboard;

class GatherMatrixTester extends MLPModel {

	Tensor in;
	CPULinear gl=new CPULinear(4,1);
	Module copie;


	GatherMatrixTester() {
		SequentialModule s=new SequentialModule();
		TableModule t=new TableModule();
		// 2 modules
		SequentialModule left=new SequentialModule();
		CPULinear lin1=new CPULinear(2,2);
		left.addModule(lin1);
		left.addModule(new CPULogistic(2));
		SequentialModule right=new SequentialModule();
		CPULinear lin2=new CPULinear(2,2);
		right.addModule(lin2);
		right.addModule(new CPULogistic(2));

		t.addModule(left);
		t.addModule(right);



		s.addModule(t);

		CPUGatherMatrix g=new CPUGatherMatrix(2); //2 input matrix
		s.addModule(g);

		s.addModule(gl);




		CPUHingeLoss hinge=new CPUHingeLoss(1);

		Tensor labels=new Tensor(1);
		CPUMatrix ml= new CPUMatrix(5,1);
		ml.setValue(0, 0, 1);ml.setValue(1, 0, 1);ml.setValue(2, 0, 1);
		ml.setValue(3, 0, -1);ml.setValue(4, 0, -1);
		labels.setMatrix(0,ml);
		hinge.setLabels(labels);

		s.addModule(hinge);

		s.addModule(new CPUAverageRows(1));

		global=s;
		// The shared copy exists before parameters are allocated, so paramsChanged is called
		// afterwards for it to see them.
		copie=global.forwardSharedModule();
		params.allocateNewParamsFor(global);
		copie.paramsChanged();


		in=new Tensor(2);
		CPUMatrix o1=new CPUMatrix(5,2);
		o1.setValue(0,0,8);o1.setValue(1,0,2);o1.setValue(2,0,-3);o1.setValue(3,0,0);o1.setValue(4,0,2);
		o1.setValue(0,1,4);o1.setValue(1,1,2);o1.setValue(2,1,3);o1.setValue(3,1,3);o1.setValue(4,1,4);

		CPUMatrix o2=new CPUMatrix(5,2);
		o2.setValue(0,0,0);o2.setValue(1,0,5);o2.setValue(2,0,-3);o2.setValue(3,0,0);o2.setValue(4,0,-2);
		o2.setValue(0,1,0);o2.setValue(1,1,10);o2.setValue(2,1,-3);o2.setValue(3,1,3);o2.setValue(4,1,4);
		in.setMatrix(0,o1);
		in.setMatrix(1,o2);

	}
	@Override
	public void load() throws IOException
	{
	}

	@Override
	public void save() throws IOException
	{
	}

	@Override
	public void forward()
	{
		System.out.println("pars : "+params);

		global.forward(in)	;
		System.out.println("gl : "+gl.getOutput());
		System.out.println("out : "+global.getOutput());
		copie.forward(in);
		System.out.println("copie : "+copie.getOutput());

		// Blocks until a line is typed, pausing every pass.
		Keyboard.saisirLigne("");

	}
	@Override
	public void backward()
	{	
		// Gradients come from the shared copy.
		copie.backward_updateGradient(in);
	}

}
