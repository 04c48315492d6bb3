package io.toro.gloop.object.cursor;

/**
 * Streams the items of an array one by one, so that they need not all be held at once. Callers
 * implement it and set it as an array property's value.
 */
public interface GloopCursor
{
    /** Whether another item follows. */
    boolean hasNext();

    /** Moves to the next item. */
    void nextRecord();

    /** The item moved to last. */
    Object getValue();
}
