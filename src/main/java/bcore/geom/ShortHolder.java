/*
 * Mutable box holding one short value; the no-argument constructor starts it at zero.
 */
package bcore.geom;

public class ShortHolder {
	public short value;

	public ShortHolder() {
		this.value = 0;
	}

	public ShortHolder(short value) {
		this.value = value;
	}

}
