package io.toro.gloop.object.property;

/** A byte number. */
public class GloopByte extends GloopNumber<Byte>
{
}
