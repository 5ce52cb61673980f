package cz.evrovo.ogi.gun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recorded shots: a feature vector, the guess-factor range that would have
 * hit, and a weight per shot. Queries find the nearest shots and sum their
 * ranges as events: each neighbour adds an event up at the low end of its
 * range and one back down at the high end, weighted by its weight and
 * proximity; the guess factor covered by the most weight wins.
 */
final class GunData {

  private final int dims = 10;
  private final double[] weights;
  private final int[] used;
  private final double neighbourScale;
  private final int maxNeighbours;

  private final int maxSize;
  private double[] features = new double[dims * 1024];
  private double[] low = new double[1024];
  private double[] high = new double[1024];
  private double[] weight = new double[1024];
  private int size;
  private final KdTree tree;

  private final int[] nearest;
  private final double[] nearestDistance;
  private final double[] eventAt;
  private final double[] eventWeight;

  GunData(GunParameters parameters) {
    this(parameters, 0);
  }

  GunData(GunParameters parameters, int maxSize) {
    this.maxSize = maxSize;
    weights = parameters.weights();
    used = KdTree.usedFeatures(weights);
    neighbourScale = parameters.neighbourScale();
    maxNeighbours = parameters.maxNeighbours();
    nearest = new int[maxNeighbours];
    nearestDistance = new double[maxNeighbours];
    eventAt = new double[2 * maxNeighbours];
    eventWeight = new double[2 * maxNeighbours];
    // maxSize 0 keeps every shot in the tree. Any other size rolls without a tree, since the shift
    // renumbers every point.
    tree = maxSize == 0 ? new KdTree(dims, weights) : null;
  }

  int size() {
    return size;
  }

  void add(double[] f, double gfLow, double gfHigh, double w) {
    // When full, point 0 is dropped and the rest shift down, which costs O(size) per add.
    if (maxSize > 0 && size == maxSize) {
      // Rolling mode keeps no tree: drop the oldest point.
      System.arraycopy(features, dims, features, 0, (size - 1) * dims);
      System.arraycopy(low, 1, low, 0, size - 1);
      System.arraycopy(high, 1, high, 0, size - 1);
      System.arraycopy(weight, 1, weight, 0, size - 1);
      size--;
    }
    if (size == low.length) {
      int capacity = 2 * size;
      features = Arrays.copyOf(features, capacity * dims);
      low = Arrays.copyOf(low, capacity);
      high = Arrays.copyOf(high, capacity);
      weight = Arrays.copyOf(weight, capacity);
    }
    // Copies the first 10 entries of f, so f must have at least that many.
    System.arraycopy(f, 0, features, size * dims, dims);
    low[size] = gfLow;
    high[size] = gfHigh;
    weight[size] = w;
    size++;
    if (tree != null) {
      tree.add(features, size - 1);
    }
  }

  int neighbours() {
    // k is round(scale * sqrt(size)), clamped to [1, maxNeighbours]. Example: scale 2 with 100
    // shots gives 20.
    return (int) Math.max(1,
        Math.min(maxNeighbours, Math.round(neighbourScale * Math.sqrt(size))));
  }

  /** The guess factor covered by the most neighbour weight, or NaN with no data yet. */
  double bestGuessFactor(double[] query) {
    if (size == 0) {
      return Double.NaN;
    }
    // Uses the shared scratch arrays, so calls must not overlap.
    int n = events(query, neighbours(), eventAt, eventWeight, 0);
    return densest(eventAt, eventWeight, n);
  }

  /**
   * For each of {@code bins} evenly spaced guess factors in [-1, 1], the share
   * of the neighbours' total weight whose ranges cover it; null with no data.
   */
  double[] coverage(double[] query, int bins) {
    if (size == 0) {
      return null;
    }
    // Own arrays, so the shared scratch is untouched and the events stay unsorted.
    double[] at = new double[2 * maxNeighbours];
    double[] w = new double[2 * maxNeighbours];
    int n = events(query, neighbours(), at, w, 0);
    double total = 0;
    // Unsorted, each even index opens and the next closes the same neighbour's range.
    for (int i = 0; i + 1 < n; i += 2) {
      total += w[i];
    }
    double[] shares = new double[bins];
    for (int b = 0; b < bins; ++b) {
      // Example: 5 bins give -1, -0.5, 0, 0.5, 1. bins must be at least 2.
      double gf = -1 + 2 * b / (double) (bins - 1);
      for (int i = 0; i + 1 < n; i += 2) {
        if (at[i] <= gf && gf <= at[i + 1]) {
          shares[b] += w[i];
        }
      }
      shares[b] = total > 0 ? shares[b] / total : 0;
    }
    return shares;
  }

  /**
   * Writes the events for a query from offset {@code from}: each neighbour
   * contributes an event up at the low end of its range and one back down at
   * the high end, weighted by its weight and proximity. Returns the next free
   * offset.
   */
  int events(double[] query, int k, double[] at, double[] w, int from) {
    if (size == 0) {
      return from;
    }
    int found = findNearest(query, Math.min(k, maxNeighbours));
    // The farthest neighbour gets weight / e and an exact match gets the full weight. The 1e-12
    // avoids 0/0 when every distance is 0.
    double bandwidth = nearestDistance[found - 1] + 1e-12;
    for (int i = 0; i < found; ++i) {
      int p = nearest[i];
      double kernel = weight[p] * Math.exp(-nearestDistance[i] / bandwidth);
      at[from + 2 * i] = low[p];
      w[from + 2 * i] = kernel;
      at[from + 2 * i + 1] = high[p];
      w[from + 2 * i + 1] = -kernel;
    }
    return from + 2 * found;
  }

  /**
   * The middle of the first interval under the most overlapping weight.
   */
  static double densest(double[] at, double[] w, int n) {
    // Sorts the caller's arrays in place.
    sortEvents(at, w, n);
    double sum = 0;
    double best = Double.NEGATIVE_INFINITY;
    double bestFrom = 0;
    double bestTo = 0;
    for (int i = 0; i < n; ++i) {
      sum += w[i];
      // The weight only rises at opening events; the strict comparison keeps
      // the leftmost of equal maxima.
      if (w[i] > 0 && sum > best) {
        best = sum;
        bestFrom = at[i];
        // The interval runs to the next event, where the summed weight next changes.
        bestTo = i + 1 < n ? at[i + 1] : at[i];
      }
    }
    return (bestFrom + bestTo) / 2;
  }

  /**
   * The local maxima of the summed weight: centers of constant runs at least
   * {@code minShare} of the tallest, as {guess factor, share} pairs, strongest
   * first, every pair at least {@code spacing} apart, at most {@code max}.
   */
  static double[][] peaks(double[] at, double[] w, int n, double minShare,
      int max, double spacing) {
    sortEvents(at, w, n);
    double[] middle = new double[n];
    double[] value = new double[n];
    int m = 0;
    double sum = 0;
    double best = 0;
    for (int i = 0; i + 1 < n; ++i) {
      sum += w[i];
      // Only intervals of non-zero width become candidates.
      if (at[i + 1] > at[i]) {
        middle[m] = (at[i] + at[i + 1]) / 2;
        value[m] = sum;
        best = Math.max(best, sum);
        m++;
      }
    }
    List<double[]> peaks = new ArrayList<>();
    for (int i = 0; i < m && best > 0; ++i) {
      // Strictly above the left and at least the right, so a flat top counts once at its left end.
      if (value[i] >= minShare * best
          && (i == 0 || value[i] > value[i - 1])
          && (i == m - 1 || value[i] >= value[i + 1])) {
        peaks.add(new double[]{middle[i], value[i] / best});
      }
    }
    // Strongest first, so spacing keeps the stronger of two close peaks.
    peaks.sort((a, b) -> Double.compare(b[1], a[1]));
    List<double[]> chosen = new ArrayList<>();
    for (double[] p : peaks) {
      boolean apart = true;
      for (double[] c : chosen) {
        apart &= Math.abs(c[0] - p[0]) >= spacing;
      }
      if (apart && chosen.size() < max) {
        chosen.add(p);
      }
    }
    return chosen.toArray(new double[0][]);
  }

  // Fills nearest and nearestDistance with up to k nearest points, via the
  // tree when there is one, otherwise by a linear scan.
  private int findNearest(double[] query, int k) {
    return tree != null
        ? tree.nearest(features, query, k, nearest, nearestDistance)
        : scan(query, k);
  }

  private int scan(double[] query, int k) {
    // The first k complete, then only points whose early-exit sum still beats
    // the k-th best.
    int found = 0;
    int p;
    for (p = 0; p < size && found < k; ++p) {
      // The first k points fill the sorted buffer unconditionally.
      insert(found++, p, KdTree.distance(features, dims, p, query, weights, used));
    }
    if (found == 0) {
      return 0;
    }
    double worst = nearestDistance[found - 1];
    for (; p < size; ++p) {
      int base = p * dims;
      double sum = 0;
      int i;
      for (i = 0; i < used.length; ++i) {
        int j = used[i];
        double d = (query[j] - features[base + j]) * weights[j];
        sum += d * d;
        // Must sum the same squared weighted terms as KdTree.distance. A point tying the k-th best
        // is not taken.
        if (sum >= worst) {
          break;
        }
      }
      if (i == used.length) {
        // Replaces the current k-th best.
        insert(found - 1, p, sum);
        worst = nearestDistance[found - 1];
      }
    }
    return found;
  }

  /** The k nearest shot indices for {@code query}. */
  int[] nearestShots(double[] query, int k) {
    // A copy, because the buffer is overwritten by the next query.
    return Arrays.copyOf(nearest, findNearest(query, k));
  }

  /** The same nearest shots by linear scan, bypassing the tree. */
  int[] scannedShots(double[] query, int k) {
    return Arrays.copyOf(nearest, scan(query, k));
  }

  /**
   * Entries from slot on are discarded. A tie goes after equal distances, so earlier points rank
   * first.
   */
  private void insert(int slot, int p, double d) {
    // The first index whose distance exceeds d.
    int lo = 0;
    int hi = slot;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (nearestDistance[mid] > d) {
        hi = mid;
      } else {
        lo = mid + 1;
      }
    }
    System.arraycopy(nearest, lo, nearest, lo + 1, slot - lo);
    System.arraycopy(nearestDistance, lo, nearestDistance, lo + 1, slot - lo);
    nearest[lo] = p;
    nearestDistance[lo] = d;
  }

  /**
   * Events in ascending guess-factor order, opening events before closing ones
   * on ties: a merge sort of parallel arrays, since a general sort cannot order
   * two arrays by one key.
   */
  static void sortEvents(double[] at, double[] w, int n) {
    double[] fromAt = at;
    double[] fromW = w;
    double[] toAt = new double[n];
    double[] toW = new double[n];
    // Bottom-up passes that double the run width. Ties take the left run unless before says
    // otherwise, which keeps the sort stable.
    for (int width = 1; width < n; width *= 2) {
      for (int lo = 0; lo < n; lo += 2 * width) {
        int mid = Math.min(lo + width, n);
        int hi = Math.min(lo + 2 * width, n);
        int i = lo;
        int j = mid;
        for (int k = lo; k < hi; ++k) {
          if (j < hi && (i >= mid || before(fromAt[j], fromW[j], fromAt[i], fromW[i]))) {
            toAt[k] = fromAt[j];
            toW[k] = fromW[j++];
          } else {
            toAt[k] = fromAt[i];
            toW[k] = fromW[i++];
          }
        }
      }
      double[] t = fromAt;
      fromAt = toAt;
      toAt = t;
      t = fromW;
      fromW = toW;
      toW = t;
    }
    // After an odd number of passes the result sits in the temporary arrays.
    if (fromAt != at) {
      System.arraycopy(fromAt, 0, at, 0, n);
      System.arraycopy(fromW, 0, w, 0, n);
    }
  }

  private static boolean before(double a, double v, double b, double u) {
    // At equal positions an opening goes before a closing, so ranges that only touch still
    // overlap.
    return a < b || a == b && v > 0 && u < 0;
  }
}
