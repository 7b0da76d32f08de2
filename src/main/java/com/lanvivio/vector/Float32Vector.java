package com.lanvivio.vector;

import java.io.Serializable;

/**
 * High-performance float32 vector interface optimized for vector operations.
 *
 * This interface provides a common contract for both dense and sparse float32 vectors,
 * enabling efficient distance calculations.
 *
 * <p>Key features:
 * <ul>
 *   <li>Direct float32 representation for maximum efficiency</li>
 *   <li>SIMD-optimized vector operations via Java Vector API</li>
 *   <li>Memory-efficient sparse representations</li>
 *   <li>Type-safe dimension handling</li>
 * </ul>
 *
 * <p>Implementation classes:
 * <ul>
 *   <li>{@link DenseFloat32Vector} - For dense vectors utilizing SIMD optimization</li>
 *   <li>{@link SparseFloat32Vector} - For high-dimensional sparse vectors</li>
 * </ul>
 */
public interface Float32Vector extends Serializable {
    /**
     * Get the dimension (length) of this vector.
     *
     * @return The number of elements in this vector
     */
    int getDimension();

    /**
     * Get the value at the specified index.
     *
     * @param index The 0-based index
     * @return The float32 value at that index
     * @throws IndexOutOfBoundsException if index is out of range
     */
    float get(int index);

    /**
     * Set the value at the specified index.
     *
     * Note: This method modifies the vector in-place.
     *
     * @param index The 0-based index
     * @param value The float32 value to set
     * @throws IndexOutOfBoundsException if index is out of range
     */
    void set(int index, float value);

    /**
     * Compute the dot product with another vector.
     *
     * Implementations should optimize for their specific vector types:
     * - Dense vectors should use SIMD operations where available
     * - Sparse vectors should only consider non-zero elements
     * - Mixed types should choose the most efficient approach
     *
     * @param other The other vector to compute dot product with
     * @return The dot product as a float32
     * @throws IllegalArgumentException if vectors have different dimensions
     */
    float dot(Float32Vector other);

    /**
     * Compute the dot product with a dense float array.
     *
     * This is often more efficient than converting arrays to vectors
     * for repeated operations with the same reference vector.
     *
     * @param other The dense float array to compute dot product with
     * @return The dot product as a float32
     * @throws IllegalArgumentException if dimensions don't match
     */
    float dot(float[] other);

    /**
     * Compute the L2 norm (magnitude) of this vector.
     *
     * The L2 norm is the square root of the sum of squared elements.
     * Implementations should optimize this calculation appropriately.
     *
     * @return The L2 norm as a float32
     */
    float norm();

    /**
     * Convert this vector to a dense float array.
     *
     * This provides access to the underlying data for operations that
     * require dense representation.
     *
     * @return A new float array containing all vector elements
     */
    float[] toDense();

    /**
     * Return a resized copy of this vector. If {@code targetDimension} is greater
     * than or equal to the current dimension the returned vector is zero-padded to
     * length {@code targetDimension}. If {@code targetDimension} is smaller, the
     * vector is truncated.
     *
     * @param targetDimension the desired dimension
     * @return a new {@code Float32Vector} with the requested dimension
     * @throws IllegalArgumentException if {@code targetDimension} is not accepted by the implementation
     */
    Float32Vector resized(int targetDimension);

}
