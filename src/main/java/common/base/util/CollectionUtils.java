/*
 * Helpers for collections.
 */
package common.base.util;

import com.google.common.collect.HashMultiset;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * The same elements as often in any order; two nulls are equal, null and a collection are not.
	 */
	public static boolean equal(Collection<?> a, Collection<?> b) {
		if (a == null || b == null)
			return a == b;
		return HashMultiset.create(a).equals(HashMultiset.create(b));
	}
}
