package io.toro.gloop.object.property;

/** A short number. */
public class GloopShort extends GloopNumber<Short>
{
}
