package com.lanvivio.vector;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * Dense float32 vector implementation optimized for SIMD operations.
 *
 * This class provides high-performance vector operations using Java's Vector API
 * for SIMD acceleration. It's designed for dense vectors where most elements
 * are non-zero or the overhead of sparse representation is not justified.
 *
 * <p>Key features:
 * <ul>
 *   <li>SIMD-optimized dot product and vector operations</li>
 *   <li>Scalar tail loops for elements that do not fill a full SIMD lane group</li>
 *   <li>Memory-efficient dense storage using float arrays</li>
 * </ul>
 *
 * <p>Performance characteristics:
 * <ul>
 *   <li>Memory: 4 bytes per dimension (plus minimal object overhead)</li>
 *   <li>SIMD operations: Utilize hardware acceleration when available</li>
 *   <li>Scalar operations: Optimized for tight loops and minimal allocations</li>
 * </ul>
 */
public class DenseFloat32Vector implements Float32Vector {

    /**
     * Fixed so the serialized form stays readable while the instance fields are unchanged; SPECIES
     * is static and not serialized.
     */
    private static final long serialVersionUID = 1L;

    /** SIMD species for float operations - uses the best available on the platform */
    private static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;

    /** The float32 values of this vector */
    private float[] values;

    /**
     * Create a dense vector of the specified dimension, initialized to zero.
     *
     * @param dimension The number of elements in this vector
     * @throws IllegalArgumentException if dimension is not positive
     */
    public DenseFloat32Vector(int dimension) {
        // Zero is rejected here, although the array and list constructors accept empty input and
        // give a dimension-0 vector.
        if (dimension <= 0) {
            throw new IllegalArgumentException("Dimension must be positive");
        }
        this.values = new float[dimension];
    }

    /**
     * Create a dense vector from an existing float32 array.
     *
     * The array is copied, so later changes to it do not affect this vector.
     *
     * @param values The float32 values for this vector
     * @throws IllegalArgumentException if values is null
     */
    public DenseFloat32Vector(float[] values) {
        if (values == null) {
            throw new IllegalArgumentException("Values array cannot be null");
        }
        this.values = Arrays.copyOf(values, values.length);
    }

    /**
     * Create a dense vector from a {@link List} of {@link Float} values.
     * <p>
     * The input list is converted to a primitive {@code float[]} in a linear pass.
     * <p>
     * Example usage:
     * <pre>{@code
     * List<Float> list = Arrays.asList(0.1f, 0.2f, 0.3f);
     * DenseFloat32Vector vec = new DenseFloat32Vector(list);
     * }</pre>
     *
     * @param values List of float32 values to initialize the vector; must not be {@code null}
     * @throws IllegalArgumentException if {@code values} is {@code null}
     */
    public DenseFloat32Vector(List<Float> values) {
        if (values == null) {
            throw new IllegalArgumentException("Values list cannot be null");
        }
        this.values = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            // Unboxing a null element throws NullPointerException.
            this.values[i] = values.get(i);
        }
    }

    /**
     * Create a dense vector from the first {@code totalLength} elements of a float array.
     *
     * The source array is truncated or zero-padded to the specified length.
     *
     * @param head        The source array containing initial values (must not be {@code null})
     * @param totalLength The desired length of the vector (must be non-negative)
     *
     * @throws IllegalArgumentException if {@code head} is {@code null}
     */
    public DenseFloat32Vector(float[] head, int totalLength) {
        if (head == null) {
            throw new IllegalArgumentException("Values array cannot be null");
        }
        // Arrays.copyOf truncates or pads with 0.0f: head {1, 2, 3} with totalLength 5 gives {1,
        // 2, 3, 0, 0}, and with 2 gives {1, 2}. A negative totalLength throws
        // NegativeArraySizeException, and 0 gives an empty vector.
        values = Arrays.copyOf(head, totalLength);
    }

    /**
     * Create a dense vector with random Gaussian values.
     *
     * Generates a vector of the specified dimension where each element
     * is drawn from a standard normal distribution (mean=0, stddev=1).
     * Uses java.util.Random for generation.
     *
     * @param dimension the size of the vector to generate
     * @return a new DenseFloat32Vector with Gaussian random values
     * @throws IllegalArgumentException if dimension is not positive
     */
    public static DenseFloat32Vector randomGaussian(int dimension) {
        // An unseeded Random makes each call differ; pass a seeded Random for repeatable output.
        return randomGaussian(dimension, new Random());
    }

    /**
     * Create a dense vector with random Gaussian values using the provided Random instance.
     *
     * Generates a vector of the specified dimension where each element
     * is drawn from a standard normal distribution (mean=0, stddev=1).
     * Allows specifying a custom Random instance for generation.
     *
     * @param dimension the size of the vector to generate
     * @param random the Random instance to use for generation
     * @return a new DenseFloat32Vector with Gaussian random values
     * @throws IllegalArgumentException if dimension is not positive or random is null
     */
    public static DenseFloat32Vector randomGaussian(int dimension, Random random) {
        if (dimension <= 0) {
            throw new IllegalArgumentException("Dimension must be positive, got: " + dimension);
        }
        if (random == null) {
            throw new IllegalArgumentException("Random instance cannot be null");
        }

        float[] values = new float[dimension];
        for (int i = 0; i < dimension; i++) {
            // nextGaussian returns a double, so narrowing to float rounds each sample.
            values[i] = (float) random.nextGaussian();
        }
        // The constructor copies values once more, so the local array is not shared.
        return new DenseFloat32Vector(values);
    }

    /**
     * Create a resized copy of this vector.
     *
     * If targetDimension is smaller than current dimension, the vector is truncated.
     * If targetDimension is larger, the vector is zero-padded.
     *
     * @param targetDimension The desired dimension of the new vector
     * @return a new Float32Vector with the specified dimension
     * @throws IllegalArgumentException if targetDimension is not positive
     */
    @Override
    public DenseFloat32Vector resized(int targetDimension) {
        // Zero is rejected here even though the two-argument array constructor accepts it.
        if (targetDimension <= 0) {
            throw new IllegalArgumentException("Target dimension must be positive, got: " + targetDimension);
        }

        // Truncation and zero padding come from Arrays.copyOf in the two-argument constructor.
        return new DenseFloat32Vector(values, targetDimension);
    }

    @Override
    public int getDimension() {
        return values.length;
    }

    @Override
    public float get(int index) {
        // An out-of-range index throws ArrayIndexOutOfBoundsException, a subtype of the
        // IndexOutOfBoundsException the interface documents.
        return values[index];
    }

    @Override
    public void set(int index, float value) {
        // Writes in place; arrays already returned by getValues or toDense do not see the change.
        values[index] = value;
    }

    public float[] getValues() {
        // Returns a copy so callers cannot change this vector's storage.
        return Arrays.copyOf(values, values.length);
    }

    @Override
    public float dot(Float32Vector other) {
        // A null other throws NullPointerException here, before any dispatch.
        if (values.length != other.getDimension()) {
            throw new IllegalArgumentException("Cannot compute dot product of vectors with different dimensions");
        }

        // If other is also dense, use SIMD operations
        if (other instanceof DenseFloat32Vector) {
            DenseFloat32Vector denseOther = (DenseFloat32Vector) other;
            // Reads the other vector's private array directly, avoiding the copy that toDense
            // would make.
            return dotProductSimd(values, denseOther.values);
        }

        // If other is sparse, delegate to sparse implementation
        if (other instanceof SparseFloat32Vector) {
            // The backing array is passed without copying; the sparse dot only reads it at its
            // stored indices, so cost scales with its non-zero count. That result accumulates in
            // float with fused multiply-add, not in the double sum of dotProductSimd.
            return other.dot(this.values);
        }

        // Fallback: convert other to dense and compute
        return dot(other.toDense());
    }

    // Implement Float32Vector interface dot method
    @Override
    public float dot(float[] other) {
        // toDense returns float[], so the fallback above lands here instead of recursing. A null
        // array throws NullPointerException at the length read.
        if (values.length != other.length) {
            throw new IllegalArgumentException("Cannot compute dot product of vectors with different dimensions");
        }

        // Use SIMD-optimized dot product
        return dotProductSimd(values, other);
    }

    @Override
    public float[] toDense() {
        // For dense vectors, return a copy of the underlying array
        return Arrays.copyOf(values, values.length);
    }

    @Override
    public float norm() {
        // Squares go through the same double accumulator; {3, 4} gives 25, then 5.
        return (float) Math.sqrt(dotProductSimd(values, values));
    }

    /**
     * Add another vector element-wise.
     *
     * Creates a new DenseFloat32Vector with the sum of this and other.
     * The operation is SIMD-optimized for better performance.
     *
     * @param other The vector to add
     * @return A new DenseFloat32Vector containing the sum
     * @throws IllegalArgumentException if vectors have different dimensions
     */
    public DenseFloat32Vector add(DenseFloat32Vector other) {
        // Reading other.values throws NullPointerException for a null argument.
        if (this.values.length != other.values.length) {
            throw new IllegalArgumentException("Cannot add vectors with different dimensions");
        }

        float[] result = new float[this.values.length];
        // result has exactly the input length, as addArraysSimd requires; the constructor below
        // copies it again.
        addArraysSimd(this.values, other.values, result);
        return new DenseFloat32Vector(result);
    }

    /**
     * Subtract another vector element-wise.
     *
     * Creates a new DenseFloat32Vector with the difference of this and other.
     * The operation is SIMD-optimized for better performance.
     *
     * @param other The vector to subtract
     * @return A new DenseFloat32Vector containing the difference
     * @throws IllegalArgumentException if vectors have different dimensions
     */
    public DenseFloat32Vector subtract(DenseFloat32Vector other) {
        if (this.values.length != other.values.length) {
            throw new IllegalArgumentException("Cannot subtract vectors with different dimensions");
        }

        float[] result = new float[this.values.length];
        subtractArraysSimd(this.values, other.values, result);
        return new DenseFloat32Vector(result);
    }

    /**
     * Multiply the vector by a scalar.
     *
     * Creates a new DenseFloat32Vector with all elements multiplied by scalar.
     * The operation is SIMD-optimized for better performance.
     *
     * @param scalar The scalar value to multiply by
     * @return A new DenseFloat32Vector with scaled values
     */
    public DenseFloat32Vector multiply(float scalar) {
        float[] result = new float[this.values.length];
        // NaN and infinities follow IEEE 754 rules, so 0 times infinity gives NaN.
        multiplyArrayByScalarSimd(this.values, scalar, result);
        return new DenseFloat32Vector(result);
    }

    /**
     * Convert to sparse representation.
     *
     * Creates a SparseFloat32Vector containing only non-zero elements
     * whose absolute value is >= threshold.
     *
     * @param threshold Elements with absolute value below this are treated as zero
     * @return A new SparseFloat32Vector containing only significant elements
     */
    public SparseFloat32Vector toSparse(float threshold) {
        // Count non-zero elements above threshold
        int nonZeroCount = 0;
        // Counting first sizes both arrays exactly, trading a second pass for no resizing.
        for (float value : values) {
            // With threshold 0 or below every element passes, zeros included. NaN elements never
            // pass, because any comparison with NaN is false, and a NaN threshold keeps nothing.
            if (Math.abs(value) >= threshold) {
                nonZeroCount++;
            }
        }

        // Create arrays for sparse representation
        int[] indices = new int[nonZeroCount];
        float[] sparseValues = new float[nonZeroCount];

        int j = 0;
        // Indices come out ascending, so the sparse constructor's insertion sort finishes in one
        // pass.
        for (int i = 0; i < values.length; i++) {
            if (Math.abs(values[i]) >= threshold) {
                indices[j] = i;
                sparseValues[j] = values[i];
                j++;
            }
        }

        // An empty vector passes dimension 0 here, which the sparse constructor rejects with
        // IllegalArgumentException.
        return new SparseFloat32Vector(indices, sparseValues, values.length);
    }

    /**
     * SIMD-optimized dot product computation.
     *
     * This method uses Java's Vector API to accelerate dot product computation
     * for dense vectors. Elements that do not fill a full SIMD lane group are
     * handled by a scalar tail loop.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Process vectorized elements using FloatVector operations</li>
     *   <li>Process remaining elements using scalar operations</li>
     *   <li>Sum all partial results</li>
     * </ol>
     *
     * <p>Performance notes:
     * <ul>
     *   <li>Multiplies and adds separately rather than using fused multiply-add</li>
     *   <li>Processes multiple elements per instruction</li>
     *   <li>Minimal intermediate allocations</li>
     * </ul>
     *
     * @param x First vector
     * @param y Second vector
     * @return Dot product of the vectors
     */
    private static float dotProductSimd(float[] x, float[] y) {
        if (x == null || y == null) {
            throw new IllegalArgumentException("Input arrays cannot be null.");
        }
        if (x.length != y.length) {
            throw new IllegalArgumentException("Input arrays must have the same length.");
        }
        // Length 0 returns 0 without touching the Vector API.
        if (x.length == 0) {
            return 0.0f;
        }

        // Initialize to 0.0, accumulate in double for high precision
        double sum = 0.0;
        int i = 0;
        final int length = x.length;

        // Vectorized loop: processes FloatVector.SPECIES_PREFERRED.length() elements at a time
        final int bound = SPECIES.loopBound(length);
        // Each lane group's products are rounded to float and reduced in float before joining the
        // double sum, while tail products are exact in double. Results can therefore differ
        // slightly with the platform's lane count.
        for (; i < bound; i += SPECIES.length()) {
            // Load elements
            FloatVector vecX = FloatVector.fromArray(SPECIES, x, i);
            FloatVector vecY = FloatVector.fromArray(SPECIES, y, i);

            // 1. Compute the product explicitly (without fused multiply)
            FloatVector product = vecX.mul(vecY);

            // 2. Reduce the product vector (horizontal sum)
            // 3. Add the reduced result to the double-precision sum
            sum += product.reduceLanes(VectorOperators.ADD);
        }

        // Scalar fallback: handles remaining elements (tail loop)
        for (; i < length; i++) {
            // Scalar operation is also non-FMA for consistency.
            sum += (double)x[i] * y[i];
        }

        // Cast the final double sum back to float
        return (float) sum;
    }

    /**
     * SIMD-optimized array addition.
     *
     * @param x First array
     * @param y Second array
     * @param result Result array (must have same length as inputs)
     */
    private static void addArraysSimd(float[] x, float[] y, float[] result) {
        // y and result must be at least as long as x. Otherwise fromArray or intoArray throws
        // IndexOutOfBoundsException, or the tail throws ArrayIndexOutOfBoundsException.
        int i = 0;
        final int length = x.length;
        final int bound = SPECIES.loopBound(length);

        // Vectorized operations
        for (; i < bound; i += SPECIES.length()) {
            FloatVector vecX = FloatVector.fromArray(SPECIES, x, i);
            FloatVector vecY = FloatVector.fromArray(SPECIES, y, i);
            vecX.add(vecY).intoArray(result, i);
        }

        // Scalar fallback for remaining elements
        for (; i < length; i++) {
            result[i] = x[i] + y[i];
        }
    }

    /**
     * SIMD-optimized array subtraction.
     *
     * @param x First array
     * @param y Second array
     * @param result Result array (must have same length as inputs)
     */
    private static void subtractArraysSimd(float[] x, float[] y, float[] result) {
        // Same length rules and tail split as addArraysSimd; it computes x minus y, so argument
        // order matters.
        int i = 0;
        final int length = x.length;
        final int bound = SPECIES.loopBound(length);

        // Vectorized operations
        for (; i < bound; i += SPECIES.length()) {
            FloatVector vecX = FloatVector.fromArray(SPECIES, x, i);
            FloatVector vecY = FloatVector.fromArray(SPECIES, y, i);
            vecX.sub(vecY).intoArray(result, i);
        }

        // Scalar fallback for remaining elements
        for (; i < length; i++) {
            result[i] = x[i] - y[i];
        }
    }

    /**
     * SIMD-optimized array scaling by scalar.
     *
     * @param x Input array
     * @param scalar Scalar value to multiply by
     * @param result Result array (must have same length as input)
     */
    private static void multiplyArrayByScalarSimd(float[] x, float scalar, float[] result) {
        int i = 0;
        final int length = x.length;
        final int bound = SPECIES.loopBound(length);
        // Broadcasting once outside the loop fills every lane with scalar, so each iteration is a
        // single multiply.
        final FloatVector scalarVec = FloatVector.broadcast(SPECIES, scalar);

        // Vectorized operations
        for (; i < bound; i += SPECIES.length()) {
            FloatVector vecX = FloatVector.fromArray(SPECIES, x, i);
            vecX.mul(scalarVec).intoArray(result, i);
        }

        // Scalar fallback for remaining elements
        for (; i < length; i++) {
            result[i] = x[i] * scalar;
        }
    }

    /**
     * Check equality of two vectors.
     *
     * Two vectors are equal if they have the same dimension
     * and identical values at each position.
     *
     * @param o Object to compare
     * @return true if vectors are identical
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another DenseFloat32Vector can be equal; a sparse vector with the same elements is
        // not.
        if (!(o instanceof DenseFloat32Vector that)) return false;
        // Arrays.equals compares bit patterns: NaN equals NaN and 0.0f differs from -0.0f, which
        // keeps equals consistent with hashCode.
        return Arrays.equals(values, that.values);
    }

    /**
     * Calculate hash code for this vector.
     *
     * Based on the values array for consistency
     * with equals().
     *
     * @return Hash code value
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    /**
     * String representation of the vector.
     *
     * Shows the dimension and at most the first 10 values,
     * followed by an ellipsis for longer vectors.
     *
     * @return String describing the vector
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DenseFloat32Vector(dim=").append(values.length).append(", values=[");

        // At most 10 values are printed so large vectors keep the string short; the dimension is
        // always shown in full.
        int maxDisplay = Math.min(values.length, 10);
        for (int i = 0; i < maxDisplay; i++) {
            if (i > 0) sb.append(", ");
            sb.append(values[i]);
        }

        if (values.length > maxDisplay) {
            sb.append(", ...");
        }

        sb.append("])");
        return sb.toString();
    }
}
