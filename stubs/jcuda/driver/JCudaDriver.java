/*
 * Stand-in for the jcuda driver API (no CUDA device or native library here): a module is loaded
 * from the text of a .ptx file (path relative to the working folder), a function is found by the
 * name of its .entry; calls return CUDA's error codes.
 */
package jcuda.driver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JCudaDriver {
	private static final int CUDA_SUCCESS = 0;
	private static final int CUDA_ERROR_INVALID_VALUE = 1;
	private static final int CUDA_ERROR_INVALID_PTX = 218;
	private static final int CUDA_ERROR_FILE_NOT_FOUND = 301;
	private static final int CUDA_ERROR_INVALID_HANDLE = 400;
	private static final int CUDA_ERROR_NOT_FOUND = 500;

	private static final Pattern ENTRY = Pattern.compile("\\.entry\\s+([\\w$%]+)");

	public static int cuModuleLoad(CUmodule module, String fname) {
		if (module == null || fname == null) return CUDA_ERROR_INVALID_VALUE;
		String ptx;
		try {
			ptx = Files.readString(Path.of(fname));
		} catch (IOException e) {
			return CUDA_ERROR_FILE_NOT_FOUND;
		}
		// Comments out, then every ".entry name" is a kernel of the module.
		ptx = ptx.replaceAll("(?s)//[^\n]*|/\\*.*?\\*/", "");
		if (!ptx.contains(".version")) return CUDA_ERROR_INVALID_PTX;
		HashSet<String> entries = new HashSet<String>();
		Matcher m = ENTRY.matcher(ptx);
		while (m.find()) entries.add(m.group(1));
		module.entries = entries;
		return CUDA_SUCCESS;
	}

	public static int cuModuleGetFunction(CUfunction hfunc, CUmodule hmod, String name) {
		if (hfunc == null || name == null) return CUDA_ERROR_INVALID_VALUE;
		if (hmod == null || hmod.entries == null) return CUDA_ERROR_INVALID_HANDLE;
		if (!hmod.entries.contains(name)) return CUDA_ERROR_NOT_FOUND;
		hfunc.name = name;
		hfunc.module = hmod;
		return CUDA_SUCCESS;
	}
}
