/*
 * Robolectric tests of ListObjectCursor's position rules. A new cursor sits before the first
 * object, and moves past either end return false and leave the position just outside the list.
 * Calling getCurrent there throws CursorIndexOutOfBoundsException with a message naming the side.
 * The tests also cover the sticky complete flag and the copy constructor.
 */
package com.telsaren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.CursorIndexOutOfBoundsException;

import com.telsaren.model.GraphObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Example: a ListObjectCursor walked from first to past the end, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class ListObjectCursorExampleTest {
    /**
     * An empty GraphObject whose instances are told apart only by identity, hence assertSame.
     */
    static class Item implements GraphObject {
    }

    private final Item a = new Item(), b = new Item(), c = new Item();

    /**
     * fail() is reached only if getCurrent does not throw, and the exact message is compared.
     */
    private static void assertThrowsAt(ListObjectCursor<Item> cursor, String message) {
        try {
            cursor.getCurrent();
            fail();
        } catch (CursorIndexOutOfBoundsException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void walksTheListThenStaysAtTheEnd() {
        ListObjectCursor<Item> cursor = new ListObjectCursor<>();
        cursor.addObjects(Arrays.asList(a, b, c), false);
        assertThrowsAt(cursor, "Before first object.");
        List<Item> seen = new ArrayList<>();
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) seen.add(cursor.getCurrent());
        assertEquals(Arrays.asList(a, b, c), seen);
        assertFalse(cursor.moveToNext());
        assertThrowsAt(cursor, "After last object.");
        // isAfterLast stays false after walking off the end, because it reports a flag set by
        // setAfterLast rather than the position.
        assertFalse(cursor.isAfterLast());
        cursor.close();
        assertTrue(cursor.isClosed());
    }

    @Test
    public void clampsOutOfRangePositions() {
        ListObjectCursor<Item> cursor = new ListObjectCursor<>();
        cursor.addObjects(Arrays.asList(a, b, c), false);
        // Position 7 of three objects returns false and leaves the cursor after the last, so
        // moveToNext also fails. Position -5 leaves it before the first, so moveToNext then lands
        // on a.
        assertFalse(cursor.moveToPosition(7));
        assertThrowsAt(cursor, "After last object.");
        assertFalse(cursor.moveToNext());
        assertFalse(cursor.moveToPosition(-5));
        assertTrue(cursor.moveToNext());
        assertSame(a, cursor.getCurrent());
        assertFalse(new ListObjectCursor<Item>().moveToFirst());
    }

    @Test
    public void completeIsStickyAndCopiesKeepTheirOwnList() {
        ListObjectCursor<Item> cursor = new ListObjectCursor<>();
        // complete, once set by one add, survives a later add with false; only setComplete(false)
        // clears it.
        cursor.addObjects(Collections.singletonList(a), true);
        cursor.addObjects(Collections.singletonList(b), false);
        assertTrue(cursor.isComplete());
        cursor.moveToPosition(1);
        cursor.close();

        // The copy takes the complete and closed flags and the position, index 1 holding b, but
        // has its own list. Adding c grows the copy to 3 while the original stays at 2.
        ListObjectCursor<Item> copy = new ListObjectCursor<>(cursor);
        assertTrue(copy.isComplete());
        assertTrue(copy.isClosed());
        assertSame(b, copy.getCurrent());
        copy.addObjects(Collections.singletonList(c), false);
        assertEquals(3, copy.getCount());
        assertEquals(2, cursor.getCount());

        cursor.setComplete(false);
        assertFalse(cursor.isComplete());
        cursor.setAfterLast(true);
        assertTrue(cursor.isAfterLast());
    }
}
