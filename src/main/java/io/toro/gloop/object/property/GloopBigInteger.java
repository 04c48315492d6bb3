package io.toro.gloop.object.property;

import java.math.BigInteger;

/** A big integer number. */
public class GloopBigInteger extends GloopNumber<BigInteger>
{
}
