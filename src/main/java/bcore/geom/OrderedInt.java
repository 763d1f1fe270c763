/*
 * Wraps an int key as a ValueProvider; compareTo orders by key and throws ClassCastException for
 * any argument that is not an OrderedInt.
 */
package bcore.geom;

import bcore.image.ValueProvider;

public class OrderedInt implements ValueProvider {

	public int key;

	public OrderedInt(int key) {
		this.key = key;
	}

	@Override
	public int compareTo(Object other) {
		OrderedInt o = (OrderedInt) other;

		return (this.key < o.key) ? -1 : (this.key > o.key) ? 1 : 0;
	}
}
