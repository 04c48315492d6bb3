/*
 * Holds one character value with optional lower and upper bounds; the class only stores the bounds
 * and applies no conversion to values.
 */
package io.toro.gloop.object.property;

/** A single character, with optional bounds. */
public class GloopChar extends GloopObject<Character> implements XmlAttributable
{
    private Character min;
    private Character max;

    public Character getMin(){ return min; }

    public void setMin( Character min ){ this.min = min; }

    public Character getMax(){ return max; }

    public void setMax( Character max ){ this.max = max; }
}
