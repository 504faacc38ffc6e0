/*
 * Declares one abstract operation that takes a name and a part number and returns a string.
 */
package torveNia;

public abstract class TorveNia {
	public abstract String linkUsers(String Name, String partNumber);
}
