/*
 * Declares cursor-style traversal that yields typed GraphObject items instead of rows, with a
 * count, an end check and close.
 */
package com.telsaren.widget;

import com.telsaren.model.GraphObject;

/**
 * A cursor over objects instead of rows.
 */
interface ObjectCursor<T extends GraphObject> {
    boolean isAfterLast();

    int getCount();

    boolean moveToFirst();

    boolean moveToNext();

    T getCurrent();

    void close();
}
