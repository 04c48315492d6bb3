package io.toro.gloop.object.property;

/** A boolean; a value or default given as text is parsed. */
public class GloopBoolean extends GloopObject<Boolean> implements XmlAttributable
{
    @Override
    protected Object convert( Object value ){ return value instanceof String ? Boolean.valueOf( (String) value ) : value; }
}
