package bcore.image;

/**
 * A simple node for storing a pixel position, linked to a previous and a next
 * node.
 */
public class ContourNode {

	public ContourNode() {
	}

	public ContourNode prev = null;
	public ContourNode next = null;
	public Point point = new Point();

	public ContourNode copy() {
		ContourNode ret = new ContourNode();
		ret.prev = prev;
		ret.next = next;
		ret.point = new Point();
		ret.point.x = point.x;
		ret.point.y = point.y;
		return ret;
	}
}
