package cz.evrovo.ogi.move;

import java.util.Arrays;
import java.util.Locale;

/**
 * Parameters for {@link DangerModel}.
 *
 * @param weights           per-feature distance weights
 * @param neighbourScale            nearest-neighbour count per square root of stored entries
 * @param maxNeighbours            maximum requested nearest-neighbour count
 * @param bandwidth            danger spread across neighbouring bins
 * @param knnShare             limit of the nearest-neighbour share as evidence grows
 * @param knnRamp            stored bullets at which half of {@code knnShare} is reached
 * @param priorWeight          weight of the initial prior at guess factor zero
 * @param simplePrior          prior weight of each of the 13 simple guess-factor models
 * @param simpleBandwidth      kernel bandwidth of the simple models
 * @param temper               how sharply the weights follow differences in the estimators' scores
 * @param decay                forgetting per scored wave; 1 remembers all observed waves
 * @param share                part of every weight taken from the priors, so each model always counts for something
 * @param flatPrior            prior weight of the flattener; 0 disables it
 * @param flatWindow           number of visits the flattener remembers
 */
public record DangerParameters(
        double[] weights,
        double neighbourScale,
        int maxNeighbours,
        double bandwidth,
        double knnShare,
        double knnRamp,
        double priorWeight,
        double simplePrior,
        double simpleBandwidth,
        double temper,
        double decay,
        double share,
        double flatPrior,
        int flatWindow
) {
    /** Plain all-time histogram: no nearest-neighbour share and no ensemble. */
    public static final DangerParameters HISTOGRAM = new DangerParameters(
            new double[]{3.0, 3.0, 1.5, 2.5, 2.0, 1.5, 3.0, 1.0, 1.5, 2.0},
            1.00, 50, 1.00,
            0.00, 1.0,
            1.00, 0.00, 1.0, 1.0, 1.0, 0.0, 0.0, 1000);

    /** Tuned defaults. */
    public static final DangerParameters DEFAULT = new DangerParameters(
            new double[]{8.23, 3.0, 1.44, 1.225, 0.0,
                    1.05, 2.1, 1.4, 1.029, 0.0},
            1.4, 18, 0.686,
            1.0, 9.8,
            8.0, 0.28, 0.686, 0.245,
            0.92, 0.0, 0.3, 1000);

    /**
     * Validates ranges and copies weights, so later changes to the caller's array do not reach the
     * model.
     */
    public DangerParameters {
        // Must match the 10 features that Store compares.
        if (weights.length != 10)
            throw new IllegalArgumentException("expected 10 weights, got " + weights.length);
        // bandwidth and simpleBandwidth divide in the kernel, so they must be positive.
        // maxNeighbours >= 1 sizes the neighbour arrays. flatWindow must be at least 1 even when
        // the flattener is off.
        if (maxNeighbours < 1 || bandwidth <= 0
                || knnShare < 0 || knnShare > 1 || knnRamp < 0 || priorWeight < 0
                || simplePrior < 0 || simpleBandwidth <= 0 || temper < 0
                || decay < 0 || decay > 1 || share < 0 || share > 1
                || flatPrior < 0 || flatWindow < 1)
            throw new IllegalArgumentException("out of range: "
                    + Arrays.toString(weights) + " " + maxNeighbours + " " + bandwidth + " "
                    + knnShare + " " + knnRamp + " " + priorWeight + " "
                    + simplePrior + " " + simpleBandwidth + " " + temper + " " + decay + " "
                    + share + " " + flatPrior + " " + flatWindow);
        weights = weights.clone();
    }

    /**
     * Returns a copy so callers cannot change the stored weights.
     */
    @Override public double[] weights() {
        return weights.clone();
    }

    /**
     * Compares weights by content, where the generated record equality would compare array
     * references. Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
     */
    @Override public boolean equals(Object o) {
        return o instanceof DangerParameters p && (Arrays.equals(weights, p.weights)
                && Double.compare(neighbourScale, p.neighbourScale) == 0 && maxNeighbours == p.maxNeighbours
                && Double.compare(bandwidth, p.bandwidth) == 0 && Double.compare(knnShare, p.knnShare) == 0
                && Double.compare(knnRamp, p.knnRamp) == 0
                && Double.compare(priorWeight, p.priorWeight) == 0
                && Double.compare(simplePrior, p.simplePrior) == 0
                && Double.compare(simpleBandwidth, p.simpleBandwidth) == 0
                && Double.compare(temper, p.temper) == 0 && Double.compare(decay, p.decay) == 0
                && Double.compare(share, p.share) == 0
                && Double.compare(flatPrior, p.flatPrior) == 0
                && flatWindow == p.flatWindow);
    }

    @Override public int hashCode() {
        // Consistent with equals: Arrays.hashCode is content-based, and Double.hashCode agrees
        // with Double.compare.
        return Arrays.hashCode(weights) + 31 * Double.hashCode(neighbourScale) + 7 * maxNeighbours
                + 11 * Double.hashCode(bandwidth) + 13 * Double.hashCode(knnShare)
                + 17 * Double.hashCode(knnRamp) + 19 * Double.hashCode(priorWeight)
                + 23 * Double.hashCode(simplePrior) + 29 * Double.hashCode(simpleBandwidth)
                + 37 * Double.hashCode(temper) + 41 * Double.hashCode(decay) + 43 * Double.hashCode(share)
                + 47 * Double.hashCode(flatPrior) + 53 * flatWindow;
    }

    @Override public String toString() {
        // Locale.ROOT keeps the text the same under any default locale.
        return String.format(Locale.ROOT,
                ("weights=%s neighbourScale=%s maxNeighbours=%d bandwidth=%s knnShare=%s knnRamp=%s "
                        + "priorWeight=%s simplePrior=%s simpleBandwidth=%s temper=%s decay=%s "
                        + "share=%s flatPrior=%s flatWindow=%d"),
                Arrays.toString(weights), neighbourScale, maxNeighbours, bandwidth, knnShare,
                knnRamp, priorWeight, simplePrior, simpleBandwidth, temper,
                decay, share, flatPrior, flatWindow);
    }
}
