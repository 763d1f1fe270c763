/*
 * Fills the region of pixels equal to the seed pixel's value with a new color, indexing one value
 * per pixel. Each filled pixel's coordinates are added into a Cluster to give its pixel count and
 * mean position, and bounds is widened over the processed spans. floodFill drives the work: it
 * seeds two segments, then repeatedly pops one, scans its target row under the parent span, fills
 * each matching run and pushes new segments onward, plus backward ones for overhangs. Segments are
 * TreeNode lists whose nodes are recycled through a free list, and reset drops every list once no
 * segment is pending.
 */
package bcore.geom;

import bcore.api.BCImage;
import bcore.detect.Cluster;

/**
 * Scanline flood fill of the 4-connected region holding the seed's value. In TreeNode, y is the
 * source row and dy the step to the row to fill.
 */
public class FloodFill 
{
	/**
	 * Nonzero selects sorted insertion in pushSegment, the containsRun skip and splitSegment;
	 * floodFill sets it to 0 at the start of each call.
	 */
	private int ordered;
	/**
	 * Set to 1 when no node could be obtained; while set, every popped segment is discarded
	 * without filling.
	 */
	private int overflow;
	/**
	 * Source row of the last popped segment, so popRun can prefer another segment from that row;
	 * -1 at the start matches no row.
	 */
	private int lastY;
	/**
	 * Nodes handed back by popRun and releaseNode, chained through left and reused by pushSegment
	 * and pushRun before any new allocation.
	 */
	private TreeNode freeList;
	/**
	 * Runs recorded by pushRun, chained through left and searched by containsRun.
	 */
	private TreeNode runList;
	/**
	 * Segments still to process, chained through left; in ordered mode right points back to the
	 * previous node, making the list doubly linked.
	 */
	private TreeNode pendingList;
	
	LongQuad bounds;
	Cluster cluster;
	/**
	 * Where the walk in nextPendingRun resumes; null makes the next call start again at the head
	 * of pendingList.
	 */
	TreeNode cursor;

	public FloodFill()
	{
		freeList = null;
		runList = null;
		pendingList = null;
		bounds = new LongQuad(this, null);
		cluster = null;
		cursor = null;
	}
			
	/**
	 * Replaces the free list with one new node, so nodes from an earlier call are not reused;
	 * returns 0.
	 */
	int initPool()
	{
		freeList = new TreeNode(this, null);
		return 0;
	}

	/**
	 * Walks runList for a run on row y covering left..right completely; 1 if found, 0 otherwise.
	 */
	int containsRun(int left, int right, int y)
	{
		TreeNode run = runList;
	
		while( run != null && (run.y != y 
			|| run.leftX > left || right > run.rightX) ) 
		{
			run = run.left;
		}

		return run != null ? 1 : 0;
	}

	/**
	 * Returns the first column at or left of x, down to bound, whose value differs from id, or
	 * bound - 1 when the whole stretch matches. Example: x = 5, bound 0, columns 3..5 match and
	 * column 2 differs gives 2, so the caller's +1 yields run start 3.
	 */
	int scanLeft(BCImage image, int x, int y, int bound, short id)
	{
		int x_scan = -1;

		// A bound below 0 or right of x reads nothing and returns bound - 1.
		if( bound <= x && bound >= 0 ) 
		{
			int ptr = image.widthStep * y + x;
		
			for( int i = 0; i < x - bound + 1; i++, ptr-- ) 
			{
				if( image.imageData[ptr] != id ) 
				{
					x_scan = x - i;
					break;
				}
			}

			if( x_scan == -1 ) 
			{
				x_scan = bound - 1;
			}
		}
		else
		{  
			x_scan = bound - 1;
		}
			
		return x_scan;
	}

	/**
	 * Also adds the coordinates to the running sums that floodFill later divides by pixelCount.
	 */
	int fillPixel(BCImage image, int x, int y, short id )
	{
		image.imageData[image.widthStep * y + x] = id;
		cluster.center.x += x;
		cluster.center.y += y;
		cluster.pixelCount++;
		return 1;
	}

	public int floodFill(BCImage src, int x, int y, short color, Cluster cluster )
	{
		int max_x, max_y;
		int result;
		int parentRight;
		int parentLeft;

		this.cluster = cluster;

		// The sums start from zero because fillPixel and fillSpan only ever add to them.
		this.cluster.center.y = 0;
		this.cluster.center.x = 0;
		this.cluster.pixelCount = 0;
		
		overflow = 0;
		ordered = 0;
		lastY = -1;

		if( initPool() != 0 )
		{
			result = -2;
		}
		else
		{
			max_x = src.width - 1;
			max_y = src.height - 1;

			if( x>=0 && max_x >= x && 0 <= y && max_y >= y )
			{
				/* seed color */
				short id = src.imageData[src.widthStep * y + x];
				this.cluster.groupId = id;

				bounds.minX = bounds.maxX = x;
				bounds.minY = bounds.maxY = y;

				// Both scans return the first non-matching column, so the +1 and -1 turn them into
				// the full matching run through the seed.
				parentLeft = scanLeft( src, x, y, 0, id ) + 1;
				parentRight = scanRight( src, x, y, max_x, id ) - 1;

				// Both segments target rows next to the seed row's run: this one reaches row y +
				// 1, and the next reaches row y itself from y + 1. Being pushed last, the second
				// is popped first, so the seed row is filled first.
				pushSegment( parentLeft, parentRight, y, 1 );
				pushSegment( parentLeft, parentRight, y + 1, -1 );

				for( ; pendingList != null; )
				{
					IntQuad quad = new IntQuad(this, null);

					popRun( quad );
					parentLeft = quad.leftX;
					parentRight = quad.rightX;
					y = quad.y;

					// The popped y is the parent row; adding dy gives the row to scan and fill.
					y += quad.dy;

					if( y >= 0 && max_y >= y )
					{
						if( overflow != 0 || (this.ordered != 0 && containsRun( parentLeft, parentRight, y ) != 0) )
						{
							continue;
						}

						// The bounds are widened by the parent span and target row.
						if( parentLeft < bounds.minX ) 
						{
							bounds.minX = parentLeft;
						}
						if( parentRight > bounds.maxX ) 
						{
							bounds.maxX = parentRight;
						}

						if( y < bounds.minY ) 
						{
							bounds.minY = y;
						}
						else if( y > bounds.maxY ) 
						{
							bounds.maxY = y;
						}

						// Gives parentLeft + 1 when the pixel at parentLeft does not match, and
						// otherwise the start of the run through it.
						int u = scanLeft( src, parentLeft, y, 0, id ) + 1;

						int l;
						int r;

						// u <= parentLeft means the pixel at parentLeft still matches, so the run
						// through it is filled first.
						if( u <= parentLeft )
						{
							r = scanRight( src, parentLeft + 1, y, max_x, id ) - 1;
							
							if( u == r )
							{
								fillPixel( src, r, y, color );
							}
							else
							{
								fillSpan( src, u, r, y, color );
							}

							// A run reaching at most one column past the parent on each side is
							// only pushed onward. A wider overhang is also pushed back toward the
							// parent row. Example: parent 10..20 and run 5..20 push 5..8 backward
							// and 5..20 onward.
							if( parentLeft - 1 <= u && r <= parentRight + 1 )
							{
								pushSegment( u, r, y, quad.dy );
							}
							else
							{
								if( u == parentLeft )
								{
									pushSegment( parentRight + 2, r, y, -quad.dy );
								}
								else if( r == parentRight )
								{
									pushSegment( u, parentLeft - 2, y, -quad.dy );
								}
								else
								{
									pushSegment( u, r, y, -quad.dy );
								}

								pushSegment( u, r, y, quad.dy );
							}

							// l becomes the column just after the run, which does not match, so
							// the scan below starts one further right.
							r++;
							l = r;
						}
						else
						{
							// The pixel at parentLeft does not match, so searching starts from it.
							l = parentLeft;
						}

						/* seek right for segment to fill */
						while( l < parentRight )
						{
							// Matches beyond parentRight touch no parent pixel and are left for
							// other spans.
							r = scanRightFor( src, l + 1, y, parentRight, id );

							if( r > parentRight ) 
							{
								break;
							}

							/* scan the rest */
							u = scanRight( src, r + 1, y, max_x, id ) - 1;

							if( r == u )
							{
								fillPixel( src, r, y, color );
							}
							else
							{
								fillSpan( src, r, u, y, color );
							}

							// Same rule as above: only a run passing the parent's right end by two
							// or more columns also needs backward work.
							if( u <= parentRight + 1 )
							{
								pushSegment( r, u, y, quad.dy );
							}
							else
							{
								/* split */
								if( ordered != 0 )
								{
									splitSegment( parentLeft, parentRight,
										r, u, y, quad.dy );
								}
								else
								{
									pushSegment( r, u, y, -quad.dy );
								}

								pushSegment( r, u, y, quad.dy );
							}

							l = u + 1;
						}
					}
				} /* while( pendingList != null ) */

				// Dropping every list leaves the nodes to the garbage collector; the next call
				// builds a fresh pool.
				reset();
				// Turns the coordinate sums into the mean position of the filled pixels.
				this.cluster.center.x /= this.cluster.pixelCount;
				this.cluster.center.y /= this.cluster.pixelCount;
				result = 0;
			} /* if( x in bounds && y in bounds ) */
			else
			{
				// A seed outside the image returns -1 without touching the image or bounds.
				result = -1;
			}
		}

		return result;
	} /* floodFill */

	/**
	 * Returns the next pending node targeting row y whose leftX lies in left+1..right, resuming
	 * where the previous call stopped. When the walk ends, cursor is cleared so the next call
	 * restarts at the head.
	 */
	TreeNode nextPendingRun( int left, int right, int y )
	{
		if( cursor == null )
		{
			cursor = pendingList;
		}

		TreeNode node = cursor;

		while( node != null ) 
		{
			if( node.y + node.dy == y && left < node.leftX && node.leftX <= right ) 
			{
				cursor = node.left;
				break;
			}

			node = node.left;
		}

		if( node == null ) 
		{
			cursor = null;
		}
		
		return node;
	}

	void reset()
	{
		freeList = null;
		pendingList = null;
		runList = null;
	}

	/**
	 * Prefers the first node after the head whose source row equals lastY, unlinking it from the
	 * middle; otherwise pops the head. Either node goes to the free list, and its row becomes the
	 * new lastY.
	 */
	void popRun( IntQuad run )
	{
		if( pendingList != null )
		{
			TreeNode node;
			TreeNode above = pendingList;

			for( node = pendingList.left; node != null; above = node,node = node.left )
			{
				if( node.y == lastY )
				{
					break;
				}
			}

			/* extract and return node */
			if( node != null )
			{
				above.left = node.left;

				if( above.left != null )
				{
					above.left.right = above;
				}

				run.leftX = node.leftX;
				run.rightX = node.rightX;
				run.y = node.y;
				run.dy = node.dy;
			}
			else
			{
				/* return recently inserted */
				run.leftX = pendingList.leftX;
				run.rightX = pendingList.rightX;
				run.y = pendingList.y;
				run.dy = pendingList.dy;
				node = pendingList;
				pendingList = pendingList.left;

				if( pendingList != null ) 
				{
					pendingList.right = null;
				}
			}

			/* move to the freelist */
			node.left = freeList;
			freeList = node;

			lastY = run.y;
		}
	}

	void fillSpan( BCImage image, int left, int right, int y, short color )
	{
		int ptr = image.widthStep * y + left;

		// Adds left + (left+1) + ... + right as n*left + n(n-1)/2 with n = right - left + 1.
		// Example: 3..5 gives 3*3 + 3 = 12.
		cluster.center.x += (right - left + 1) * left + (right - left) * (right - left + 1) / 2;
		cluster.center.y += (right - left + 1) * y;	 
		cluster.pixelCount += (right - left + 1);

		for( int i = 0; i < right - left+1; i++, ptr++ )
		{
			image.imageData[ptr] = color;
		}
	}

	/**
	 * Pushes a segment onto the pending list, kept sorted by its left edge when ordered.
	 */
	void pushSegment( int left, int right, int y, int dy )
	{
		// Reuses a free node when there is one, otherwise allocates.
		TreeNode node = freeList;

		if( freeList != null ) 
		{
			freeList = freeList.left;
		}
		else
		{
			node = new TreeNode(this, null);
		}

		if( node != null )
		{
			node.leftX = left;
			node.rightX = right;
			node.y = y;
			node.dy = dy;

			// Inserts before the first node whose leftX is not smaller, keeping pendingList in
			// ascending leftX, with equal keys going ahead of older ones.
			if( this.ordered != 0 )
			{		
				TreeNode cur = pendingList;
				TreeNode prev = null;

				/* find_insert_pos */
				while( cur != null && left > cur.leftX )
				{
					prev = cur;
					cur = cur.left;
				}

				if( prev != null )
				{
					node.left = prev.left;
					node.right = prev;
					prev.left = node;

					if( node.left != null )
					{
						node.left.right = node;
					}
				}
				else
				{
					/* push to list top */
					node.left = pendingList;
					node.right = null;

					if( node.left != null )
					{
						node.left.right = node;
					}

					pendingList = node;
				}
			}
			else
			{
				// Unordered mode treats the list as a stack, so the newest segment is popped
				// first; right links are not set here.
				node.left = pendingList;
				pendingList = node;
			}
		}
		else
		{
			overflow = 1;
		}
	}

	/**
	 * Records a run that has already been processed.
	 */
	void pushRun( int left, int right, int y )
	{
		TreeNode node = freeList;

		if( freeList != null ) 
		{
			freeList = freeList.left;
		}
		else
		{
			node = new TreeNode(this, null);
		}

		if( node != null )
		{
			node.leftX = left;
			node.rightX = right;
			node.y = y;
			node.left = runList;
			runList = node;
		}
		else
		{
			overflow = 1;
		}
	}

	/**
	 * Pushes the parts of a segment that reach beyond the parent span, merging with pending runs.
	 */
	void splitSegment( int parentLeft, int parentRight, int left, int right, int y, int dy )
	{
		// With no overlapping pending segment, only the overhangs left of parentLeft - 1 and right
		// of parentRight + 1 are pushed backward.
		TreeNode segment = nextPendingRun( left, right, y );

		if( segment == null ) 
		{
			if( left < parentLeft - 1 )
			{
				pushSegment( left, parentLeft - 2, y, -dy );
			}
			
			if( right > parentRight + 1 ) 
			{
				pushSegment( parentRight + 2, right, y, -dy );
			}
		}
		else
		{
			if( left < parentLeft - 1 ) 
			{
				pushSegment( left, parentLeft - 2, y, -dy );
			}

			int end = right + 1;
			int pos = parentRight;

			// Each overlapping pending segment ends a gap from the last covered column; the gap is
			// pushed backward. The segment is then cut to start past end when it extends beyond
			// it, or removed when it is covered.
			do
			{
				pos++;

				if( pos < segment.leftX - 2 ) 
				{
					pos++;
					pushSegment( pos, segment.leftX - 2, y, -dy );
				}

				pos = segment.rightX;

				if( pos > end )
				{
					end++;
					segment.leftX = end;
				}
				else
				{
					/* delete covered node */
					releaseNode( segment );
				}

				/* find next */
				segment = nextPendingRun( left, right, y );
			} while( segment != null );

			if( pos + 1 < right ) 
			{
				pushSegment( pos + 1, right, y, -dy );
			}
		}

		// Records the whole run so containsRun can later skip a segment it covers.
		pushRun( left, right, y );
	}

	void releaseNode( TreeNode node )
	{
		if( pendingList != null )
		{
			// A node without a right link is treated as the list head.
			if( node.right != null )
			{
				TreeNode above = node.right;

				above.left = node.left;

				if( above.left != null )
				{
					above.left.right = above;
				}
			}
			else
			{
				pendingList = pendingList.left;

				if( pendingList != null )
				{
					pendingList.right = null;
				}
			}

			node.left = freeList;
			freeList = node;
		}
	}

	/**
	 * Returns the first column from x to bound whose value differs from id, or bound + 1 when all
	 * match or when bound lies left of x or outside the image width.
	 */
	int scanRight( BCImage image, int x, int y, int bound, short id )
	{
		int x_scan = -1;

		if( bound >= x && bound < image.width ) 
		{
			int ptr = image.widthStep * y + x;

			for( int i = 0; i < bound - x + 1; i++, ptr++ ) 
			{
				if( image.imageData[ptr] != id ) 
				{
					x_scan = x + i;
					break;
				}
			}

			if( x_scan == -1 ) 
			{
				x_scan = bound + 1;	// point out of bounding rect
			}
		}
		else
		{
			x_scan = bound + 1;
		}
			
		return x_scan;
	}

	/**
	 * Returns the first column from x to bound whose value equals id, or bound + 1 when none does;
	 * unlike scanRight it accepts bound equal to the width.
	 */
	int scanRightFor( BCImage image, int x, int y, int bound, short id )
	{
		int x_scan = -1;

		if( bound >= x && bound <= image.width ) 
		{
			int ptr = image.widthStep * y + x;

			for( int i = 0; i < bound - x + 1; i++, ptr++ ) 
			{
				if( image.imageData[ptr] == id ) 
				{
					x_scan = x + i;
					break;
				}
			}

			if( x_scan == -1 ) 
			{
				x_scan = bound + 1; //point out of bounding rect
			}
		}
		else
		{
			x_scan = bound + 1;
		}
			
		return x_scan;
	}
}
