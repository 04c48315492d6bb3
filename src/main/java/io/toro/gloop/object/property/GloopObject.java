package io.toro.gloop.object.property;

import io.toro.gloop.object.cursor.GloopCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every Gloop kind: a named, typed property holding a value, or a list of values when it
 * is an array.
 *
 * @param <T> the Java type of one value of this kind
 */
public abstract class GloopObject<T>
{
    private String name;
    private String alias;
    private boolean array;
    private boolean allowNull;
    private Integer minArraySize;
    private Integer maxArraySize;
    private String comments;
    private String namespaceUri;
    private String outputExpression;
    private String validationExpression;
    private boolean xmlAttribute;
    private Object defaultValue;
    private Object value;

    public String getName(){ return name; }

    public void setName( String name ){ this.name = name; }

    /** The alias, or the name when no alias is set. */
    public String getAlias(){ return alias == null ? name : alias; }

    public void setAlias( String alias ){ this.alias = alias; }

    public boolean isArray(){ return array; }

    public void setArray( boolean array ){ this.array = array; }

    public boolean getAllowNull(){ return allowNull; }

    public boolean isAllowNull(){ return allowNull; }

    public void setAllowNull( boolean allowNull ){ this.allowNull = allowNull; }

    public Integer getMinArraySize(){ return minArraySize; }

    public void setMinArraySize( Integer minArraySize ){ this.minArraySize = minArraySize; }

    public Integer getMaxArraySize(){ return maxArraySize; }

    public void setMaxArraySize( Integer maxArraySize ){ this.maxArraySize = maxArraySize; }

    public String getComments(){ return comments; }

    public void setComments( String comments ){ this.comments = comments; }

    public String getNamespaceUri(){ return namespaceUri; }

    public void setNamespaceUri( String namespaceUri ){ this.namespaceUri = namespaceUri; }

    public String getOutputExpression(){ return outputExpression; }

    public void setOutputExpression( String outputExpression ){ this.outputExpression = outputExpression; }

    public String getValidationExpression(){ return validationExpression; }

    public void setValidationExpression( String validationExpression ){ this.validationExpression = validationExpression; }

    /** Held here for the kinds that implement {@link XmlAttributable}. */
    public boolean getXmlAttribute(){ return xmlAttribute; }

    public void setXmlAttribute( boolean xmlAttribute ){ this.xmlAttribute = xmlAttribute; }

    public Object getDefaultValue(){ return defaultValue; }

    /** Text is kept in this kind's own value type where the kind converts it (see {@link #convert}). */
    public void setDefaultValue( Object defaultValue ){ this.defaultValue = convert( defaultValue ); }

    /** One value, a list of values for an array, a {@link GloopCursor}, or null. */
    public Object getValue(){ return value; }

    /**
     * Sets the value. Given another GloopObject, takes over its value, an empty list for an array
     * that holds none. Each value of a list is converted to this kind's own type.
     */
    public void setValue( Object value ){
        if( value instanceof GloopObject ){
            GloopObject<?> other = (GloopObject<?>) value;
            value = other.getValue() == null && other.isArray() ? new ArrayList<>() : other.getValue();
        }
        if( value instanceof List ){
            List<Object> items = new ArrayList<>();
            for( Object item : (List<?>) value )
                items.add( convert( item ) );
            value = items;
        } else if( !( value instanceof GloopCursor ) )
            value = convert( value );
        this.value = value;
    }

    /** Sets the array item at index, growing the list as needed. */
    @SuppressWarnings( "unchecked" )
    public void putAt( int index, Object item ){
        if( !( value instanceof List ) )
            value = new ArrayList<>();
        List<Object> items = (List<Object>) value;
        while( items.size() <= index )
            items.add( null );
        items.set( index, convert( item ) );
    }

    /**
     * Turns a value as Avro or a caller hands it in (null included) into this kind's own Java
     * type. Unknown forms are kept as they are.
     */
    protected Object convert( Object value ){ return value; }
}
