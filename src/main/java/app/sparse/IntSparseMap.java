package app.sparse;

/**
 * Sorted int-keyed map kept in two parallel arrays. keys[0..count) stay in ascending order, and
 * every lookup binary-searches that range.
 */
public class IntSparseMap<E> implements Cloneable {

    /**
     * Marks a removed slot. Such an entry keeps its key, so key order, and with it binary search,
     * still holds.
     */
    private static final Object TOMBSTONE = new Object();

    private int[] keys;
    private Object[] values;
  
    private int count;
    /**
     * When set, slots below count may hold TOMBSTONE. size and the index-based reads compact
     * first, so their indices cover only live entries.
     */
    private boolean needsCompact = false;

    /**
     * Creates a new IntSparseMap containing no mappings.
     */
    public IntSparseMap() {
        // The default capacity of 10 goes through idealCapacity, so the real array length may
        // differ.
        this(10);
    }

    /**
     * Creates a new IntSparseMap containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public IntSparseMap(int initialCapacity) {
        if (initialCapacity == 0) {
            // Shared empty arrays; the first insertion grows them to idealCapacity(1).
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealCapacity(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * Slides live entries left in their existing order, so keys stay sorted, and nulls the vacated
     * slots so they keep no references. Afterwards count equals the number of live entries and no
     * TOMBSTONE remains below it.
     */
    private void compact() {
        int n = count;
        int[] keys = this.keys;
        Object[] values = this.values;

        // Moves the live entries to the front, dropping removed ones.
        int src = 0;
        int dst = 0;
        for (src = 0; src < n; src++) {
            Object val = values[src];
            if (val != TOMBSTONE) {
                if (src != dst) {
                    keys[dst] = keys[src];
                    values[dst] = val;
                    values[src] = null;
                }
                dst++;
            }
        }
        needsCompact = false;
        count = dst;
    }

    /**
     * Puts a key/value pair into the array, optimizing for the case where
     * the key is greater than all existing keys in the array.
     */
    public void append(int key, E value) {
        int n = count;
        // A key not above the current last one would break ascending order, so it goes through
        // put. This also covers a key already present.
        if (n != 0 && key <= keys[n - 1]) {
            put(key, value);
            return;
        }
        // Compacting first can free a slot and so avoid allocating larger arrays.
        if (needsCompact && n >= keys.length) {
            compact();
        }
        n = count;
        if (n >= keys.length) {
            int newSize = ArrayUtils.idealCapacity(n + 1);
            int[] nkeys = new int[newSize];
            Object[] nvalues = new Object[newSize];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }
        keys[n] = key;
        values[n] = value;
        count = n + 1;
    }

    /**
     * Removes all key-value mappings from this map.
     */
    public void clear() {
        // Drops value references so they can be collected. Keys and capacity stay as they are.
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        count = 0;
        needsCompact = false;
    }

    /**
     * Creates a copy of this map.
     * Note that value objects are not themselves cloned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IntSparseMap<E> clone() {
        IntSparseMap<E> clone = null;
        try{
            clone = (IntSparseMap<E>) super.clone();
        }catch (CloneNotSupportedException ex){
            throw new AssertionError(ex);
        }
        // super.clone shares the arrays, so both are copied; otherwise a put on one map would show
        // in the other. count and needsCompact carry over from super.clone.
        clone.keys = keys.clone();
        clone.values = values.clone();
        return clone;
    }

    /**
     * Gets the value mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */

    public E get(int key) {
        return getOrDefault(key, null);
    }

    /**
     * Gets the value mapped from the specified key, or the specified default value
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E getOrDefault(int key, E valueIfKeyNotFound) {
        int i = ArrayUtils.binarySearch(keys, count, key);
        // A key still found under TOMBSTONE counts as absent.
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        }
        return (E) values[i];
    }

    /**
     * Returns the index for which {@link #valueAt} would return the
     * specified value (compared by identity), or -1 if no such
     * value is stored.
     */
    public int indexOfValue(E value) {
        // Compacts first so the returned index matches keyAt and valueAt. Values compare by
        // reference, so a null argument matches the first stored null.
        if (needsCompact) {
            compact();
        }
        int n = count;
        for (int i = 0; i < n; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * map stores.
     * <p>
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        // index must be below size(). Compacting here makes the index count live entries only.
        if (needsCompact) {
            compact();
        }
        return keys[index];
    }


    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, E value) {
        int i = ArrayUtils.binarySearch(keys, count, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is the complement of the insertion point. For example, keys
            // {2, 5, 9} and key 7 give -3, and ~(-3) = 2.
            i = ~i;
            // A removed slot exactly at the insertion point can take the key without shifting,
            // because its neighbours already bracket it.
            if (i < count && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            // Compaction happens only when the arrays are full. It moves entries, hence the second
            // search.
            if (needsCompact && count >= keys.length) {
                compact();

                // Search again because indices may have changed.
                i = ~ArrayUtils.binarySearch(keys, count, key);
            }

            int n = count;
            if (n >= keys.length) {
                int newSize = ArrayUtils.idealCapacity(n + 1);

                int[] nkeys = new int[newSize];
                Object[] nvalues = new Object[newSize];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts [i, n) one place right to open slot i; arraycopy handles the overlapping
            // range.
            if (n - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, n - i);
                System.arraycopy(values, i, values, i + 1, count - i);
            }
            keys[i] = key;
            values[i] = value;
            count++;
        }
    }

    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size() {
        if (needsCompact) {
            compact();
        }

        return count;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * map stores.
     * <p>
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsCompact) {
            compact();
        }
        return (E) values[index];
    }

    @Override
    public String toString() {
        int sz = size();
        if (sz <= 0) {
            return "{}";
        }
        // Guesses about 28 chars per entry; the builder grows if this is exceeded.
        StringBuilder buffer = new StringBuilder(sz * 28);
        buffer.append('{');
        for (int i = 0; i < sz; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map holding itself would otherwise recurse through toString without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        return buffer.append('}').toString();
    }

}
