/*
 * Reads back one mallet classifier from a Java-serialized file; the stream closes even when
 * reading fails.
 */
package thibault.SNCollect;

import cc.mallet.classify.Classifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Loads a mallet classifier saved by Java serialization (GlobVar.textClassifierLoc...).
 */
public class MalletLoader {

	public Classifier loadClassifier(String path) throws ClassNotFoundException, IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			// Throws ClassCastException if the file's first object is not a Classifier.
			return (Classifier) in.readObject();
		}
	}
}
