package io.toro.gloop.object.property;

/** A float number; a value or default given as text is parsed. */
public class GloopFloat extends GloopNumber<Float>
{
    @Override
    protected Object convert( Object value ){ return value instanceof String ? Float.valueOf( (String) value ) : value; }
}
