package com.lanvivio.vector;

import java.util.Arrays;
import java.util.Objects;

/**
 * Sparse float32 vector implementation optimized for high-dimensional sparse data.
 *
 * This class stores vectors using parallel arrays of indices and float32 values,
 * enabling efficient memory usage and computation for vectors with many zero elements.
 * Based on the struct-of-arrays pattern for optimal cache performance.
 *
 * <p>Key features:
 * <ul>
 *   <li>Memory-efficient storage for high-dimensional sparse vectors</li>
 *   <li>Cache-friendly struct-of-arrays layout</li>
 * </ul>
 *
 * <p>Storage format:
 * <ul>
 *   <li>Parallel arrays: indices[] for positions, values[] for float32 data</li>
 *   <li>Indices sorted in ascending order for binary search and merge operations</li>
 *   <li>Only non-zero elements stored for maximum memory efficiency</li>
 * </ul>
 */
public class SparseFloat32Vector implements Float32Vector {

    /**
     * Fixed so the serialized form stays readable while the instance fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** Sorted array of indices where non-zero values are stored */
    private int[] indices;

    /** Float32 values corresponding to each index */
    private float[] values;

    /** Number of non-zero elements in this vector */
    private int size;

    /** Total dimension of the vector */
    private int dimension;

    /**
     * Create a sparse vector with the specified initial capacity.
     *
     * @param initialCapacity Initial capacity for storing non-zero elements
     * @param dimension The total dimension of the vector
     * @throws IllegalArgumentException if capacity is negative or dimension is not positive
     */
    public SparseFloat32Vector(int initialCapacity, int dimension) {
        // Capacity 0 is allowed; ensureCapacity grows it to 1 on the first insert.
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Initial capacity must be non-negative");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("Dimension must be positive");
        }

        // Slots from size up to capacity are unused, and every reader stops at size.
        this.indices = new int[initialCapacity];
        this.values = new float[initialCapacity];
        this.size = 0;
        this.dimension = dimension;
    }

    /**
     * Create an empty sparse vector with default initial capacity.
     *
     * @param dimension The total dimension of the vector
     * @throws IllegalArgumentException if dimension is not positive
     */
    public SparseFloat32Vector(int dimension) {
        this(10, dimension); // Start with small initial capacity
    }

    /**
     * Create a sparse vector from existing arrays.
     *
     * The arrays are copied and the copies are sorted by index,
     * so the input arrays need not be sorted.
     *
     * @param indices Array of non-zero element indices
     * @param values Float32 values corresponding to indices
     * @param dimension The total dimension of the vector
     * @throws IllegalArgumentException if arrays have different lengths or dimension is not positive
     */
    public SparseFloat32Vector(int[] indices, float[] values, int dimension) {
        // Null arrays throw NullPointerException on the length read. Indices must lie in [0,
        // dimension) and be distinct; this constructor does not check that, and zero values are
        // stored as given.
        if (indices.length != values.length) {
            throw new IllegalArgumentException("Indices and values arrays must have the same length");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("Dimension must be positive");
        }

        // The arrays are copied so that the sort below never reorders the caller's arrays.
        this.indices = Arrays.copyOf(indices, indices.length);
        this.values = Arrays.copyOf(values, values.length);
        this.size = indices.length;
        this.dimension = dimension;
        // Insertion sort is stable and linear on already sorted input, as from toSparse and add;
        // reversed input costs quadratic time.
        sortElements();
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    /**
     * Get the number of non-zero elements in this vector.
     *
     * @return The count of stored non-zero elements
     */
    public int getNonZeroCount() {
        return size;
    }

    @Override
    public float get(int index) {
        if (index < 0 || index >= dimension) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Dimension: " + dimension);
        }

        // Binary search over the stored prefix costs O(log size); indices that are not stored read
        // as zero.
        int pos = findIndex(index);
        if (pos >= 0) return values[pos];
        return 0.0f;

    }


    @Override
    public void set(int index, float value) {
        if (index < 0 || index >= dimension) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Dimension: " + dimension);
        }

        int pos = findIndex(index);
        // -0.0f equals 0.0f, so setting either one removes the entry; NaN is not equal to zero and
        // is stored.
        if (pos >= 0) {
            // Index already exists
            if (value == 0.0f) {
                // Remove zero element
                removeAt(pos);
            } else {
                // Update existing value
                values[pos] = value;
            }
        } else {
            // Index doesn't exist, add if value is non-zero
            if (value != 0.0f) {
                // Decodes findIndex's result: pos -3 means insertion point 2, which keeps indices
                // ascending.
                insertAt(-pos - 1, index, value);
            }
        }
    }

    @Override
    public float dot(Float32Vector other) {
        // A null other throws NullPointerException here.
        if (dimension != other.getDimension()) {
            throw new IllegalArgumentException("Cannot compute dot product of vectors with different dimensions");
        }

        // If other is also sparse, delegate to sparse implementation
        if (other instanceof SparseFloat32Vector) {
            return dotWithSparse((SparseFloat32Vector) other);
        }

        // Convert other to dense and compute
        return dot(other.toDense());
    }

    /**
     * Optimized dot product with another sparse vector using merge algorithm.
     *
     * This method efficiently computes the dot product by traversing both
     * sparse vectors simultaneously and only multiplying overlapping indices.
     *
     * @param other The other sparse vector
     * @return The dot product as float32
     */
    private float dotWithSparse(SparseFloat32Vector other) {
        // Accumulates in float with fused multiply-add, so each step rounds once; dense-dense dots
        // sum in double and may differ slightly.
        float result = 0.0f;
        int i = 0, j = 0;

        // The merge walk assumes both index arrays are ascending. It costs O(size + other.size)
        // and stops once either side runs out, since no further overlaps can exist.
        while (i < size && j < other.size) {
            if (indices[i] < other.indices[j]) {
                i++;
            } else if (indices[i] > other.indices[j]) {
                j++;
            } else {
                // Same index, multiply values and add to result
                result = Math.fma(values[i], other.values[j], result);
                i++;
                j++;
            }
        }

        return result;
    }

    @Override
    public float dot(float[] dense) {
        if (dimension != dense.length) {
            throw new IllegalArgumentException("Cannot compute dot product of vectors with different dimensions");
        }

        // Sparse-dense dot product gathering the dense values at the stored indices
        float result = 0.0f;
        for (int i = 0; i < size; i++) {
            // dense[indices[i]] stays in range because the dimension check matches dense.length
            // and stored indices lie below dimension.
            result = Math.fma(values[i], dense[indices[i]], result);
        }

        return result;
    }

    @Override
    public float norm() {
        float sumOfSquares = 0.0f;

        // Scalar computation for sparse vectors
        for (int i = 0; i < size; i++) {
            // Sum of squares in float; {3, 4} gives 25 and a norm of 5.
            sumOfSquares = Math.fma(values[i], values[i], sumOfSquares);
        }

        return (float) Math.sqrt(sumOfSquares);
    }

    @Override
    public float[] toDense() {
        // Positions that are not stored stay 0.0f from allocation.
        float[] result = new float[dimension];
        
        // Populate only non-zero elements
        for (int i = 0; i < size; i++) {
            result[indices[i]] = values[i];
        }

        return result;
    }

    /**
     * Add another sparse vector to this one.
     *
     * Creates a new SparseFloat32Vector with the sum of both vectors.
     * Only considers indices that are non-zero in at least one vector.
     *
     * @param other The vector to add to this one
     * @return A new SparseFloat32Vector containing the sum
     * @throws IllegalArgumentException if vectors have different dimensions
     */
    public SparseFloat32Vector add(SparseFloat32Vector other) {
        if (dimension != other.dimension) {
            throw new IllegalArgumentException("Cannot add vectors with different dimensions");
        }

        // Estimate result capacity (worst case is sum of both vectors' sizes)
        int estimatedCapacity = size + other.size;
        // Worst case is no shared indices: {1, 4} and {2, 7} merge to four entries. The arrays are
        // trimmed below.
        int[] resultIndices = new int[estimatedCapacity];
        float[] resultValues = new float[estimatedCapacity];
        int resultSize = 0;

        // Merge the two sorted arrays of indices
        int i = 0, j = 0;
        while (i < size || j < other.size) {
            // Takes other's entry when this side is exhausted or its index is not smaller; the
            // inner check then separates equal indices from other-only ones.
            if (j < other.size && (i >= size || indices[i] >= other.indices[j])) {
                if (i < size && indices[i] <= other.indices[j]) {
                    // Same index in both vectors, sum them
                    float sum = values[i] + other.values[j];
                    // Only exact cancellation is dropped: {1:2, 4:3} plus {4:-3, 7:1} gives {1:2,
                    // 7:1}. Values present on one side only are copied as they are.
                    if (sum != 0.0f) {
                        resultIndices[resultSize] = indices[i];
                        resultValues[resultSize] = sum;
                        resultSize++;
                    }
                    i++;
                    j++;
                } else {
                    // Index only in other vector
                    resultIndices[resultSize] = other.indices[j];
                    resultValues[resultSize] = other.values[j];
                    resultSize++;
                    j++;
                }
            } else {
                // Index only in this vector
                resultIndices[resultSize] = indices[i];
                resultValues[resultSize] = values[i];
                resultSize++;
                i++;
            }
        }

        // Create final result with correct size
        int[] finalIndices = Arrays.copyOf(resultIndices, resultSize);
        float[] finalValues = Arrays.copyOf(resultValues, resultSize);

        // The merged output is ascending, so the constructor's sort takes one pass; the
        // constructor also copies the trimmed arrays again.
        return new SparseFloat32Vector(finalIndices, finalValues, dimension);
    }

    /**
     * Get the stored indices.
     *
     * @return Copy of the indices array
     */
    public int[] getIndices() {
        // Copies only the first size slots, leaving out spare capacity.
        return Arrays.copyOf(indices, size);
    }

    /**
     * Get the stored values.
     *
     * @return Copy of the values array
     */
    public float[] getValues() {
        return Arrays.copyOf(values, size);
    }

    /**
     * Binary search for an index in the indices array.
     *
     * @param index The index to search for
     * @return The position if found (&ge; 0), or (-(insertion point) - 1) if not found
     */
    private int findIndex(int index) {
        int low = 0;
        int high = size - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = indices[mid];

            if (midVal < index) {
                low = mid + 1;
            } else if (midVal > index) {
                high = mid - 1;
            } else {
                return mid; // Index found
            }
        }

        // Adding 1 keeps the result negative even for insertion point 0. With indices {2, 5, 9},
        // searching for 6 returns -3.
        return -(low + 1); // Index not found, return insertion point as negative
    }

    /**
     * Insert a new element at the specified position.
     *
     * @param pos Position to insert at
     * @param index Index value to insert
     * @param value Float32 value to insert
     */
    private void insertAt(int pos, int index, float value) {
        // Ensure capacity
        ensureCapacity(size + 1);

        // Shift elements to make room
        System.arraycopy(indices, pos, indices, pos + 1, size - pos);
        // System.arraycopy handles the overlapping right shift as if through a temporary copy;
        // values must move in step with indices.
        System.arraycopy(values, pos, values, pos + 1, size - pos);

        // Insert new element
        indices[pos] = index;
        values[pos] = value;
        size++;
    }

    /**
     * Remove element at the specified position.
     *
     * @param pos Position to remove
     */
    private void removeAt(int pos) {
        // Shifts left over pos; after the decrement the stale last slot lies beyond size and is
        // ignored.
        System.arraycopy(indices, pos + 1, indices, pos, size - pos - 1);
        System.arraycopy(values, pos + 1, values, pos, size - pos - 1);
        size--;
    }

    /**
     * Ensure the arrays have at least the specified capacity.
     *
     * @param minCapacity Minimum required capacity
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > indices.length) {
            // Doubling keeps inserts amortized constant time; the max covers capacity 0, where
            // doubling stays 0.
            int newCapacity = Math.max(indices.length * 2, minCapacity);
            indices = Arrays.copyOf(indices, newCapacity);
            // Both arrays are resized together so their capacities always match.
            values = Arrays.copyOf(values, newCapacity);
        }
    }

    /**
     * Insertion sort of the stored elements by ascending index.
     */
    private void sortElements() {
        for (int i = 1; i < size; i++) {
            int tempIndex = indices[i];
            float tempValue = values[i];
            int j = i;

            // Strict greater-than keeps equal indices in input order, which makes the sort stable.
            while (j > 0 && indices[j - 1] > tempIndex) {
                indices[j] = indices[j - 1];
                values[j] = values[j - 1];
                j--;
            }

            indices[j] = tempIndex;
            values[j] = tempValue;
        }
    }

    /**
     * Check equality of two sparse vectors.
     *
     * Two sparse vectors are equal if they have the same dimension, size,
     * and identical index-value pairs.
     *
     * @param o Object to compare
     * @return true if vectors are identical
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SparseFloat32Vector)) return false;
        SparseFloat32Vector that = (SparseFloat32Vector) o;

        // Capacity is ignored; only the first size slots take part.
        if (size != that.size || dimension != that.dimension) return false;

        // Compare active elements
        for (int i = 0; i < size; i++) {
            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, matching
            // Arrays.hashCode below.
            if (indices[i] != that.indices[i] ||
                Float.compare(values[i], that.values[i]) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calculate hash code for this vector.
     *
     * Based on the active elements of both arrays.
     *
     * @return Hash code value
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(size, dimension);
        // Copying to size keeps spare capacity out of the hash, consistent with equals.
        result = 31 * result + Arrays.hashCode(Arrays.copyOf(indices, size));
        result = 31 * result + Arrays.hashCode(Arrays.copyOf(values, size));
        return result;
    }

    /**
     * String representation of the sparse vector.
     *
     * Shows dimension, number of non-zero elements, and all
     * index:value pairs.
     *
     * @return String describing the vector
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SparseFloat32Vector(dim=").append(dimension)
          .append(", nonZeros=").append(size).append(", elements=[");

        for (int i = 0; i < size; i++) {
            if (i > 0) sb.append(", ");
            sb.append(indices[i]).append(":").append(values[i]);
        }

        sb.append("])");
        return sb.toString();
    }


    @Override
    public SparseFloat32Vector resized(int targetDimension) {
        // Zero passes this check, but the constructor below rejects dimension 0 with
        // IllegalArgumentException.
        if (targetDimension < 0) {
            throw new IllegalArgumentException("targetDimension must be >= 0");
        }
        // Keep only the elements whose index fits in the new dimension
        int pos = findIndex(targetDimension);
        // Because indices are ascending, the insertion point counts the entries below
        // targetDimension. A found index equals targetDimension and is out of range, so it is
        // dropped too. With {1, 4, 9}, target 5 keeps 2 entries and target 4 keeps 1.
        int keep = pos >= 0 ? pos : -pos - 1;
        SparseFloat32Vector newVector = new SparseFloat32Vector(keep, targetDimension);
        System.arraycopy(this.indices, 0, newVector.indices, 0, keep);
        System.arraycopy(this.values, 0, newVector.values, 0, keep);
        // Sets size directly; the copied prefix is already sorted, so no sort is needed.
        newVector.size = keep;
        return newVector;
    }
}
