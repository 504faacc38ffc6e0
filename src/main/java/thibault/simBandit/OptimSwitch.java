/*
 * Builds a differentiable bound on total regret for a horizon cut into periods by movable switch
 * points, and lets an Optimizer move those switches to lower it. Each switch is a trainable 1x1
 * parameter in pars. par1, par2 and par3 gather them into vectors of period ends, starts and alpha
 * denominators, and a module graph in global turns these into one cost per period, then reduces
 * them to a scalar. forward first re-sorts the switches and drops ones that coincide, then
 * evaluates the graph. backward computes gradients for the optimizer.
 */
package thibault.simBandit;

import core.Env;

import java.io.IOException;
import java.util.ArrayList;

import mlp.CPUAddVals;
import mlp.CPUAverageRows;
import mlp.CPUCopyMatrix;
import mlp.CPULog;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUPower;
import mlp.CPUSum;
import mlp.CPUTermByTerm;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Optimizer;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

public class OptimSwitch extends MLPModel{
	
	/**
	 * Switch positions, one 1x1 parameter each; forward keeps them in increasing order, and
	 * switchs shrinks whenever one is removed.
	 */
	ArrayList<CPUParams> pars;
	int switchs;
	int n;
	double l;
	double s;
	double delta;
	double d;
	double r;
	double lambda;
	
	CPUParams paro;
	CPUParams parobis;
	CPUParams parn;
	
	float lastLoss = Float.NaN;
	
	Optimizer opt;
	/**
	 * Distance under which a switch is dropped; with the default Float.MIN_VALUE only an exact
	 * coincidence (distance 0) triggers removal.
	 */
	float suppDeltaInf = Float.MIN_VALUE;
	
	CPUParams par1;
	CPUParams par2;
	CPUParams par3;
	
	OptimSwitch(int switchs, int n, double l, double s, double delta, double d, double r, double lambda, Optimizer opt){
		this(switchs, n, l, s,delta,d,r, lambda, Float.MIN_VALUE, opt);
	}
	
	OptimSwitch(int switchs, int n, double l, double s, double delta, double d, double r, double lambda, float suppDeltaInf,Optimizer opt){
		this.pars = new ArrayList<>();
		//Definition of the values
		this.switchs = switchs;
		this.l = l;
		this.lambda = lambda;
		this.s = s;
		this.delta = delta;
		this.d = d;
		this.n = n;
		this.r = r;
		this.opt = opt;
		this.suppDeltaInf = suppDeltaInf;
		
		// paro, parobis and parn are boundary parameters, not switches: paro is the first period's
		// start, parobis the first alpha denominator and parn the last period's end.
		paro = new CPUParams(1,1);
		params.allocateNewParamsFor(paro, 0, 0, n);
		paro.getParamList().setMaxMove(0);
		parobis = new CPUParams(1,1);
		params.allocateNewParamsFor(parobis, 1, 0, n);
		parobis.getParamList().setMaxMove(0);
		parn = new CPUParams(1,1);
		params.allocateNewParamsFor(parn, n*1, 0, n);
		parn.getParamList().setMaxMove(0);
		for(int i = 0; i <switchs; i++) {
			CPUParams p = new CPUParams(1,1); // Switch unique : 1x1
			pars.add(p);
			params.allocateNewParamsFor(p,i+1, 0, n-0);
		}
		
		TableModule minus = new TableModule();
		// Each vector has switchs+1 rows. With switches a<b: par1=[a,b,parn], par2=[paro,a,b],
		// par3=[parobis,a,b], so row i of par1 and row i of par2 bound period i.
		par1 = new CPUParams(switchs +1, 1);
		par2 = new CPUParams(switchs +1 , 1);
		par3 = new CPUParams(switchs +1 , 1);
		for(int i = 0; i<switchs; i++) {
			par1.addParametersFrom(pars.get(i));
			if(i == 0) {
				par2.addParametersFrom(paro);
				par3.addParametersFrom(parobis);
			}else {
				par2.addParametersFrom(pars.get(i-1));
				par3.addParametersFrom(pars.get(i-1));
			}
			
		}
		par1.addParametersFrom(parn);
		// Needs switchs >= 1, since pars.get(switchs-1) must exist.
		par2.addParametersFrom(pars.get(switchs-1));
		par3.addParametersFrom(pars.get(switchs-1));
		par1.setName("par1");
		par2.setName("par2");
		par3.setName("par3");
		minus.addModule(par1);
		minus.addModule(par2);
		SequentialModule sp = new SequentialModule();
		sp.addModule(minus);
		// Weights 1 and -1 give par1 - par2, the vector of period lengths.
		sp.addModule(new CPUSum(1, 2, new float[] {1,-1}));
		
		
		TableModule tab = new TableModule();
		SequentialModule left = new SequentialModule();
		SequentialModule right = new SequentialModule();
		tab.addModule(left);
		tab.addModule(right);
		//Partie de gauche!	
		// sqrt( d*n * log( lambda + n*l/d ) ), n being the length of each period
		left.addModule(sp);
		// The length is duplicated so one copy is scaled by d and the other goes through
		// log(lambda + len*l/d) before the two are multiplied.
		CPUCopyMatrix c1 = new CPUCopyMatrix(1, 2);
		left.addModule(c1);
		
		TableModule tleft = new TableModule();
		left.addModule(tleft);
		tleft.addModule(new CPUTimesVals(1, (float) (d)));
		SequentialModule slr = new SequentialModule();
		slr.addModule(new CPUTimesVals(1, (float) (l/d)));
		slr.addModule(new CPUAddVals(1, (float) lambda));
		slr.addModule(new CPULog(1));
		tleft.addModule(slr);
		
		left.addModule(new CPUTermByTerm(1));
		left.addModule(new CPUPower(1, 0.5f));
		//Partie de droite!
		// sqrt(lambda)*s + alpha*sqrt(2*log(1/delta)+d*log( 1+(n*l/(d*lambda)) ) )
		//alpha = sqrt( r^2 + 4*l^2*s^2/start )
		TableModule lright = new TableModule();
		right.addModule(lright);
		
		//alpha
		SequentialModule srl = new SequentialModule();
		lright.addModule(srl);
		// par3 rather than par2 feeds alpha, so the first period divides by parobis instead of its
		// start paro.
		srl.addModule(par3);
		srl.addModule(new CPUPower(1, -1));
		srl.addModule(new CPUTimesVals(1, (float) (4*l*l*s*s)));
		srl.addModule(new CPUAddVals(1, (float) (r*r)));
		srl.addModule(new CPUPower(1, 0.5f));
		
		SequentialModule srr = new SequentialModule(); 
		lright.addModule(srr);
		// The right branch reuses sp's period lengths through forwardSharedModule rather than
		// building a second subtraction.
		srr.addModule(sp.forwardSharedModule());
		srr.addModule(new CPUTimesVals(1, (float) (l/(lambda*d))));
		srr.addModule(new CPUAddVals(1, 1));
		srr.addModule(new CPULog(1));
		srr.addModule(new CPUTimesVals(1, (float) d));
		srr.addModule(new CPUAddVals(1, (float) (2*Math.log(1/delta)) ));
		srr.addModule(new CPUPower(1, 0.5f));
		
		right.addModule(new CPUTermByTerm(1));
		
		right.addModule(new CPUAddVals(1, (float) (Math.sqrt(lambda)*s)));
		// Left and right are multiplied per period and the rows reduced by CPUAverageRows into the
		// scalar loss read at (0,0).
		global.addModule(tab);
		global.addModule(new CPUTermByTerm(1));
		global.addModule(new CPUAverageRows(1, 2));
		global.showStructure();
		
	}
	
	@Override
	public void load() throws IOException { }
	@Override
	public void save() throws IOException { }
	
	@Override
	public void forward() {
		//1. Keep switches sorted and remove too close ones
		for(int i = 0; i<switchs; i++) {
			CPUParams p = pars.get(i);
			float v = p.getParamList().get(0).getVal();
			if(i < switchs-1) {
				CPUParams p2 = pars.get(i+1);
				float v2 = p2.getParamList().get(0).getVal();
				// A swap sets i to -1 so the loop restarts at 0; it ends only after a full pass
				// with no swap or removal.
				if(v>v2) {
					p2.getParamList().get(0).setVal(v);
					p.getParamList().get(0).setVal(v2);
					i = -1;
				}else if(Math.abs(v-v2)<suppDeltaInf || Math.abs(v)<suppDeltaInf) {
					pars.remove(i);
					par1.removeVecAt(i);
					par2.removeVecAt(i+1);
					par3.removeVecAt(i+1);
					System.out.println("Remove "+i+" "+ Math.abs(v)+" et "+Math.abs(v-v2));
					switchs--;
					i = -1;
				}
			}else {
				// The last switch has no right neighbour, so it is compared with n instead.
				if(Math.abs(n-v) < suppDeltaInf) {
					pars.remove(i);
					par1.removeVecAt(i);
					par2.removeVecAt(i+1);
					par3.removeVecAt(i+1);
					System.out.println("Remove "+i+" "+ Math.abs(v));
					switchs--;
					i = -1;
				}
			}
			
			
			
		}
		
		
		//2. Classic forward
		global.paramsChanged();
		
		try {
			
				// If the pass throws, it is run again with Env.debug on.
				global.forward(new Tensor(0));
		}catch(Exception e) {
			Env.debug = true;
			global.forward(new Tensor(0));
		}
		float loss = global.getOutput().getMatrix(0).getValue(0, 0);
		System.out.println("loss = "+loss);
		
		System.out.println(((CPUMatrix) par1.getParameters().getMatrix(0)).getListValues());
		if(!Float.isNaN(lastLoss)) {
		}
		lastLoss = loss;
		
	}

	@Override
	public void backward() {
		//Compute gradients!
		try {
			// On failure, forward and backward are both rerun with Env.debug set.
			global.backward(new Tensor(0));
		}catch(Exception e) {
			Env.debug = true;
			System.out.println("Debug");
			global.forward(new Tensor(0));
			global.backward(new Tensor(0));
		}
		
	}
	
	public void optimize() {
		opt.optimize(this);
	}
	
	public static void main(String [] args) {
		Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getConstantLine(0.01));
		
		// 50 switches, horizon 2000, then l=10, s=10, delta=0.05, d=1, r=1 and lambda=1, with
		// gradient descent at a constant step of 0.01.
		OptimSwitch test = new OptimSwitch(50,2000,10,10,0.05,1,1,1, opt);
		
		Env.setVerbose(0);
		test.optimize();
	}

	
	

}
