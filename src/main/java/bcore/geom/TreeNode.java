/*
 * Binary tree node with rightX, leftX, y and dy fields; both children start null; it is bound to a
 * FloodFill and built only through ConstructorTag.
 */
package bcore.geom;

class TreeNode {
	TreeNode left, right;
	int rightX, y, dy, leftX;
	
	private final FloodFill enclosingInstance;
	private TreeNode(FloodFill enclosingInstance) {
		this.enclosingInstance = enclosingInstance;
		left = right = null;
	}
	
	TreeNode(FloodFill enclosingInstance, ConstructorTag arg1) {
		this(enclosingInstance);
	}
}
