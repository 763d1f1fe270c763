package bcore.image;

import bcore.api.BCImage;

import java.util.Vector;

/**
 * A simple contour tracer. Every row of the binary input image is split into
 * runs of non-zero pixels, and the end nodes of the runs are linked into
 * closed contours.
 */
public class ContourTracer extends ImageOps {
	public ContourTracer() {
	}

	private static final int	NO_RUN	= 0;
	private static final int	IN_RUN	= 1;
	private static final int	BACKWARD	= -1;

	/**
	 * Traces contours in the input image and adds one region per contour.
	 */
	public static int traceContours(BCImage image, Vector regions) {
		// make room for a single additional node
		ContourNode dummy = new ContourNode();
		Dimensions size = getSize(image);

		// all run nodes in the order they were created
		Vector todo = new Vector();
		// start nodes of contours opened by a run without neighbours
		Vector done = new Vector();
		// start nodes of contours found while moving backward
		Vector backwardStarts = new Vector();
		// convenience pointer to the original image
		final short[] data = image.imageData;
		int x = 0;

		int y = 0;
		int offset = 0;
		dummy.next = null;
		dummy.prev = null;
		dummy.point.y = y;

		todo.addElement(dummy);
		ContourNode curNode = dummy.copy();
		int todoIdx = 0;
		ContourNode leftmostNode = ((ContourNode) todo.elementAt(todoIdx++));
		// the last node linked so far
		ContourNode curInterval = leftmostNode;
		for (x = 0; x < size.width;) {
			while (x < size.width && (data[offset + x] == 0)) {
				++x;
			}
			// getting out of a run of outside pixels
			if (x == size.width) {
				break;
			}
			// start of an internal run
			curNode.point.x = x;
			todo.addElement(curNode);
			ContourNode upNode = curNode.copy();
			todoIdx++;
			curInterval.next = ((ContourNode) todo.elementAt(todoIdx - 1));
			ContourNode downNode = curInterval.next;
			while (x < size.width && (data[offset + x] != 0)) {
				++x;
			}
			upNode.point.x = x - 1; // end of the current run
			todo.addElement(upNode);
			curNode = upNode.copy();
			todoIdx++;
			downNode.next = ((ContourNode) todo.elementAt(todoIdx - 1));
			downNode.prev = downNode.next;

			// every run of the first row starts a contour
			done.addElement(downNode);
			curInterval = downNode.next;
		}
		// two nodes per run, not counting the dummy node
		int prevTodoLength = todoIdx - 1;

		// first node of the previous row
		ContourNode looker = leftmostNode.next;
		// last node of the previous row
		ContourNode prevRowEnd = curInterval;
		prevRowEnd.next = null;
		ContourNode otherType = null;

		for (y = 1; y < size.height; y++) {
			offset += image.widthStep;
			curNode.point.y = y;
			int rowIdx = todoIdx;
			for (x = 0; x < size.width;) {
				while (x < size.width && (data[offset + x] == 0)) {
					++x;
				}
				// getting out of a run of outside pixels
				if (x == size.width) {
					break;
				}
				// start of an internal run
				curNode.point.x = x;
				todo.addElement(curNode);
				ContourNode upNode = curNode.copy();
				rowIdx++;
				curInterval.next = (ContourNode) todo.elementAt(rowIdx - 1);
				ContourNode downNode = curInterval.next;
				while (x < size.width && (data[offset + x] != 0)) {
					++x;
				}
				upNode.point.x = x - 1; // end of the current run
				todo.addElement(upNode);
				curNode = upNode.copy();
				rowIdx++;
				downNode.next = (ContourNode) todo.elementAt(rowIdx - 1);
				curInterval = downNode.next;
			}
			// two nodes per run of the current row
			int todoLength = rowIdx - todoIdx;
			// first node of the current row
			ContourNode rowStart = prevRowEnd.next;
			curInterval.next = null;
			// going over the runs of both rows
			int count1 = 0; // runs of the current row
			int count2 = 0; // runs of the previous row
			int state = NO_RUN;
			ContourNode lookNode = rowStart;
			while (count2 < prevTodoLength / 2 && count1 < todoLength / 2) {
				switch (state) {
				case NO_RUN:
					// determine which type of neighbor the next one is: right or
					// left
					if (looker.next.point.x < lookNode.next.point.x) {
						// left-like neighbor
						// check if there is overlap or not
						if (looker.next.point.x < lookNode.point.x - 1) {
							// no overlap, just keep looking
							looker.next.prev = looker;
						} else {
							// some overlap, we can connect
							lookNode.prev = looker;
							otherType = looker.next;
							state = IN_RUN;
						}
						++count2;
						looker = looker.next.next;
					} else {
						// right-like neighbor
						// check for overlap
						if (looker.point.x <= lookNode.next.point.x + 1) {
							lookNode.prev = looker;
							otherType = lookNode.next;
							state = BACKWARD;
						} else {
							// no overlap, the run starts a new contour
							lookNode.prev = lookNode.next;
							done.addElement(lookNode);
						}
						++count1;
						lookNode = lookNode.next.next;
					}
					break;

				case IN_RUN:
					// check for backward or forward movement
					if (looker.point.x > lookNode.next.point.x + 1) {
						otherType.prev = lookNode.next;
						state = NO_RUN;
						++count1;
						lookNode = lookNode.next.next;
					} else {
						// forward movement. just continue
						otherType.prev = looker;
						if (looker.next.point.x < lookNode.next.point.x) {
							// getting out
							otherType = looker.next;
							looker = looker.next.next;
							++count2;
						} else {
							// in again
							otherType = lookNode.next;
							++count1;
							lookNode = lookNode.next.next;
							state = BACKWARD;
						}
					}
					break;

				case BACKWARD:
					if (lookNode.point.x > looker.next.point.x + 1) {
						// no more overlap with the previous row
						looker.next.prev = otherType;
						state = NO_RUN;
						++count2;
						looker = looker.next.next;
					} else {
						backwardStarts.addElement(lookNode);
						lookNode.prev = otherType;
						if (lookNode.next.point.x < looker.next.point.x) {
							otherType = lookNode.next;
							lookNode = lookNode.next.next;
							++count1;
						} else {
							otherType = looker.next;
							looker = looker.next.next;
							++count2;
							state = IN_RUN;
						}
					}
					break;
				}
			}
			// clean up
			for (; count1 < todoLength / 2; count1++) {
				if (state != NO_RUN) {
					otherType.prev = lookNode.next;
					state = NO_RUN;
					lookNode = lookNode.next.next;
				} else {
					// remaining runs of the current row start new contours
					lookNode.prev = lookNode.next;
					done.addElement(lookNode);
					lookNode = lookNode.next.next;
				}
			}
			for (; count2 < prevTodoLength / 2; count2++) {
				if (state != NO_RUN) {
					looker.next.prev = otherType;
					state = NO_RUN;
					looker = looker.next.next;
				} else {
					looker.next.prev = looker;
					looker = looker.next.next;
				}
			}
			// the current row becomes the previous one
			prevTodoLength = todoLength;
			looker = rowStart;
			todoIdx = rowIdx;
			prevRowEnd = curInterval;
		}
		// close the runs of the last row
		for (int i = 0; i < prevTodoLength / 2; ++i) {
			looker.next.prev = looker;
			looker = looker.next.next;
		}
		// collect one region per contour
		int nodeIdx = 0;
		for (int i = 0; i < 2; i++) {
			Vector curList = (i == 0 ? done : backwardStarts);
			for (int j = 0; j < curList.size(); j++) {
				curNode = (ContourNode) curList.elementAt(j);
				// only if it's not accounted for yet
				if (curNode.prev != null) {
					// building a region
					Region curRegion = new Region();
					ContourNode curNode1 = curNode;
					do {
						curRegion.members.addElement(curNode1.point);
						ContourNode curNode2 = curNode1.prev;
						curNode1.prev = null;
						curNode1 = curNode2;
					} while (curNode1 != curNode);
					regions.addElement(curRegion);
				}
				++nodeIdx;
			}
		}
		return regions.size();
	}
}
