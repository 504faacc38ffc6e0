/*
 * Runs the JCudaTest main with System.out captured, then drives the CUDA driver API directly to
 * load PTX modules and look up kernel entries by name. The first test checks the main's two
 * printed lines and that the shipped module exposes "add". The second writes its own PTX where
 * "add" appears only inside a comment, so the lookup must go by declared entries.
 */
package quavoRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;

public class JCudaTestTest {

	/** The main prints the library path and an allocated pointer; the shipped module holds "add". */
	@Test
	public void jobAllocatesAndFindsAdd() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is swapped for the whole JVM, so the finally block must restore it even if
		// main throws.
		System.setOut(new PrintStream(out));
		try {
			JCudaTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// \R matches any line break, so the split works for either platform separator.
		String[] lines = out.toString().split("\\R");
		assertEquals(System.getProperty("java.library.path"), lines[0]);
		assertTrue(lines[1].startsWith("Pointer: ") && !lines[1].endsWith("0x0]"), lines[1]);

		CUmodule module = new CUmodule();
		// 0 is CUDA_SUCCESS; the relative file name resolves against the test's working folder.
		assertEquals(0, JCudaDriver.cuModuleLoad(module, "Kernels_nmlp.ptx"));
		assertEquals(0, JCudaDriver.cuModuleGetFunction(new CUfunction(), module, "add"));
	}

	/** A module without the entry "add" is refused with CUDA_ERROR_NOT_FOUND (500). */
	@Test
	public void moduleWithoutEntryIsRefused(@TempDir Path dir) throws Exception {
		Path ptx = dir.resolve("other.ptx");
		Files.writeString(ptx, ".version 6.5\n.target sm_30\n// .entry add(\n.visible .entry sub()\n{\n\tret;\n}\n");
		CUmodule module = new CUmodule();
		assertEquals(0, JCudaDriver.cuModuleLoad(module, ptx.toString()));
		assertEquals(500, JCudaDriver.cuModuleGetFunction(new CUfunction(), module, "add"));
		assertEquals(0, JCudaDriver.cuModuleGetFunction(new CUfunction(), module, "sub"));
	}
}
