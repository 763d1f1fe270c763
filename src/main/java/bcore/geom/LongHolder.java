/*
 * Mutable box holding one long value; the no-argument constructor starts it at zero.
 */
package bcore.geom;

public class LongHolder {
	public long value;

	public LongHolder() {
		value = 0;
	}

	public LongHolder(long value) {
		this.value = value;
	}

}
