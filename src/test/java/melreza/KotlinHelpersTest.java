/*
 * Pins the behaviour of small helpers: iterating an array, copying a collection to an array when
 * its size and iterator disagree, mapping a primitive's Kotlin class to a Java class, and
 * recording a suppressed exception.
 */
package melreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import exceptions.android.AndroidSuppressor;
import kotlin.jvm.internal.Reflection;
import tornevel.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric: AndroidSuppressor reads android.os.Build, which must be the sandbox's.
@RunWith(RobolectricTestRunner.class)
public class KotlinHelpersTest {

    /** A collection whose iterator gives more elements than its size says. */
    private static AbstractCollection<Object> sizedWrong(List<Object> items, int claimedSize) {
        // size and iterator disagree on purpose, so the copy shows which of the two it follows.
        return new AbstractCollection<Object>() {
            @Override public Iterator<Object> iterator() { return items.iterator(); }
            @Override public int size() { return claimedSize; }
        };
    }

    @Test
    public void helpersKeepTheirBehaviour() {
        Iterator<String> iterator = ArrayIteratorKt.iterator(new String[] {"a", "b"});
        assertEquals("a", iterator.next());
        assertEquals("b", iterator.next());
        assertFalse(iterator.hasNext());
        // Reading past the last element throws NoSuchElementException rather than returning null.
        try {
            iterator.next();
            fail("past the end");
        } catch (NoSuchElementException expected) {
        }

        List<Object> items = Arrays.asList(1, 2, 3, 4, 5);
        // size says 2 but the iterator gives 5, and all five are copied; below, size says 4 but
        // only 2 come, and the array is cut to 2.
        assertArrayEquals(items.toArray(), CollectionToArrayKt.toArray(sizedWrong(items, 2)));
        assertArrayEquals(new Object[] {1, 2}, CollectionToArrayKt.toArray(sizedWrong(items.subList(0, 2), 4)));

        // The Kotlin class of int maps back to the boxed Integer class, not to int.class.
        assertSame(Integer.class, JvmClassMappingKt.getJavaClass(Reflection.getOrCreateKotlinClass(int.class)));

        Throwable cause = new RuntimeException("cause");
        Throwable other = new IllegalStateException("other");
        // other is attached to cause as its only suppressed exception.
        new AndroidSuppressor().suppress(cause, other);
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
    }
}
