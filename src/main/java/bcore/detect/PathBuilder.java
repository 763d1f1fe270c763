package bcore.detect;

import bcore.api.BCImage;
import bcore.decode.RegionDecoder;
import bcore.geom.OrderedInt;
import bcore.image.IntMath;
import bcore.image.Point;

import java.util.Vector;

/**
 * Traces a chain of clusters through the graph and turns it into a sequence of code symbols.
 */
public class PathBuilder {

	/**
	 * Cluster group ids and the code symbols they stand for
	 */
	private static final int TYPE_A_CODE = 50;
	private static final int TYPE_B_CODE = 100;
	private static final int TYPE_C_CODE = 150;
	private static final int KIND_A = 0;
	private static final int KIND_B = 1;
	private static final int KIND_C = 2;

	int variant;

	/**
	 * The maximum allowed step
	 */
	int costLimit;

	/**
	 * The list of clusters
	 */
	Vector nodes = null;

	/**
	 * The graph with clusters as vertices
	 */
	Clusterer graph = null;

	RegionDecoder config = null;
	BCImage image = null;
	BitCodec encoder = new BitCodec();

	/**
	 * Indexes of the clusters along the traced path
	 */
	Vector path = new Vector();
	/**
	 * Pixel counts of the clusters in the path
	 */
	Vector pixelCounts = new Vector();

	Point activeRoute = new Point();

	Point backwardRoute = new Point();

	public PathBuilder(Vector nodes, Clusterer graph, RegionDecoder config,
			int variant, BCImage image) {
		this.nodes = nodes;
		this.graph = graph;
		this.config = config;
		this.variant = variant;
		this.image = image;
	}

	/**
	 * Codes ends up filled only when a path is found, its length lies between maxIterations and
	 * MAX_CODE_SIZE, and encoder.decode returns a non-negative result; otherwise codes is emptied.
	 * If searchPath fails, codes is left as it was.
	 */
	void emitCode(Vector points, Vector codes) {
		if (searchPath()) {
			collectSegments(points, codes);
			int l = codes.size();
			if (l >= config.maxIterations && l <= config.MAX_CODE_SIZE) {
				short symbols[] = new short[l];
				for (int i = 0; i < l; i++)
					symbols[i] = (short) ((Integer) codes.elementAt(i)).intValue();
				if (encoder.decode(symbols, l, null) < 0)
					codes.removeAllElements();
			} else
				codes.removeAllElements();
		}
	}

	/**
	 * Follows nearest links from iterator, appending forward or prepending backward, and records
	 * each cluster's pixelCount in pixelCounts. Each visited vertex is removed from the graph, so it
	 * cannot be revisited. Returns false only on overflow; it returns true when there is no
	 * neighbour or the neighbour lies beyond costLimit.
	 */
	boolean extendPath(int iterator, boolean isForward) {
		if (!isForward)
			activeRoute = backwardRoute;

		for (;;) {
			Cluster clustA = (Cluster) nodes.elementAt(iterator);
			pixelCounts.addElement(new Integer(clustA.pixelCount));

			if (isForward)
				path.addElement(new Integer(iterator));
			else
				path.insertElementAt(new Integer(iterator), 0);
			// Checked after the insert, so a path of exactly MAX_CODE_SIZE entries is still
			// accepted.
			if (path.size() > config.MAX_CODE_SIZE)
				return false;

			OrderedInt nearest = new OrderedInt(0);
			OrderedInt nearestDist = new OrderedInt(0);
			graph.nearestLink(iterator, nearest, nearestDist);
			int dist2 = graph.distanceBetween(iterator, nearest.key);
			if (nearest.key == -1) {
				graph.removeNode(iterator);
				return true;
			} else if (dist2 > costLimit) {
				graph.removeNode(iterator);
				return true;
			}

			// Remove this vertex from the graph
			graph.removeNode(iterator);

			// Proceed to search the nearest neighbor
			iterator = nearest.key;
		}
	}

	/**
	 * Only groups TYPE_A, TYPE_B and TYPE_C emit symbols; other group ids are skipped. Two
	 * adjacent equal symbols empty codes and stop, leaving centers partly filled.
	 */
	void collectSegments(Vector centers, Vector codes) {
		if (!isRatioOk()) {
			return;
		}

		// The path is reversed when it does not start with a TYPE_A cluster, so a path with TYPE_A
		// at either end is read from that end.
		if (((Cluster) nodes.elementAt(((Integer) path.elementAt(0)).intValue())).groupId != TYPE_A_CODE) {
			Vector path2 = new Vector();
			for (int i = path.size() - 1; i >= 0; i--)
				path2.addElement(path.elementAt(i));
			path = path2;
		}

		// Centers is optional; with null only the symbols are collected.
		if (centers != null)
			centers.removeAllElements();
		codes.removeAllElements();

		int l = path.size();
		int i, j;
		for (i = 0; i < l; i++) {

			j = ((Integer) path.elementAt(i)).intValue();
			Cluster clus = (Cluster) nodes.elementAt(j);

			if (clus.groupId == TYPE_A_CODE) {
				if (codes.size() != 0
						&& ((Integer) codes.lastElement()).intValue() == KIND_A) {
					codes.removeAllElements();
					return;
				} else {
					codes.addElement(new Integer(KIND_A));
					if (centers != null)
						centers.addElement(clus.center);
				}
			}

			if (clus.groupId == TYPE_B_CODE) {
				if (codes.size() != 0
						&& ((Integer) codes.lastElement()).intValue() == KIND_B) {
					codes.removeAllElements();
					return;
				} else {
					codes.addElement(new Integer(KIND_B));
					if (centers != null)
						centers.addElement(clus.center);
				}
			}

			if (clus.groupId == TYPE_C_CODE) {
				if (codes.size() != 0
						&& ((Integer) codes.lastElement()).intValue() == KIND_C) {
					codes.removeAllElements();
					return;
				} else {
					codes.addElement(new Integer(KIND_C));
					if (centers != null)
						centers.addElement(clus.center);
				}
			}
		}
	}

	/**
	 * Grows the path forward from the seed, then backward from the first candidate still in the
	 * graph, so the seed sits inside the path. pixelCounts and path must be empty beforehand.
	 */
	boolean searchPath() {
		costLimit = graph.neighborLimit();

		Vector candidates = new Vector();
		Vector dists = new Vector();
		int iterator = graph.chooseSeed(candidates, dists);
		Cluster clusterA = (Cluster) nodes.elementAt(iterator);
		int pixelCount1 = clusterA.pixelCount;

		if (!extendPath(iterator, true))
			return false;
		if (candidates.size() <= 0)
			return false;

		// Pick the first candidate that is still in the graph
		boolean noCandidate = true;
		int i;
		for (i = 0; i < candidates.size(); i++) {
			iterator = ((Integer) (candidates).elementAt(i)).intValue();
			if (!graph.isActive(iterator))
				continue;

			noCandidate = false;
			break;
		}

		if (noCandidate)
			return false;

		clusterA = (Cluster) nodes.elementAt(iterator);
		int pixelCount2 = clusterA.pixelCount;
		IntMath.intDistance(pixelCount1, pixelCount2);
		// Dists is indexed in step with candidates, so i is the chosen candidate's position.
		if (((Integer) dists.elementAt(i)).intValue() > costLimit)
			return false;

		return extendPath(iterator, false);
	}

	/**
	 * Rejects the path when the largest pixel count divided by the smallest exceeds minRegionSize.
	 * Integer division applies, so 9 over 4 gives 2. With empty pixelCounts the quotient is -1 over
	 * MAX_VALUE, which is 0.
	 */
	boolean isRatioOk() {
		int l = pixelCounts.size();
		int i, j, smallest = Integer.MAX_VALUE, largest = -1;
		for (i = 0; i < l; i++) {
			j = ((Integer) pixelCounts.elementAt(i)).intValue();
			if (smallest > j)
				smallest = j;
			if (largest < j)
				largest = j;
		}

		if (largest / smallest > config.minRegionSize)
			return false;

		return true;
	}
}
