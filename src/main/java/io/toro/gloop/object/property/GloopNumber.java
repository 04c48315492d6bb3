package io.toro.gloop.object.property;

import java.math.BigDecimal;

/**
 * Base of the number kinds, with optional bounds.
 *
 * @param <T> the Java type of one value of this kind
 */
public abstract class GloopNumber<T extends Number> extends GloopObject<T> implements XmlAttributable
{
    private BigDecimal min;
    private BigDecimal max;

    public BigDecimal getMin(){ return min; }

    public void setMin( BigDecimal min ){ this.min = min; }

    public BigDecimal getMax(){ return max; }

    public void setMax( BigDecimal max ){ this.max = max; }
}
