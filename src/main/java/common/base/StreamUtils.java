/*
 * Streams over what only offers iteration.
 */
package common.base;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamUtils {

	private StreamUtils() {
	}

	public static <T> Stream<T> streamOf(Iterable<T> iterable) {
		// The false flag gives a sequential stream, so elements keep the iterable's order.
		return StreamSupport.stream(iterable.spliterator(), false);
	}
}
