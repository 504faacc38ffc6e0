/*
 * Stand-in for the jcuda CUmodule (no CUDA device here): the entry names of a loaded .ptx file.
 */
package jcuda.driver;

import java.util.Set;

public class CUmodule {
	/** null until JCudaDriver.cuModuleLoad fills it. */
	Set<String> entries;
}
