/*
 * Stand-in for the jcuda runtime API (no CUDA device or native library here): "device" memory is
 * allocated in the host and known by an address; calls return CUDA's error codes.
 */
package jcuda.runtime;

import java.nio.ByteBuffer;
import java.util.HashMap;

import jcuda.Pointer;

public class JCuda {
	private static final int cudaSuccess = 0;
	private static final int cudaErrorInvalidValue = 1;
	private static final int cudaErrorMemoryAllocation = 2;

	private static final HashMap<Long, ByteBuffer> memory = new HashMap<Long, ByteBuffer>();
	// Allocations start above 0 and are aligned on 256 bytes, as on a device.
	private static long next = 256;

	public static synchronized int cudaMalloc(Pointer devPtr, long size) {
		if (devPtr == null || size < 0) return cudaErrorInvalidValue;
		if (size > Integer.MAX_VALUE) return cudaErrorMemoryAllocation;
		try {
			memory.put(next, ByteBuffer.allocate((int) size));
		} catch (OutOfMemoryError e) {
			return cudaErrorMemoryAllocation;
		}
		devPtr.address = next;
		next += (size / 256 + 1) * 256;
		return cudaSuccess;
	}

	public static synchronized int cudaFree(Pointer devPtr) {
		if (devPtr == null || devPtr.address == 0) return cudaSuccess;
		return memory.remove(devPtr.address) == null ? cudaErrorInvalidValue : cudaSuccess;
	}
}
