/*
 * The numbers from..to, both included; Decline picks an ending by the first range holding a number.
 */
package common.util.text;

public class Range {

	private final long from;
	private final long to;

	public Range(long from, long to) {
		this.from = from;
		this.to = to;
	}

	public boolean contains(long n) {
		return n >= from && n <= to;
	}
}
