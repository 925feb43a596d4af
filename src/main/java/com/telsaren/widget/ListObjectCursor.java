/*
 * Holds graph objects in an in-memory list and walks them like a database cursor. Callers append
 * batches with addObjects, move with moveToFirst, moveToNext or moveToPosition, and read with
 * getCurrent. The position starts at -1, before the first object, and moves keep it between -1 and
 * the count. The complete, afterLast and closed flags are plain state that callers set and read,
 * and no move or read checks them.
 */
package com.telsaren.widget;

import android.database.CursorIndexOutOfBoundsException;

import com.telsaren.model.GraphObject;

import java.util.ArrayList;
import java.util.Collection;

class ListObjectCursor<T extends GraphObject> implements ObjectCursor<T> {
    private int position = -1;
    private boolean closed = false;
    private ArrayList<T> objects = new ArrayList<T>();
    private boolean afterLast = false;
    private boolean complete = false;

    ListObjectCursor() {
    }

    /**
     * Copies position, closed and complete and puts the same elements into a new list, so later
     * additions to either cursor leave the other unchanged; afterLast is not copied and starts
     * false.
     */
    ListObjectCursor(ListObjectCursor<T> source) {
        this.position = source.position;
        this.closed = source.closed;
        this.objects = new ArrayList<T>();
        this.objects.addAll(source.objects);
        this.complete = source.complete;
    }

    public void addObjects(Collection<T> objects, boolean complete) {
        this.objects.addAll(objects);
        // The OR keeps complete true once any batch reports it, even if later batches pass false;
        // only setComplete can clear it again.
        this.complete |= complete;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public boolean isAfterLast() {
        return afterLast;
    }

    /**
     * This flag is independent of the position: moving past the end does not set it, and moving
     * back does not clear it.
     */
    public void setAfterLast(boolean flag) {
        afterLast = flag;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * A target outside the list parks the position just outside it and returns false; with 3
     * objects, moveToPosition(5) sets 3, and moveToNext from there asks for 4 and stays at 3, so a
     * loop on moveToNext ends cleanly.
     */
    public boolean moveToPosition(int position) {
        boolean result = false;
        int count = getCount();
        // Make sure position isn't past the end of the cursor
        if (position >= count) {
            this.position = count;
        }
        // Make sure position isn't before the beginning of the cursor
        else if (position < 0) {
            this.position = -1;
        }
        // Otherwise, get proper position
        else {
            this.position = position;
            result = true;
        }

        return result;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public T getCurrent() {
        // Reading while parked at -1 or at the count throws instead of returning null, so callers
        // must check the result of the last move first.
        if (position < 0) {
            throw new CursorIndexOutOfBoundsException("Before first object.");
        } else if (position >= objects.size()) {
            throw new CursorIndexOutOfBoundsException("After last object.");
        }
        return objects.get(position);
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
