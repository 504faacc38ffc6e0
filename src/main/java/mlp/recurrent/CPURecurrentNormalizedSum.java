/*
 * Combines a sequence of equally shaped frames into one matrix by a saturating running sum: the
 * first frame is copied, and each later frame v is added as v/(1+alpha*(out+v)^2). forward keeps
 * the running value after each frame in tensor_output2 and the final one in tensor_output.
 * backward_computeDeltaInputs walks the frames from last to first and uses those stored values to
 * get each frame's delta. The module has no trainable parameters. A forward-shared copy reuses its
 * origin's output matrices, so the origin's forward has to run first.
 */
package mlp.recurrent;

import mlp.CPUMatrix;
import mlp.Matrix;
import mlp.Module;
import mlp.Tensor;

public class CPURecurrentNormalizedSum extends Module {

	 
	 /** Running output after each frame, each matrix of size minibatch_size*frameSize */
	 protected Tensor tensor_output2;
	 /**
	  * Also the number of delta and running-output matrices.
	  */
	 protected int nbFrames = 1;
	 /**
	  * Column count that every frame matrix must have.
	  */
	 protected int frameSize;
	 /**
	  * Scales the squared running sum in the divisor; with 0 the combination becomes a plain sum.
	  */
	 protected float alpha = 1;
	 
	 public CPURecurrentNormalizedSum(int nbFrames, int frameSize, float alpha) {
		 this( nbFrames, frameSize );
		 this.alpha = alpha;
	 }
	 
	 /**
	  * Matrices are created by allocate on the first forward, once the minibatch size is known.
	  */
	 public CPURecurrentNormalizedSum(int nbFrames, int frameSize) {
		 this.nbFrames = nbFrames;
		 this.frameSize = frameSize;
		 tensor_output = new Tensor(1);
		 tensor_output2 = new Tensor(nbFrames);
		 tensor_delta = new Tensor(nbFrames);
	 }
	 
	 /**
	  * Used for both kinds of copy; origin_module links back to org, which forward reads in shared
	  * mode.
	  */
	 public CPURecurrentNormalizedSum(CPURecurrentNormalizedSum org) {
		 this(org.nbFrames, org.frameSize, org.alpha);
		 this.origin_module = org;
     }
	 
	 /* Set number of frames and reset the tensors
	  */
	 public void setNbFrames(int nbFrames) {
		 if ( sharedForward )
			 throw new RuntimeException("Please not call setNbFrames on a shared forward module");
		// Listeners get fresh tensors of the same sizes, so the per-frame copying in shared
		// forward keeps matching the frame count.
		this.nbFrames = nbFrames;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(nbFrames);
		tensor_output2 = new Tensor(nbFrames);
		for ( Module mod : getListeners() ) {
			((CPURecurrentNormalizedSum)mod).nbFrames = nbFrames;
			((CPURecurrentNormalizedSum)mod).tensor_output = new Tensor(1);
			((CPURecurrentNormalizedSum)mod).tensor_delta = new Tensor(nbFrames);
			((CPURecurrentNormalizedSum)mod).tensor_output2 = new Tensor(nbFrames);
		}
	}
	 
	 /**
	  * A shared copy delegates to its origin, so every forward-shared copy is a listener of the
	  * non-shared module.
	  */
	 public Module forwardSharedModule() {
		 if ( sharedForward )
			 return origin_module.forwardSharedModule();
		 CPURecurrentNormalizedSum ret = new CPURecurrentNormalizedSum(this);
		 ret.sharedForward = true;
		 addListener(ret);
		 return ret;
	 }
		
	 /**
	  * Returns a new module with the same frame count, frame size and alpha; there are no
	  * parameters to share.
	  */
	 public Module parametersSharedModule() {
		 if ( sharedForward )
				throw new RuntimeException("Please do not copy a shared forward module");
			
		 return new CPURecurrentNormalizedSum(this);
	 }

	public String toString() {
		return "CPURecurrentNormalizedSum_nbFrames="+nbFrames+" name="+name+(sharedForward?"_sharedForward":"");
	}
	
	/**
	 * Resizes only when the row count of the first delta matrix differs; every matrix is
	 * minibatch_size by frameSize. The first call, with no matrices yet, creates them.
	 */
	void allocate(int minibatch_size) {
		if ( tensor_delta.getMatrix(0) != null ) {
			if ( tensor_delta.getMatrix(0).getNumberOfRows() == minibatch_size )
				return;
			
			for ( int i=0; i<nbFrames; i++ ) {
				tensor_delta.getMatrix(i).transformTo(minibatch_size, frameSize);
				tensor_output2.getMatrix(i).transformTo(minibatch_size, frameSize);
			}
			tensor_output.getMatrix(0).transformTo(minibatch_size, frameSize);
		}
		 else {
			 for ( int i=0; i<nbFrames; i++ ) {
				 tensor_delta.setMatrix(i, new CPUMatrix(minibatch_size, frameSize));
				 tensor_output2.setMatrix(i, new CPUMatrix(minibatch_size, frameSize));
			 }
			tensor_output.setMatrix(0, new CPUMatrix(minibatch_size, frameSize));
		 }
	}
	
	@Override
	public void forward(Tensor input) {
		int minibatch_size = input.getMatrix(0).getNumberOfRows();
		allocate(minibatch_size);
		
		// A forward-shared copy computes nothing and takes references to the origin's matrices,
		// holding whatever the origin's last forward produced.
		if ( sharedForward ) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			for ( int i=0; i<nbFrames; i++ )
				tensor_output2.setMatrix(i, ((CPURecurrentNormalizedSum)origin_module).tensor_output2.getMatrix(i));
			return;
		}
		
		
		input.ensureCPUMatrices();
		tensor_output.ensureCPUMatrices();
		tensor_output2.ensureCPUMatrices();
		if ( input.getNumberOfMatrices() != nbFrames )
			throw new RuntimeException(this+" Format problem of input => given "+input.getNumberOfMatrices()+" matrices, required "+nbFrames);
		
		//The first frame is copied into the outputs
		CPUMatrix _output = (CPUMatrix) tensor_output.getMatrix(0);
		CPUMatrix _output2 = (CPUMatrix) tensor_output2.getMatrix(0);
		float[] out = _output.getValues();
		float[] out2 = _output2.getValues();
		
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int nbc = _input.getNumberOfColumns();
		if ( nbc != frameSize )
			throw new RuntimeException(this+" : Matrix "+0+" has "+nbc+" columns , required = "+frameSize);
		float[] in = _input.getValues();
		for ( int nbexample = 0; nbexample < minibatch_size; nbexample ++)
			for ( int idx_output = 0; idx_output < frameSize; idx_output++ ) {
				float v = in[Matrix.IDX2C(nbexample, idx_output, minibatch_size)];
				out[Matrix.IDX2C(nbexample, idx_output, minibatch_size)] = v;
				out2[Matrix.IDX2C(nbexample, idx_output, minibatch_size)] = v;
			}
		
		 for ( int i=1; i<nbFrames; i++ ) { //out = out + v/(1+alpha*(out+v)^2) for each further frame v
			 _input = (CPUMatrix) input.getMatrix(i);
			 _output2 = (CPUMatrix) tensor_output2.getMatrix(i);
			 out2 = _output2.getValues(); 
			 int nbr = _input.getNumberOfRows();
			 if ( nbr != minibatch_size )
					throw new RuntimeException(this+" : Matrix "+i+" has "+nbr+" rows , required = "+minibatch_size);
			 nbc = _input.getNumberOfColumns();
			 if ( nbc != frameSize )
					throw new RuntimeException(this+" : Matrix "+i+" has "+nbc+" columns , required = "+frameSize);
			 in = _input.getValues();
				for ( int nbexample = 0; nbexample < minibatch_size; nbexample ++)
					for ( int idx_output = 0; idx_output < frameSize; idx_output++ ) {
			 			// a starts as the running value before this frame. out is updated in place
			 			// so the next frame sees it, and out2 keeps a per-frame copy for backward.
			 			// Example: alpha=1, running value 1, v=1 gives a=(1+1)^2=4 and
			 			// out=1+1/5=1.2.
			 			float a = out[Matrix.IDX2C(nbexample, idx_output, minibatch_size)];
						float v= in[Matrix.IDX2C(nbexample, idx_output, minibatch_size)];
						a+=v;
						a = a*a*alpha;
						out[Matrix.IDX2C(nbexample, idx_output, minibatch_size)] = (float) (out[Matrix.IDX2C(nbexample, idx_output, minibatch_size)] + v/(1.0+a));
						out2[Matrix.IDX2C(nbexample, idx_output, minibatch_size)] = out[Matrix.IDX2C(nbexample, idx_output, minibatch_size)];
			 		}
		 }
	}

	
	
	/**
	 * Propagates from the last frame back: d_out holds the delta of the running value after frame
	 * i, each frame gets its own input delta, and d_out then becomes the delta of the running
	 * value before it. A null deltas_output is treated as all ones; otherwise the first matrix is
	 * cloned because d_out is overwritten. Needs tensor_output2 and tensor_delta as left by a
	 * forward on the same input.
	 */
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		tensor_delta.ensureCPUMatrices();
		int minibatch_size = input.getMatrix(0).getNumberOfRows();
		if ( input.getNumberOfMatrices() != nbFrames )
			throw new RuntimeException(this+" Format problem of input => given "+input.getNumberOfMatrices()+" matrices, required "+nbFrames);
		
		float[] d_out = null;
		if ( deltas_output == null ) {
			d_out = new float[minibatch_size*frameSize];
			for ( int i=0; i<minibatch_size*frameSize; i++)
				d_out[i] = 1;
		}
		else {
			deltas_output.ensureCPUMatrices();
			CPUMatrix _output = (CPUMatrix) deltas_output.getMatrix(0);
			d_out = _output.getValues().clone();
		}
		for ( int i=nbFrames-1; i>=0; i-- ) {
			CPUMatrix _input = (CPUMatrix) input.getMatrix(i);
			int nbr = _input.getNumberOfRows();
			if ( nbr != minibatch_size )
				throw new RuntimeException(this+"_compute_deltas : Matrix "+i+" has "+nbr+" rows , required = "+minibatch_size);
			int nbc = _input.getNumberOfColumns();
			if ( nbc != frameSize )
				throw new RuntimeException(this+"_compute_deltas : Matrix "+i+" has "+nbc+" columns , required = "+frameSize);
			float[] in = _input.getValues();
			CPUMatrix _tensor_delta = (CPUMatrix) tensor_delta.getMatrix(i);
			
			float[] d_in = _tensor_delta.getValues();
			
			float out[] = null;
			// fold is the running value before frame i, which forward stored in tensor_output2 at
			// index i-1.
			if ( i > 0  ) {
	 			CPUMatrix _tensor_output2 = (CPUMatrix) tensor_output2.getMatrix(i-1);
	 			out = _tensor_output2.getValues();
	 		}
			//derivatives of fold + vin/(1+alpha*(fold+vin)^2) with respect to vin and fold
			for ( int nbexample = 0; nbexample < minibatch_size; nbexample ++)
				for ( int idx_input = 0; idx_input < frameSize; idx_input++ ) {
					int idx = Matrix.IDX2C(nbexample, idx_input, minibatch_size) ;
			 		float o = d_out[idx];
			 		// Frame 0 was copied straight into the running value, so its delta is the
			 		// carried delta unchanged.
			 		if ( i == 0 )
			 			d_in[idx] = o;
			 		else {
			 			float fold = out[idx];
						float vin = in[idx];
						float v = fold + vin;
						v = v * v;
						v = 1+alpha*v;
						// With s=fold+vin and v=1+alpha*s^2, d/dvin = (v-2*alpha*vin*s)/v^2 and
						// d/dfold = 1-2*alpha*vin*s/v^2. Example: alpha=1, fold=1, vin=1 gives
						// v=5, d/dvin=(5-4)/25=0.04 and d/dfold=1-4/25=0.84.
						d_in[idx] = (float) (o*(v-2*vin*alpha*(vin+fold))/(v*v));
						d_out[idx] = o*(1-2*vin*alpha*(vin+fold)/(v*v));
					}
		 		}
			
		}
	}

	/**
	 * One input matrix per frame.
	 */
	public int getNbInputMatrix() {
		return nbFrames;
	}
	
	/**
	 * Nothing to update, since the module has no parameters.
	 */
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {}
	
	/**
	 * Runs learn() of CPURecurrentNormalizedSumTest.
	 */
	public static void main(String[] args) {
		CPURecurrentNormalizedSumTest test = new CPURecurrentNormalizedSumTest();
		test.learn();
	}

	
}
