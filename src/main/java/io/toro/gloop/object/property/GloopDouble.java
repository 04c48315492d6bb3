package io.toro.gloop.object.property;

/** A double number; a value or default given as text is parsed. */
public class GloopDouble extends GloopNumber<Double>
{
    @Override
    protected Object convert( Object value ){ return value instanceof String ? Double.valueOf( (String) value ) : value; }
}
