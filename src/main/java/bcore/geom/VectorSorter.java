/*
 * Sorts a Vector in place into ascending compareTo order. quickSort partitions only ranges of 17
 * or more elements and leaves smaller ranges unsorted. sort then makes one insertionSort pass over
 * the whole vector, which moves each element only within its own small unsorted range.
 */
package bcore.geom;

import bcore.image.ValueProvider;

import java.util.Vector;

/**
 * Sorting for {@link java.util.Vector} (quicksort + insertion finish).
 */
public class VectorSorter {
	private static final int INSERTION_SORT_THRESH = 16;

	private static void insertionSort(Vector v) {
		for (int i = 1; i < v.size(); i++) {
			ValueProvider toInsert = (ValueProvider) v.elementAt(i);
			int j = i;
			for (; j > 0; j--) {
				ValueProvider prev = (ValueProvider) v.elementAt(j - 1);
				if (prev.compareTo(toInsert) > 0) {
					v.setElementAt(prev, j);
				} else {
					break;
				}
			}
			v.setElementAt(toInsert, j);
		}
	}

	private static void swap(Vector v, int i, int j) {
		ValueProvider tmp = (ValueProvider) v.elementAt(i);
		v.setElementAt(v.elementAt(j), i);
		v.setElementAt(tmp, j);
	}

	private static void quickSort(Vector v, int lo, int hi) {
		// For example, lo=0 and hi=15 covers 16 elements and returns at once, leaving them to
		// insertionSort.
		if ((hi - lo) >= INSERTION_SORT_THRESH) {
			int mid = (lo + hi) / 2;
			int big, small;
			if (((ValueProvider) v.elementAt(lo)).compareTo(v.elementAt(hi)) < 0) {
				big = hi;
				small = lo;
			} else {
				big = lo;
				small = hi;
			}
			// move the median of three to the front as pivot
			swap(v, lo, (((ValueProvider) v.elementAt(small)).compareTo(v
					.elementAt(mid)) < 0) ? ((((ValueProvider) v
					.elementAt(mid)).compareTo(v.elementAt(big)) < 0) ? mid
					: big) : small);
			int left = lo + 1;
			int right = hi - 1;
			while (true) {
				// Both scans stop on elements equal to the pivot, so runs of equal keys are still
				// split between the two sides.
				while (((ValueProvider) v.elementAt(lo)).compareTo(v
						.elementAt(left)) < 0) {
					left++;
				}
				while (((ValueProvider) v.elementAt(lo)).compareTo(v
						.elementAt(right)) > 0) {
					right--;
				}
				if (left >= right) {
					break;
				}
				swap(v, left, right);
				left++;
				right--;
			}
			// The pivot moves from lo into its final slot at right, so neither recursive range
			// includes it.
			swap(v, lo, right);
			if ((right - lo) < (hi - left)) {
				quickSort(v, lo, right - 1);
				quickSort(v, left, hi);
			} else {
				quickSort(v, left, hi);
				quickSort(v, lo, right - 1);
			}
		}
	}

	/**
	 * Elements must implement ValueProvider, with compareTo ordering them like a comparator. An
	 * empty vector gives hi = -1 and the quicksort step does nothing.
	 */
	public static void sort(Vector v) {
		// quickSort has to run first, because the final insertion pass is only cheap on a vector
		// that is already nearly in order.
		quickSort(v, 0, v.size() - 1);
		insertionSort(v);
	}
}
