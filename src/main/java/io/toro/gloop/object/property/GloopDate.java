/*
 * Holds a date plus optional text formats and an XML schema type name; any Date subclass set as a
 * value or default is copied to a plain Date.
 */
package io.toro.gloop.object.property;

import java.util.Date;
import java.util.List;

/** A date; any Date subclass is kept as a plain java.util.Date. */
public class GloopDate extends GloopObject<Date> implements XmlAttributable, GloopObjectXmlType
{
    private List<String> dateFormats;
    private String xmlType;

    public List<String> getDateFormats(){ return dateFormats; }

    public void setDateFormats( List<String> dateFormats ){ this.dateFormats = dateFormats; }

    @Override
    public String getXmlType(){ return xmlType; }

    public void setXmlType( String xmlType ){ this.xmlType = xmlType; }

    @Override
    protected Object convert( Object value ){
        // The exact-class check copies a subclass instance with time 1000 into new Date(1000); a
        // plain Date keeps its identity, and null or other values pass unchanged.
        return value instanceof Date && value.getClass() != Date.class ? new Date( ( (Date) value ).getTime() ) : value;
    }
}
