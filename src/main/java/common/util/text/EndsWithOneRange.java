/*
 * The numbers that end in 1 but not in 11: 1, 21, 101, but not 11 or 111.
 */
package common.util.text;

public class EndsWithOneRange extends Range {

	public EndsWithOneRange() {
		super(1, Long.MAX_VALUE);
	}

	@Override
	public boolean contains(long n) {
		return n % 10 == 1 && n % 100 != 11;
	}
}
