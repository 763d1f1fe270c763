package bcore.geom;

class IntQuad {
	public int index, yOffset, jump, height;

	private final FloodFill enclosingInstance;
	private IntQuad(FloodFill enclosingInstance) {
		this.enclosingInstance = enclosingInstance;

	}
	
	/**
	 * The ConstructorTag argument is never read; it only selects this overload.
	 */
	IntQuad(FloodFill enclosingInstance, ConstructorTag arg1) {
		this(enclosingInstance);
	}

}
