package utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copy of a serializable object (through serialization).
 */
public class DeepCopy {

	@SuppressWarnings("unchecked")
	public static <T> T deepClone(T o) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(b)) {
				out.writeObject(o);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b.toByteArray()))) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Cannot copy " + o, e);
		}
	}
}
