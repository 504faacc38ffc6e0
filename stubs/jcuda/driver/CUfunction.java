/*
 * Stand-in for the jcuda CUfunction (no CUDA device here): an entry found in a loaded module.
 */
package jcuda.driver;

public class CUfunction {
	String name;
	CUmodule module;
}
