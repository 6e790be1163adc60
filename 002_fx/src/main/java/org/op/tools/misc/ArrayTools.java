/*
 * Holds static array helpers: a membership test compared with Objects.equals, and the maximum of a
 * long array.
 */
package org.op.tools.misc;

import java.util.Objects;

/** Array helpers. */
public class ArrayTools{

	public static boolean contains(final Object[] arr, final Object v){
		if (arr!=null){
			for (final Object o : arr){
				if (Objects.equals(o, v)){
					return true;
				}
			}
		}
		return false;
	}

	/** the largest element, 0 for an empty array */
	public static long getMax(final long[] arr){
		// Starting at Long.MIN_VALUE gives all-negative arrays their real maximum, e.g. {-5, -2}
		// gives -2.
		long max = arr.length==0 ? 0 : Long.MIN_VALUE;
		for (final long v : arr){
			max = Math.max(max, v);
		}
		return max;
	}

}
