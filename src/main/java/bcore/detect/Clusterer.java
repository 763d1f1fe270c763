package bcore.detect;

import bcore.decode.RegionDecoder;
import bcore.geom.OrderedInt;
import bcore.geom.VectorSorter;
import bcore.image.Point;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Clusterer
 * Creates clusters from points
 */


public class Clusterer {

    // number of nodes
    int _size;


    RegionDecoder owner;

    // list of clusters/nodes
    Vector nodes;
    // squared distances; the diagonal holds each node's nearest neighbour
    int [][] distances;


    public Clusterer(RegionDecoder owner) {

        // Only owner is kept. nodes and distances stay null until setNodes.
        this.owner = null;
        this.nodes = null;
        this.distances = null;

        this.owner = owner;
    }


    /**
     * Counts active nodes in other groups within maxDist; passing -1 counts none. nrst ends as the
     * nearest such node. nxt holds whatever nrst held just before the last improvement, or the
     * same node when there was only one improvement.
     */
    int countNeighbors(int i, OrderedInt nrst, OrderedInt nxt, int maxDist )
    {
        nrst.key = nxt.key = -1;
        int clusterGroup = ((Cluster)nodes.elementAt(i)).groupId;
        int neighbors = 0;
        int nrstDist = Integer.MAX_VALUE;

        for(int j = 0; j < _size; ++j)
        {

            if(isActive(j) && j != i && ((Cluster)nodes.elementAt(j)).groupId != clusterGroup)
            {

                if(distances[i][j] <= maxDist)
                    ++neighbors;
                if(distances[i][j] < nrstDist)
                {
                    nxt.key = nrst.key;
                    nrst.key = j;
                    // on the first hit both point to the same node
                    if(nxt.key == -1)
                        nxt.key = j;
                    nrstDist = distances[i][j];
                }


            }

        }
        return neighbors;

    }


    /**
     * First pass: nodes with exactly two neighbours within 2x the median, scored by how far both
     * link distances stray from the median. Fallback: any node with links. Last resort: node 0.
     * nodeSet and setDistances are appended to, not cleared.
     */
    public int chooseSeed(Vector nodeSet, Vector setDistances)
    {

        int i;
        int g_min = Integer.MAX_VALUE;
        int g;
        int best = -1;
        OrderedInt nrst = new OrderedInt(0);
        OrderedInt nxt = new OrderedInt(0);
        int maxDist = neighborLimit();
        // Median of nearest-neighbour squared distances.
        int median = findMedian(distances);
        // prefer nodes with exactly two neighbours within maxDist
        for(int n = 0; n < _size; ++n)
        {
            if(isActive(n))
            {
                if(countNeighbors(n, nrst, nxt, maxDist) == 2 && nrst.key != -1 && nxt.key != -1) {

                    g = Math.abs(distances[n][nrst.key] - median) + Math.abs(distances[n][nxt.key] - median);

                    if(g < g_min)
                    {
                        g_min = g;
                        best = n;
                    }

                }



            }

        }

        if(best == -1) // such a node does not exist among all nodes
        {

            for(int n = 0; n < _size; ++n)
            {
                if(isActive(n))
                {

                    countNeighbors(n,nrst,nxt,-1);

                    if(nrst.key != -1 && nxt.key != -1)
                    {

                        g = Math.abs(distances[n][nrst.key] - median) + Math.abs(distances[n][nxt.key] - median);

                        if(g < g_min)
                        {
                            g_min = g;
                            best = n;
                        }
                    }
                }
            }
        }

        if(best == -1)
            best = 0;

        sortByDistance(best, nodeSet, setDistances);

        return best;

    }

    /**
     * Each active node must have a nearest neighbour, since a -1 diagonal would index out of
     * range. Fewer than two values give 0. Even count: 4, 9, 16, 25 gives (9 + 16) / 2 = 12. Odd
     * count: the element at size/2 - 1 is used, index 1 of 5.
     */
    int findMedian(int[][] distances)
    {
        int median = 0;
        Vector fringeSorted = new Vector();
        for(int i = 0;i < _size;++i)
        {
            if(isActive(i))
            {
                fringeSorted.addElement(new OrderedInt(distances[i][distances[i][i]]));
            }
        }

        // too few elements
        if(fringeSorted.size() == 0 || fringeSorted.size() == 1)
            return median;

        VectorSorter.sort(fringeSorted);

        if(fringeSorted.size() % 2 == 0)
        {
            int l_idx = fringeSorted.size() / 2 - 1;
            OrderedInt d_l = (OrderedInt) fringeSorted.elementAt(l_idx);
            OrderedInt d_h = (OrderedInt) fringeSorted.elementAt(l_idx + 1);
            median = (d_l.key + d_h.key) / 2;
        }
        else
        {
            OrderedInt d1 = (OrderedInt) fringeSorted.elementAt((fringeSorted.size() / 2 ) - 1 );
            median = d1.key;
        }

        return median;
    }

    /**
     * neighbor receives an index, and distance receives its distance. distance is left untouched when
     * neighbor is -1.
     */
    void nearestLink(int root, OrderedInt neighbor, OrderedInt distance)
    {

        neighbor.key = distances[root][root];

        if (neighbor.key != -1)
        {
            if (!isActive(neighbor.key))
            {
                neighbor.key = -1;
            }
            else
            {
                distance.key = distances[root][neighbor.key];
            }
        }

    }

    /**
     * Insertion order: an entry goes before the first with equal or larger distance, so later
     * indices precede earlier ties. Removed nodes have distance -1 in v's row and sort to the
     * front.
     */
    void sortByDistance(int v, Vector  adjVerts, Vector adjDists)
    {


        for(int i_Vertex = 0; i_Vertex < _size;++i_Vertex)
        {

            if(i_Vertex == v)
                continue;
            if (!adjVerts.isEmpty())
            {

                // insert into the list, which is kept sorted by distance

                int newDist = distances[v][i_Vertex];
                boolean inserted = false;

                for( int k = 0;k < adjVerts.size() && !inserted;++k)
                {

                    int i_sort = (Integer)adjVerts.elementAt(k);

                    int cur_dist = distances[v][i_sort];

                     if(cur_dist >= newDist)
                     {
                            adjVerts.insertElementAt(new Integer(i_Vertex), k);
                            inserted = true;
                     }

                }

                if(!inserted)
                    adjVerts.addElement(new Integer(i_Vertex));

            }
            else
            {
                adjVerts.addElement(new Integer(i_Vertex));
            }

        }

        // get edge for each element in sorted list
        for(int i = 0; i < adjVerts.size(); ++i)
        {
            int i_Vertex = (Integer)adjVerts.elementAt(i);
            adjDists.addElement(new Integer(distances[v][i_Vertex]));
        }


    }


    //Compute the squared distance matrix of cluster centers
    void computeDistances(int[][] distances)
    {
        for ( int i = 0; i < _size; i++)
        {
            if (!isActive(i))
                continue;

            Point center1 = ((Cluster)nodes.elementAt(i)).center;
            // Compute the distance for this node.
            for (int j = i + 1; j < _size; ++j)
            {

                if (!isActive(j))
                    continue;

                Point center2 = ((Cluster)nodes.elementAt(j)).center;
                int dx = center1.x - center2.x;
                int dy = center1.y - center2.y;

                int dist = dy * dy + dx * dx;

                distances[i][j] = dist;
                distances[j][i] = dist;

            }

            // By row i, every earlier row has already written its entry into row i symmetrically,
            // so the whole row is filled before the nearest search.
            int minDist = Integer.MAX_VALUE;
            int minIdx = -1;
            // Now find the minimum distance point.
            for (int j = 0; j < _size; j++)
            {
                if (i == j)
                    continue;

                int n_d = distances[i][j];

                if(n_d == -1)
                    System.out.println(" Why is dist -1 here????\n");
                else if(n_d < minDist)
                {
                    minIdx = j;
                    minDist = n_d;
                }
            }


            //store nearest neighbour in same matrix index as node
            distances[i][i] = minIdx;

        }

    }


    boolean isActive(int i) {

        return ((Cluster) nodes.elementAt(i)).pixelCount != -1;
    }



    /**
     * Twice the median squared distance. Example: a median of 100 (10 px) gives 200, about 14.1
     * px.
     */
    public int neighborLimit() {

        return 2 * findMedian(distances);

    }



    // remove node from graph
    void removeNode(int n) {

        ((Cluster) nodes.elementAt(n)).pixelCount = -1;

        // Row n is cleared entirely. Column n is cleared only for active rows; inactive rows are
        // already -1.
        for (int j = 0; j < _size; ++j) {

            distances[n][j] = -1;
        }

        for (int i = 0; i < _size; i++) {

            if (!isActive(i)) {
                continue;
            }

            distances[i][n] = -1;

            // n no longer active
            int nearest = distances[i][i];

            // Only nodes whose nearest was n get a new search. The result is -1 when no active
            // neighbour remains.
            if (nearest != n) {
                continue;
            }

            // n was nearest neighbor,
            // ie we removed nearest neighbor
            // so find a new nearest endpoint in
            // the sub graph.

            int minIdx = -1;
            int minDist = Integer.MAX_VALUE;

            for (int j = 0; j < _size; ++j) {

                if (i == j) {
                    continue;
                }

                int n_d = distances[i][j];

                if (n_d != -1 && n_d < minDist) {
                    minIdx = j;
                    minDist = n_d;
                }
            }

            // vertex i's new nearest neighbor is vertex minIdx
            distances[i][i] = minIdx;
        }
    }

    /**
     * nodes is kept by reference. Every cell starts at -1 so that pairs involving inactive nodes
     * stay -1; computeDistances then fills the rest.
     */
    void setNodes(Vector nodes)
    {

        int i, j;

        this.nodes = nodes;
        _size = this.nodes.size();

        int[] bounds = {_size,_size};

        distances = (int[][])Array.newInstance(Integer.TYPE, bounds);

        for ( i = 0; i < _size; i++) {
            for (j = 0; j < _size; j++) {
                distances[i][j] = -1;
            }

        }

        computeDistances(distances);


    }

    // distance between r and c, or MAX_VALUE if either is missing or inactive
    int distanceBetween(int r, int c) {
        if ((r == -1) || (c == -1)) {
            return Integer.MAX_VALUE;
        }

        // The activity test keeps -1 entries of removed nodes from reading as the smallest
        // distance.
        return (isActive(r) && isActive(c)) ? distances[r][c] : Integer.MAX_VALUE;
    }

}
