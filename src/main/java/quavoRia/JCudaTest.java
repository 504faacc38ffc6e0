/*
 * Prints the Java library path, then allocates and frees four bytes of device memory through the
 * runtime API. It then loads a PTX module file from the working directory and looks up its add
 * kernel.
 */
package quavoRia;

import jcuda.Pointer;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;
import jcuda.runtime.JCuda;

public class JCudaTest {

	public static void main(String[] args)
	{
		
		
		System.out.println(System.getProperty("java.library.path"));
		
		// Allocate
		Pointer pointer = new Pointer();
		JCuda.cudaMalloc(pointer, 4);

		System.out.println("Pointer: "+pointer);
		

		// Free the memory
		JCuda.cudaFree(pointer);

		
		
		CUmodule module = new CUmodule();
		JCudaDriver.cuModuleLoad(module, "Kernels_nmlp.ptx");

		CUfunction function = new CUfunction();
		JCudaDriver.cuModuleGetFunction(function, module, "add");
		
		
		
	}

}
