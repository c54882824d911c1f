/*
 * A word with its ending chosen by a number: the ending of the first range, in the map's order,
 * that holds the number, or none.
 */
package common.util.text;

import java.util.Map;

public class Decline {

	private final String word;
	private final Map<Range, String> endings;

	public Decline(String word, Map<Range, String> endings) {
		this.word = word;
		this.endings = endings;
	}

	public String decline(long n) {
		for (Map.Entry<Range, String> ending : endings.entrySet())
			if (ending.getKey().contains(n))
				return word + ending.getValue();
		return word;
	}
}
