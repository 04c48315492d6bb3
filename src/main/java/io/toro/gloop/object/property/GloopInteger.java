package io.toro.gloop.object.property;

/** An integer number; a value or default given as text is parsed. */
public class GloopInteger extends GloopNumber<Integer>
{
    @Override
    protected Object convert( Object value ){ return value instanceof String ? Integer.valueOf( (String) value ) : value; }
}
