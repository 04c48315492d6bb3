package io.toro.gloop.object.property;

/** A long number; a value or default given as text is parsed. */
public class GloopLong extends GloopNumber<Long>
{
    @Override
    protected Object convert( Object value ){ return value instanceof String ? Long.valueOf( (String) value ) : value; }
}
