package quavoRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;

public class JCudaTestTest {

	/** Job J: the main prints the library path and an allocated pointer; the shipped module holds "add". */
	@Test
	public void jobAllocatesAndFindsAdd() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out));
		try {
			JCudaTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString().split("\\R");
		assertEquals(System.getProperty("java.library.path"), lines[0]);
		assertTrue(lines[1].startsWith("Pointer: ") && !lines[1].endsWith("0x0]"), lines[1]);

		CUmodule module = new CUmodule();
		assertEquals(0, JCudaDriver.cuModuleLoad(module, "Kernels_nmlp.ptx"));
		assertEquals(0, JCudaDriver.cuModuleGetFunction(new CUfunction(), module, "add"));
	}
}
