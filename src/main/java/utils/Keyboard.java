package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads lines typed on the standard input. */
public class Keyboard {
	private static InputStream source;
	private static BufferedReader reader;

	/**
	 * Prints the prompt and waits for a line. At the end of the input (no terminal, input from
	 * /dev/null or a pipe) it returns "" at once, so the run goes on.
	 */
	public static String saisirLigne(String prompt) {
		System.out.println(prompt);
		if (source != System.in) {
			source = System.in;
			reader = new BufferedReader(new InputStreamReader(source));
		}
		try {
			String s = reader.readLine();
			return s == null ? "" : s;
		} catch (IOException e) {
			return "";
		}
	}
}
