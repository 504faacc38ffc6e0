/*
 * Unrolls a recurrent computation over a fixed number of frames, one RecurrentableModule per
 * frame, and presents the chain as a single Module. forward takes the first frame's state matrices
 * and every frame's own inputs out of one flat input tensor, and feeds each later frame the state
 * returned by the previous frame's getRecurrentOutput. getOutput and getDelta flatten the results
 * back into the same layout. backward walks the frames from last to first and passes state deltas
 * backwards. Forward-shared copies register as listeners of the module they came from, and the
 * structural setters here rebuild the listeners' frame lists so they mirror this one.
 */
package mlp.recurrent;

import core.Env;

import java.util.ArrayList;

import mlp.Module;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.Tensor;

public class CPURecurrent extends Module {
	
	/**
	 * One module per frame in time order: index 0 receives the initial state and the last one
	 * produces the final state.
	 */
	protected ArrayList<RecurrentableModule> modules = new ArrayList<RecurrentableModule>();
	
	/**
	 * Leaves modules empty; the public constructors and the copy methods fill it.
	 */
	private CPURecurrent() {
	}
	
	/**
	 * Each frame holds its own result of mod.parametersSharedModule(), so mod itself is not one of
	 * the frames.
	 */
	public CPURecurrent(RecurrentableModule mod, int nbFrames) {
		this();
		for ( int i=0; i<nbFrames; i++ )
			modules.add((RecurrentableModule) mod.parametersSharedModule());
	}
	
	/**
	 * Stores the given list itself, not a copy, so later changes the caller makes to that list
	 * show up here.
	 */
	public CPURecurrent(ArrayList<RecurrentableModule> modules) {
		this();
		this.modules = modules;
	}
	
	/**
	 * Only the source module may be resized. Each listener then gets a new list of
	 * forwardSharedModule() copies of the new frames, index for index, replacing what it held.
	 */
	public void setNbFrames(int nbFrames, RecurrentableModule mod) {
		if ( !sharedForward )
			modules=new ArrayList<RecurrentableModule>();
		else
			throw new RuntimeException("Please do not set nb frames of a shared forward module");
		for ( int i=0; i<nbFrames; i++ )
			modules.add((RecurrentableModule) mod.parametersSharedModule());
		for ( Module m : getListeners() ) {
			CPURecurrent rec = (CPURecurrent)m;
			rec.modules = new ArrayList<RecurrentableModule>();
			for ( int i=0; i<nbFrames; i++ )
				rec.modules.add((RecurrentableModule)modules.get(i).forwardSharedModule());			
		}
	}

	/**
	 * The loop below reads the parameter, which shadows the field. The stored frames are
	 * parametersSharedModule() copies of the given ones, and listeners are rebuilt from those
	 * copies.
	 */
	public void setModules(ArrayList<RecurrentableModule> modules ) {
		if ( !sharedForward )
			this.modules=new ArrayList<RecurrentableModule>();
		else
			throw new RuntimeException("Please do not change modules of a shared forward module");
		for ( Module m : modules )
			this.modules.add((RecurrentableModule) m.parametersSharedModule());
		for ( Module m : getListeners() ) {
			CPURecurrent rec = (CPURecurrent)m;
			rec.modules = new ArrayList<RecurrentableModule>();
			for ( Module mi : this.modules )
				rec.modules.add((RecurrentableModule)mi.forwardSharedModule());			
		}
		
	}
	
	/**
	 * A shared copy forwards the request to its origin, so every forward-shared copy becomes a
	 * listener of the non-shared module and receives its structural updates.
	 */
	public Module forwardSharedModule() {
		if ( sharedForward )
			return origin_module.forwardSharedModule();
		CPURecurrent ret = new CPURecurrent();
		ret.sharedForward = true;
		ret.origin_module = this;
		addListener(ret);
		ret.origin_module = this;
		for ( RecurrentableModule mod : modules ) {
			RecurrentableModule m = (RecurrentableModule) mod.forwardSharedModule();
			ret.modules.add(m);
		}
		return ret;
	}
	
	/**
	 * The copy points back to this module through origin_module but, unlike forwardSharedModule,
	 * is not registered as a listener, so later frame changes here do not reach it.
	 */
	public Module parametersSharedModule() {	
		if ( sharedForward )
			throw new RuntimeException("Please do not copy a shared forward module");
		
		CPURecurrent m = new CPURecurrent();
		m.origin_module = this;
		for ( int i=0; i<modules.size(); i++ )
			m.modules.add((RecurrentableModule)modules.get(i).parametersSharedModule());
		
		return m;
	}
	
	/**
	 * Counts the flat input layout used by forward: the first frame's state matrices once, plus
	 * the non-state inputs of every frame. For three frames that each take 2 inputs, 1 of them
	 * state, this gives 1+1+1 plus 1, so 4. An empty frame list makes modules.get(0) throw.
	 */
	public int getNbInputMatrix() {
		int s = 0;
		for ( int i=0; i<modules.size(); i++ ) {
			RecurrentableModule m = modules.get(i);
			s += m.getNbInputMatrix()-m.getNbStateMatrices();
		}
		s += modules.get(0).getNbStateMatrices();
		return s;
	}
	
	/**
	 * Mirrors getNbInputMatrix for the layout built by getOutput: the non-state outputs of every
	 * frame plus the last frame's state once. Three frames with 3 outputs each, 1 of them state,
	 * give 2+2+2+1 = 9.
	 */
	public int getNbOutputMatrix() {
		int s = 0;
		for ( int i=0; i<modules.size(); i++ ) {
			RecurrentableModule m = modules.get(i);
			s += m.getNbOutputMatrix()-m.getNbStateMatrices();
		}
		s += modules.get(modules.size()-1).getNbStateMatrices();
		return s;
	}
	
	public String toString() {
		return "CpuRecurrent_nbModules="+modules.size()+" name="+name+(sharedForward?"_sharedForward":"");
	}
	
	/**
	 * Shared copies refuse direct frame access; frames are reached through the source module.
	 */
	public Module getModule(int i) {
		if ( sharedForward )
			throw new RuntimeException("Please not call getModule on a shared forward module");
		return modules.get(i);
	}
	
	/*
	 * Destroy this module and its submodules
	 * To be used when no more needed
	 * (non-Javadoc)
	 * @see mlp.Module#destroy()
	 */
	public void destroy() {
		super.destroy();
		for ( Module mmod : modules )
			mmod.destroy();
		// Emptying the list after destroying the frames leaves later loops over modules with
		// nothing to reach.
		modules.clear();
	}
	
	public void clearListeners() {
		super.clearListeners();
		for ( Module mmod : modules )
			mmod.clearListeners();
	}
	
	/**
	 * Listeners' lists are emptied too, so their frame count keeps matching this module's.
	 */
	public void clearModules() {
		if ( sharedForward )
			throw new RuntimeException("Please not call clearModules on a shared forward module");
		modules.clear();
		for ( Module mod : getListeners() )
			((CPURecurrent)mod).modules.clear();
	}
	
	/**
	 * m itself is stored here, not a copy, while each listener gets a forwardSharedModule() copy
	 * of it appended at the same index.
	 */
	public void addModule(RecurrentableModule m) {
		if ( sharedForward )
			throw new RuntimeException("Please not call addModule on a shared forward module");
		modules.add(m);
		for ( Module mod : getListeners() )
			((CPURecurrent)mod).modules.add((RecurrentableModule) m.forwardSharedModule());
	}
	
	/**
	 * Works like addModule but replaces index i; ArrayList.set throws IndexOutOfBoundsException
	 * for a missing index before any listener is touched.
	 */
	public void setModule(int i, RecurrentableModule m) {
		if ( sharedForward )
			throw new RuntimeException("Please not call setModule on a shared forward module");
		modules.set(i,m);
		for ( Module mod : getListeners() )
			((CPURecurrent)mod).modules.set(i, (RecurrentableModule) m.forwardSharedModule());
	}
	
	/**
	 * Each nesting level adds one tab, and frames are listed one level deeper than this header,
	 * each followed by a newline.
	 */
	public String getStructure(int prof) {
		String s = "";
		for ( int i=0; i<prof; i++)
			s+= "\t";
		s+=this+"(prof="+prof+"):\n";
		int i=1;
		for ( Module m : modules ) {
			if ( m == null )
				System.out.println(this+".getStructure: the "+i+"-th module is null");
			s+= m.getStructure(prof+1)+"\n";
			i++;
		}
		return s;
	}

	/**
	 * In the flat input, positions 0..sin-1 hold the first frame's initial state and are counted
	 * into x. From then on x walks through the non-state inputs of each frame in turn. Example:
	 * two frames with 3 inputs, 1 of them state, read input 0 as the state, inputs 1-2 for frame
	 * 0, then inputs 3-4 for frame 1.
	 */
	public void forward(Tensor input) {
		if ( Env.debug && msgIfDebug.contains("forward") )
			System.out.println(this+" forward input \n"+input);
		Tensor in = null;
		Tensor oldout = null;
		oldout = input;
		int x=0;
		for ( int i=0; i<modules.size(); i++ ) {
			RecurrentableModule m = modules.get(i);
			int nin = m.getNbInputMatrix(); //number of inputs matrices
			if ( nin <= 0 )
				throw new RuntimeException("The "+i+" th recurrent module requires "+nin+" inputs !");
			in = new Tensor(nin);
			int sin = m.getNbStateMatrices(); //state size
			
			// For frame 0, oldout is the input itself, so this also checks that the input holds
			// the whole initial state.
			if ( oldout.getNumberOfMatrices() < sin )
				throw new RuntimeException("The "+(i-1)+"-th recurrent module of "+this+" does not output the correct number of recurrent outputs: "+
						oldout.getNumberOfMatrices()+" rather than "+sin);
			for ( int j=0; j<sin; j++ ) {
				in.setMatrix(j,oldout.getMatrix(j));
				if ( i==0 )
					x++;
			}
			for ( int j=0; j<nin-sin; j++ ) {
				in.setMatrix(sin+j,input.getMatrix(x));
				x++;
			}
			
			
			modules.get(i).forward(in);
			// The loop keeps only this reference, so the next frame's state must be read right
			// after this frame's forward.
			oldout = modules.get(i).getRecurrentOutput();
		}
		if ( Env.debug && msgIfDebug.contains("forward") )
			System.out.println(this+" forward output \n"+getOutput());
	}
	
	

	@Override
	public void updateParameters(double line) {
		if ( sharedForward )
			throw new RuntimeException("Please not call updateParameters on a shared forward module");
		for ( int i=0; i<modules.size(); i++ ) {
			Module m=modules.get(i);
			if ( m==null || m.isSharedForward() )
				continue;
			m.updateParameters(line);
		}
	}

	/**
	 * A shared copy reports its origin's parameters; otherwise each frame's list is added as a
	 * sub-list in frame order.
	 */
	public Parameters getParamList() {
		if ( sharedForward )
			return origin_module.getParamList();
		Parameters p=new Parameters();
		for ( int i=0; i<modules.size(); i++ ) {
			p.addSubParamList(modules.get(i).getParamList());
		}
		return p;
	}
	
	/**
	 * Counts only frames whose origin_module is null, so frames made as copies of another module
	 * are not counted. setParameters uses the same rule and order.
	 */
	public int getNbParams() {
		if ( sharedForward )
			return origin_module.getNbParams();
		int n=0;
		for ( int i=0; i<modules.size(); i++ ) {
			if ( modules.get(i).origin_module == null )
				n+=modules.get(i).getNbParams();
		}
		return n;
	}
	

	
	/**
	 * Reads pList sequentially: each counted frame takes the next getNbParams() values, in frame
	 * order. Example: counted frames with 3 and 2 parameters take pList entries 0-2 and 3-4.
	 */
	public void setParameters(Parameters pList) {
		if ( sharedForward )
			throw new RuntimeException("Please not call setParameters on a shared forward module");
		int n=0;
		for ( int i=0; i<modules.size(); i++ ) {
			if ( modules.get(i).origin_module == null ) {
			
				int nb=modules.get(i).getNbParams();
				if ( nb>0 ) {
					Parameters pars=new Parameters(nb);
					for ( int j=0; j<nb; j++ ) {
						pars.set(j, pList.get(n));
						n++;
					}
					modules.get(i).setParameters(pars);
				}
			}
		}
		// Every frame is notified afterwards, counted or not.
		paramsChanged();
	}
	
	public void paramsChanged() {
		for ( Module m : modules ) {
			if ( m==null )
				continue;
			m.paramsChanged();
		}
	}
	
	/**
	 * A locked module does nothing; otherwise this runs backward with gradOnly set.
	 */
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
		if (locked) {
			return;
		}
		backward(input, deltas_output, true);
	}
		
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		throw new RuntimeException("Don't use backward_computeDeltaInputs with this module please (SequentialModule)....");		
	}
	
	@Override
	public void backward(Tensor input, Tensor deltas_output) {
		this.backward(input, deltas_output, false);
	}
	
	/**
	 * Needs the state left by a forward on the same input. The first loop rebuilds each frame's
	 * input tensor exactly as forward did, reading getRecurrentOutput without running forward
	 * again. The second loop goes from the last frame to the first, assembles each frame's output
	 * delta, and passes that frame's getDelta on as the state delta of the frame before.
	 */
	public void backward(Tensor input, Tensor deltas_output, boolean gradOnly) {
		if ( msgIfDebug.contains("backward") && Env.debug ) {
			System.out.println(this+" backward input : "+input);
			System.out.println(this+" backward forward output : "+getOutput());
			System.out.println(this+" backward delta_output : "+deltas_output);
		}
		assert modules.size() > 0;
		Tensor oldout = null;
		Tensor in = null;
		oldout = input;
		
		// Input tensors indexed by frame, handed to each frame's backward in the second loop.
		ArrayList<Tensor> ts = new ArrayList<Tensor>();
		
		int x=0;
		for ( int i=0; i<modules.size(); i++ ) {
			RecurrentableModule m = modules.get(i);
			int nin = m.getNbInputMatrix(); //number of inputs matrices
			if ( nin <= 0 )
				throw new RuntimeException("The "+i+" th recurrent module requires "+nin+" inputs !");
			in = new Tensor(nin);
			int sin = m.getNbStateMatrices(); //state size
			if ( oldout.getNumberOfMatrices() < sin )
				throw new RuntimeException("The "+(i-1)+"-th recurrent module of "+this+" does not output the correct number of recurrent outputs: "+
						oldout.getNumberOfMatrices()+" rather than "+sin);
			for ( int j=0; j<sin; j++ ) {
				in.setMatrix(j,oldout.getMatrix(j));
				if ( i==0 )
					x++;
			}
			for ( int j=0; j<nin-sin; j++ ) {
				in.setMatrix(sin+j,input.getMatrix(x));
				x++;
			}
			ts.add(in);
			
			oldout = modules.get(i).getRecurrentOutput();
		}
		oldout = null;
		oldout = deltas_output;
		// x now counts matrices consumed from the end of deltas_output, which is read backwards.
		x=0;
		for ( int i=0; i<modules.size(); i++ ) {
			int index = modules.size()-1-i;
			RecurrentableModule m = modules.get(index);
			int nout = m.getNbOutputMatrix(); //number of output matrices
			if ( nout <= 0 )
				throw new RuntimeException("The "+i+" th recurrent module gives "+nout+" outputs !");
			Tensor dout = new Tensor(nout);
			int sout = m.getNbStateMatrices(); //state size
			if ( oldout.getNumberOfMatrices() < sout )
				throw new RuntimeException("The "+(i-1)+"-th recurrent module of "+this+" does not input the correct number of recurrent inputs: "+
						oldout.getNumberOfMatrices()+" rather than "+sout);
			//take delta from state
			int n = oldout.getNumberOfMatrices();
			// State deltas fill the tail of dout. For the last frame they come from the tail of
			// oldout, the deltas of getOutput's trailing state block, counted in x so the output
			// deltas are read before it; for the others from the head of the later frame's delta,
			// where its state inputs are.
			for ( int j=0; j<sout; j++ ) {
				dout.setMatrix(nout-1-j,oldout.getMatrix(i==0 ? n-j-1 : sout-1-j));
				if ( i==0 )
					x++;
			}
			
			//take deltas from output
			n = deltas_output.getNumberOfMatrices();
			for ( int j=0; j<nout-sout; j++ ) {			
				dout.setMatrix(nout-sout-1-j,deltas_output.getMatrix(n-x-1));
				x++;
			}
	
			// Frame 0's input deltas only feed getDelta, so in gradOnly mode it just updates its
			// gradient. Each later frame runs a full backward because its input deltas are the
			// state deltas of the frame before.
			if ( gradOnly && index == 0 )
				m.backward_updateGradient(ts.get(index), dout);
			else
				m.backward(ts.get(index), dout);
			
			
			oldout = m.getDelta();
		}
		if ( msgIfDebug.contains("backward") && Env.debug )
			System.out.println(this+" backward deltas : "+getDelta());
	}
	
	/**
	 * Concatenates, in frame order, the leading non-state matrices of each frame's getOutput, then
	 * the last frame's state from getRecurrentOutput, matching the count of getNbOutputMatrix.
	 */
	public Tensor getOutput() {
		int s=getNbOutputMatrix();
		Tensor t=new Tensor(s);
		int pos=0;
		for ( int i=0; i<modules.size(); i++ ) {
			RecurrentableModule m = modules.get(i);
			int n=m.getNbOutputMatrix()-m.getNbStateMatrices();
			for ( int k=0; k<n; k++ ) {
				t.setMatrix(pos++, modules.get(i).getOutput().getMatrix(k));
			}
		}
		Tensor a = modules.get(modules.size()-1).getRecurrentOutput();
		for ( int k=0; k<modules.get(modules.size()-1).getNbStateMatrices(); k++ )
			t.setMatrix(pos++, a.getMatrix(k));
		return t;
	}
	
	/**
	 * Inverse of forward's input layout: frame 0 contributes all its input deltas, including the
	 * initial-state deltas at the front. Later frames skip their first getNbStateMatrices()
	 * deltas, which backward already passed to the previous frame.
	 */
	public Tensor getDelta() {		
		int n=getNbInputMatrix();
		Tensor d=new Tensor(n);
		int pos=0;
		for ( int i=0; i<modules.size(); i++ ) {
			RecurrentableModule m = modules.get(i);
			int ni = m.getNbInputMatrix();
			Tensor del = m.getDelta();
			int x=0;
			if ( i>0 )
				x=m.getNbStateMatrices();
			for ( int k=x; k<ni; k++ ) {
				d.setMatrix(pos, del.getMatrix(k));
				pos++;
			}
		}
		return d;
	}

	/**
	 * Returns a SequentialModule, not a CPURecurrent, whose submodules are each frame's GPU copy
	 * in frame order.
	 */
	@Override
	public Module copyModuleToGPU() {
		SequentialModule module = new SequentialModule();
		for (int i = 0; i < modules.size(); i++)
			module.addModule(modules.get(i).copyModuleToGPU());
		return module;
	}
	
	/**
	 * Same as copyModuleToGPU, but using each frame's copyModuleToCPU.
	 */
	@Override
	public Module copyModuleToCPU() {
		SequentialModule module = new SequentialModule();
		for (int i = 0; i < modules.size(); i++)
			module.addModule(modules.get(i).copyModuleToCPU());
		return module;
	}

}
