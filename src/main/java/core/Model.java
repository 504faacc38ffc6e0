package core;

import java.io.IOException;

/**
 * A model that can be saved to and loaded from its file.
 */
public interface Model {

	public void load() throws IOException;

	public void save() throws IOException;
}
