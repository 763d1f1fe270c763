/*
 * Mutable long min/max x and y bounds, bound to a FloodFill and built only through ConstructorTag.
 */
package bcore.geom;

class LongQuad {
	public long minX, minY, maxX, maxY;

	private final FloodFill enclosingInstance;
	private LongQuad(FloodFill enclosingInstance) {
		this.enclosingInstance = enclosingInstance;

	}
	
	LongQuad(FloodFill enclosingInstance, ConstructorTag arg1) {
		this(enclosingInstance);
	}

}
