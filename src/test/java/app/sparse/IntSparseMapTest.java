package app.sparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntSparseMapTest {

    @Test
    public void putAppendAndGetKeepKeysInOrder() {
        IntSparseMap<String> map = new IntSparseMap<>(0);
        map.put(30, "c");
        map.put(10, "a");
        map.append(40, "d");
        map.append(20, "b"); // not above the last key: goes through put
        map.put(10, "A");
        for (int i = 50; i < 80; i++) {
            map.append(i, "n" + i); // grows past the first capacity
        }

        assertEquals(34, map.size());
        assertEquals("A", map.get(10));
        assertEquals("b", map.get(20));
        assertEquals("n79", map.get(79));
        assertNull(map.get(15));
        assertEquals(10, map.keyAt(0));
        assertEquals(20, map.keyAt(1));
        assertEquals(30, map.keyAt(2));
        assertEquals(40, map.keyAt(3));
        assertEquals(50, map.keyAt(4));
    }
}
