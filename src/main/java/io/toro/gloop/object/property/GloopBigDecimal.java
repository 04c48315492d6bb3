package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A big decimal number. */
public class GloopBigDecimal extends GloopNumber<BigDecimal>
{
}
