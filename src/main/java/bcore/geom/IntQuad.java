/*
 * Mutable record of rightX, leftX, y and dy, bound to a FloodFill and built only through
 * ConstructorTag.
 */
package bcore.geom;

class IntQuad {
	public int rightX, y, dy, leftX;

	private final FloodFill enclosingInstance;
	private IntQuad(FloodFill enclosingInstance) {
		this.enclosingInstance = enclosingInstance;

	}
	
	IntQuad(FloodFill enclosingInstance, ConstructorTag arg1) {
		this(enclosingInstance);
	}

}
