package simon.tools;

import core.User;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their Long value, ascending; the User key is ignored.
 */
class entryComp implements Comparator<Map.Entry<User, Long>> {

	@Override
	public int compare(Map.Entry<User, Long> o1, Map.Entry<User, Long> o2) {
		return Long.compare(o1.getValue(), o2.getValue());
	}


}
