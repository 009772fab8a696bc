/*
 * A plain listener; onShimmerProgress carries the run's progress as a float.
 */
package shimmer;

/**
 * Told when a shimmer run starts, moves and ends.
 */
public interface ShimmerCallback {
    void onShimmerStart();

    void onShimmerEnd();

    void onShimmerProgress(float progress);
}
