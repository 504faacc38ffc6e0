/*
 * Stand-in for the jcuda Pointer (no CUDA device or native library here): the address of a block
 * of "device" memory that the jcuda.runtime.JCuda stand-in keeps in the host; 0 until allocated.
 */
package jcuda;

public class Pointer {
	/** Written by the runtime stand-in when it allocates. */
	public long address = 0;

	public String toString() {
		return "Pointer[address=0x" + Long.toHexString(address) + "]";
	}
}
