/*
 * Keeps a kd-tree over point indices whose coordinates live in a caller's flat array, from p*dims
 * onward, which add and nearest must both be given. add walks from the root, widening each visited
 * node's box, appends to a leaf bucket and splits the leaf once it holds more than BUCKET points.
 * nearest fills the caller's arrays with up to k indices in ascending weighted distance, skipping
 * subtrees whose box lies beyond the current k-th result. Zero-weight features are ignored by
 * distance, pruning and splitting.
 */
package cz.evrovo.ogi.gun;

import java.util.Arrays;

/** A bucketed kd-tree for weighted exact nearest neighbours. All ordering ties prefer the lower
 *  point index. */
final class KdTree {

    /**
     * A leaf splits once it holds more than this, so the 33rd point triggers the first split.
     */
    static final int BUCKET = 32;

    private final int dims;
    private final double[] weights;
    /**
     * Indices of the nonzero weights, the only features read by distance, bound and split.
     */
    private final int[] used;
    private int nodes;
    /**
     * Node arrays indexed by node number; node 0 is the root and left is -1 for a leaf, and
     * newNode grows them all together.
     */
    private int[] left = new int[64];
    private int[] right = new int[64];
    private int[] splitDim = new int[64];
    private double[] splitValue = new double[64];
    /**
     * Per-node bounding box, dims entries per node, covering in every feature each point that has
     * passed through the node.
     */
    private double[] low;
    private double[] high;
    private int[][] bucket = new int[64][];
    private int[] count = new int[64];

    /**
     * The running search's result arrays, kept sorted by distance then index, and set only during
     * nearest.
     */
    private int[] nearest;
    private double[] nearestDistance;
    private int found;

    KdTree(int dims, double[] weights) {
        this.dims = dims;
        this.weights = weights.clone();
        used = usedFeatures(weights);
        low = new double[64 * dims];
        high = new double[64 * dims];
        newNode();
    }

    /**
     * Keeps nonzero-weight indices in order, e.g. weights {2, 0, 1} give {0, 2}.
     */
    static int[] usedFeatures(double[] weights) {
        int n = 0;
        int[] used = new int[weights.length];
        for (int j = 0; j < weights.length; j++) {
            if (weights[j] != 0) {
                used[n++] = j;
            }
        }
        return Arrays.copyOf(used, n);
    }

    /** Squared weighted distance of point p to the query over the used features. */
    static double distance(double[] points, int dims, int p, double[] query, double[] weights,
                           int[] used) {
        double sum = 0;
        int base = p * dims;
        for (int j : used) {
            double d = (query[j] - points[base + j]) * weights[j];
            sum += d * d;
        }
        return sum;
    }

    void add(double[] points, int p) {
        int n = 0;
        while (true) {
            extend(n, points, p);
            // Boxes are widened on the way down, so every ancestor's box contains the new point.
            if (left[n] < 0) {
                append(n, p);
                if (count[n] > BUCKET) {
                    split(n, points);
                }
                return;
            }
            n = points[p * dims + splitDim[n]] < splitValue[n] ? left[n] : right[n];
        }
    }

    /**
     * nearest and distances need at least k entries; the count found is below k when the tree
     * holds fewer points.
     */
    int nearest(double[] points, double[] query, int k, int[] nearest, double[] distances) {
        this.nearest = nearest;
        this.nearestDistance = distances;
        found = 0;
        if (k > 0) {
            search(0, points, query, k);
        }
        this.nearest = null;
        this.nearestDistance = null;
        return found;
    }

    private void search(int n, double[] points, double[] query, int k) {
        if (left[n] < 0) {
            int[] members = bucket[n];
            for (int i = 0; i < count[n]; i++) {
                int p = members[i];
                offer(p, distance(points, dims, p, query, weights, used), k);
            }
            return;
        }
        int near = query[splitDim[n]] < splitValue[n] ? left[n] : right[n];
        int far = near == left[n] ? right[n] : left[n];
        // Uses <= because a subtree at exactly the k-th distance may hold a tied point with a
        // lower index, which must win.
        if (found < k || bound(near, query) <= nearestDistance[k - 1]) {
            search(near, points, query, k);
        }
        if (found < k || bound(far, query) <= nearestDistance[k - 1]) {
            search(far, points, query, k);
        }
    }

    private void offer(int p, double d, int k) {
        if (found == k) {
            double worst = nearestDistance[k - 1];
            // A point tied with the current worst gets in only with a lower index.
            if (d > worst || d == worst && p > nearest[k - 1]) {
                return;
            }
        }
        int pos;
        if (found < k) {
            pos = found++;
        } else {
            pos = k - 1;
        }

        // Tie-aware insertion: at equal distance, the lower point index is earlier.
        int lo = 0;
        int hi = pos;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (nearestDistance[mid] > d
                    || nearestDistance[mid] == d && nearest[mid] > p) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // Shifts entries lo to pos-1 one place later, dropping the old worst when the list was
        // full.
        System.arraycopy(nearest, lo, nearest, lo + 1, pos - lo);
        System.arraycopy(nearestDistance, lo, nearestDistance, lo + 1, pos - lo);
        nearest[lo] = p;
        nearestDistance[lo] = d;
    }

    /**
     * Squared weighted distance from the query to the node's box, zero inside it; e.g. box [1, 3],
     * query 5, weight 2 give gap 2 and sum 16.
     */
    private double bound(int n, double[] query) {
        int b = n * dims;
        double sum = 0;
        for (int j : used) {
            double q = query[j];
            double gap = q < low[b + j] ? q - low[b + j]
                    : q > high[b + j] ? q - high[b + j] : 0;
            double d = gap * weights[j];
            sum += d * d;
        }
        return sum;
    }

    private void split(int n, double[] points) {
        int b = n * dims;
        int dim = -1;
        double widest = 0;
        // Picks the used feature with the widest weighted spread; a zero spread never wins since
        // widest starts at 0.
        for (int j : used) {
            double spread = (high[b + j] - low[b + j]) * weights[j];
            if (spread > widest) {
                widest = spread;
                dim = j;
            }
        }
        if (dim < 0) {
            return; // The points coincide in every used feature.
        }
        double value = (low[b + dim] + high[b + dim]) / 2;
        // Fails when the midpoint rounds down to low, as for adjacent doubles, where every point
        // would go right.
        if (!(value > low[b + dim])) {
            return;
        }
        int[] members = bucket[n];
        int c = count[n];
        int l = newNode();
        int r = newNode();
        left[n] = l;
        right[n] = r;
        splitDim[n] = dim;
        splitValue[n] = value;
        bucket[n] = null;
        count[n] = 0;
        for (int i = 0; i < c; i++) {
            int p = members[i];
            // Because value exceeds low, the point at low goes left; children's boxes are rebuilt
            // from their own members.
            int to = points[p * dims + dim] < value ? l : r;
            extend(to, points, p);
            append(to, p);
        }
    }

    private void append(int n, int p) {
        if (count[n] == bucket[n].length) {
            // Doubles a full bucket, so a leaf that cannot split keeps growing this way.
            bucket[n] = Arrays.copyOf(bucket[n], 2 * count[n]);
        }
        bucket[n][count[n]++] = p;
    }

    private void extend(int n, double[] points, int p) {
        int b = n * dims;
        int f = p * dims;
        for (int j = 0; j < dims; j++) {
            double v = points[f + j];
            if (v < low[b + j]) {
                low[b + j] = v;
            }
            if (v > high[b + j]) {
                high[b + j] = v;
            }
        }
    }

    private int newNode() {
        if (nodes == left.length) {
            int capacity = 2 * nodes;
            left = Arrays.copyOf(left, capacity);
            right = Arrays.copyOf(right, capacity);
            splitDim = Arrays.copyOf(splitDim, capacity);
            splitValue = Arrays.copyOf(splitValue, capacity);
            low = Arrays.copyOf(low, capacity * dims);
            high = Arrays.copyOf(high, capacity * dims);
            bucket = Arrays.copyOf(bucket, capacity);
            count = Arrays.copyOf(count, capacity);
        }
        int n = nodes++;
        left[n] = -1;
        right[n] = -1;
        // BUCKET + 1 slots hold a leaf at the size that triggers its split without reallocating.
        bucket[n] = new int[BUCKET + 1];
        count[n] = 0;
        // Infinite bounds let the first extend set both ends of each box entry.
        Arrays.fill(low, n * dims, (n + 1) * dims, Double.POSITIVE_INFINITY);
        Arrays.fill(high, n * dims, (n + 1) * dims, Double.NEGATIVE_INFINITY);
        return n;
    }
}
