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
		Vector nodes = new Vector();
		// start nodes of contours opened by a run without neighbours
		Vector starts = new Vector();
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

		nodes.addElement(dummy);
		ContourNode curNode = dummy.copy();
		int nodeCount = 0;
		ContourNode leftmostNode = ((ContourNode) nodes.elementAt(nodeCount++));
		// the last node linked so far
		ContourNode lastNode = leftmostNode;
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
			nodes.addElement(curNode);
			ContourNode endNode = curNode.copy();
			nodeCount++;
			lastNode.next = ((ContourNode) nodes.elementAt(nodeCount - 1));
			ContourNode startNode = lastNode.next;
			while (x < size.width && (data[offset + x] != 0)) {
				++x;
			}
			endNode.point.x = x - 1; // end of the current run
			nodes.addElement(endNode);
			curNode = endNode.copy();
			nodeCount++;
			startNode.next = ((ContourNode) nodes.elementAt(nodeCount - 1));
			startNode.prev = startNode.next;

			// every run of the first row starts a contour
			starts.addElement(startNode);
			lastNode = startNode.next;
		}
		// two nodes per run, not counting the dummy node
		int prevRowNodes = nodeCount - 1;

		// first node of the previous row
		ContourNode prevRun = leftmostNode.next;
		// last node of the previous row
		ContourNode prevRowEnd = lastNode;
		prevRowEnd.next = null;
		ContourNode openEnd = null;

		for (y = 1; y < size.height; y++) {
			offset += image.widthStep;
			curNode.point.y = y;
			int rowIdx = nodeCount;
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
				nodes.addElement(curNode);
				ContourNode endNode = curNode.copy();
				rowIdx++;
				lastNode.next = (ContourNode) nodes.elementAt(rowIdx - 1);
				ContourNode startNode = lastNode.next;
				while (x < size.width && (data[offset + x] != 0)) {
					++x;
				}
				endNode.point.x = x - 1; // end of the current run
				nodes.addElement(endNode);
				curNode = endNode.copy();
				rowIdx++;
				startNode.next = (ContourNode) nodes.elementAt(rowIdx - 1);
				lastNode = startNode.next;
			}
			// two nodes per run of the current row
			int rowNodes = rowIdx - nodeCount;
			// first node of the current row
			ContourNode rowStart = prevRowEnd.next;
			lastNode.next = null;
			// going over the runs of both rows
			int count1 = 0; // runs of the current row
			int count2 = 0; // runs of the previous row
			int state = NO_RUN;
			ContourNode curRun = rowStart;
			while (count2 < prevRowNodes / 2 && count1 < rowNodes / 2) {
				switch (state) {
				case NO_RUN:
					// determine which type of neighbor the next one is: right or
					// left
					if (prevRun.next.point.x < curRun.next.point.x) {
						// left-like neighbor
						// check if there is overlap or not
						if (prevRun.next.point.x < curRun.point.x - 1) {
							// no overlap, just keep looking
							prevRun.next.prev = prevRun;
						} else {
							// some overlap, we can connect
							curRun.prev = prevRun;
							openEnd = prevRun.next;
							state = IN_RUN;
						}
						++count2;
						prevRun = prevRun.next.next;
					} else {
						// right-like neighbor
						// check for overlap
						if (prevRun.point.x <= curRun.next.point.x + 1) {
							curRun.prev = prevRun;
							openEnd = curRun.next;
							state = BACKWARD;
						} else {
							// no overlap, the run starts a new contour
							curRun.prev = curRun.next;
							starts.addElement(curRun);
						}
						++count1;
						curRun = curRun.next.next;
					}
					break;

				case IN_RUN:
					// check for backward or forward movement
					if (prevRun.point.x > curRun.next.point.x + 1) {
						openEnd.prev = curRun.next;
						state = NO_RUN;
						++count1;
						curRun = curRun.next.next;
					} else {
						// forward movement. just continue
						openEnd.prev = prevRun;
						if (prevRun.next.point.x < curRun.next.point.x) {
							// getting out
							openEnd = prevRun.next;
							prevRun = prevRun.next.next;
							++count2;
						} else {
							// in again
							openEnd = curRun.next;
							++count1;
							curRun = curRun.next.next;
							state = BACKWARD;
						}
					}
					break;

				case BACKWARD:
					if (curRun.point.x > prevRun.next.point.x + 1) {
						// no more overlap with the previous row
						prevRun.next.prev = openEnd;
						state = NO_RUN;
						++count2;
						prevRun = prevRun.next.next;
					} else {
						backwardStarts.addElement(curRun);
						curRun.prev = openEnd;
						if (curRun.next.point.x < prevRun.next.point.x) {
							openEnd = curRun.next;
							curRun = curRun.next.next;
							++count1;
						} else {
							openEnd = prevRun.next;
							prevRun = prevRun.next.next;
							++count2;
							state = IN_RUN;
						}
					}
					break;
				}
			}
			// clean up
			for (; count1 < rowNodes / 2; count1++) {
				if (state != NO_RUN) {
					openEnd.prev = curRun.next;
					state = NO_RUN;
					curRun = curRun.next.next;
				} else {
					// remaining runs of the current row start new contours
					curRun.prev = curRun.next;
					starts.addElement(curRun);
					curRun = curRun.next.next;
				}
			}
			for (; count2 < prevRowNodes / 2; count2++) {
				if (state != NO_RUN) {
					prevRun.next.prev = openEnd;
					state = NO_RUN;
					prevRun = prevRun.next.next;
				} else {
					prevRun.next.prev = prevRun;
					prevRun = prevRun.next.next;
				}
			}
			// the current row becomes the previous one
			prevRowNodes = rowNodes;
			prevRun = rowStart;
			nodeCount = rowIdx;
			prevRowEnd = lastNode;
		}
		// close the runs of the last row
		for (int i = 0; i < prevRowNodes / 2; ++i) {
			prevRun.next.prev = prevRun;
			prevRun = prevRun.next.next;
		}
		// collect one region per contour
		int nodeIdx = 0;
		for (int i = 0; i < 2; i++) {
			Vector curList = (i == 0 ? starts : backwardStarts);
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
