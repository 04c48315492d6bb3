/*
 * Holds a string value that may be limited to a list of choices, with optional length bounds and
 * an XML type name. Values and defaults pass through convert, so any text form is stored as
 * String. When allowOtherValues is false, values are meant to come only from the choices.
 */
package io.toro.gloop.object.property;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.generic.GenericData;

/**
 * A string, optionally picked from choices. Avro's Utf8 and enum symbols are kept as String.
 */
public class GloopString extends GloopObject<String> implements GloopChoicesObject<String>, GloopObjectXmlType, XmlAttributable
{
    /**
     * Starts empty, and setChoices replaces null with a new empty list, so getChoices never
     * returns null.
     */
    private List<String> choices = new ArrayList<>();
    /**
     * Defaults to false; a string read from an Avro enum is expected to keep it false.
     */
    private boolean allowOtherValues;
    private Integer minLength;
    private Integer maxLength;
    private String xmlType;

    @Override
    public List<String> getChoices(){ return choices; }

    @Override
    public void setChoices( List<String> choices ){ this.choices = choices == null ? new ArrayList<>() : choices; }

    @Override
    public boolean getAllowOtherValues(){ return allowOtherValues; }

    @Override
    public boolean isAllowOtherValues(){ return allowOtherValues; }

    @Override
    public void setAllowOtherValues( boolean allowOtherValues ){ this.allowOtherValues = allowOtherValues; }

    public Integer getMinLength(){ return minLength; }

    public void setMinLength( Integer minLength ){ this.minLength = minLength; }

    public Integer getMaxLength(){ return maxLength; }

    public void setMaxLength( Integer maxLength ){ this.maxLength = maxLength; }

    @Override
    public String getXmlType(){ return xmlType; }

    public void setXmlType( String xmlType ){ this.xmlType = xmlType; }

    @Override
    protected Object convert( Object value ){
        // Any CharSequence, such as a StringBuilder or Avro Utf8, and any enum symbol become their
        // toString text; null and other objects are stored unchanged.
        return value instanceof CharSequence || value instanceof GenericData.EnumSymbol ? value.toString() : value;
    }
}
