package io.toro.gloop.object.property;

import io.toro.gloop.resolver.GloopResolver;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model: named properties kept in the order they were added. A null model (value set to null)
 * still knows its properties. An array model's value is the list of item models, or a cursor;
 * its own properties describe each item.
 */
public class GloopModel extends GloopObject<GloopModel>
{
    private final Map<String, GloopObject<?>> properties = new LinkedHashMap<>();
    private boolean nullModel;
    private GloopResolver resolver;
    private String reference;
    private boolean allowExtraProperties;

    public GloopResolver getResolver(){ return resolver; }

    public void setResolver( GloopResolver resolver ){ this.resolver = resolver; }

    public String getReference(){ return reference; }

    public void setReference( String reference ){ this.reference = reference; }

    public boolean getAllowExtraProperties(){ return allowExtraProperties; }

    public void setAllowExtraProperties( boolean allowExtraProperties ){ this.allowExtraProperties = allowExtraProperties; }

    /** Adds the property, replacing one of the same name in its place. */
    public void addChild( GloopObject<?> child ){ properties.put( child.getName(), child ); }

    /** The properties; for an array model that has none, its first item's. */
    public Collection<GloopObject<?>> getGloopProperties(){
        Object items = super.getValue();
        if( properties.isEmpty() && isArray() && items instanceof List && !( (List<?>) items ).isEmpty()
                && ( (List<?>) items ).get( 0 ) instanceof GloopModel )
            return ( (GloopModel) ( (List<?>) items ).get( 0 ) ).getGloopProperties();
        return properties.values();
    }

    /**
     * The named property as the Avro writer takes it: a model or array property itself, a simple
     * property's plain value, and null when that value is null or there is no such property.
     */
    public Object get( String name ){
        GloopObject<?> property = properties.get( name );
        if( property == null || property.getValue() == null )
            return null;
        return property instanceof GloopModel || property.isArray() ? property : property.getValue();
    }

    /** Sets the named property's value; there is nothing to set when the model has no such property. */
    public void put( String name, Object value ){
        GloopObject<?> property = properties.get( name );
        if( property != null )
            property.setValue( value );
    }

    /** An array model's items; otherwise the properties, or null for a null model. */
    @Override
    public Object getValue(){
        if( isArray() )
            return super.getValue();
        return nullModel ? null : properties;
    }

    /** For a model that is not an array, null makes it a null model and a GloopModel hands over its properties. */
    @Override
    public void setValue( Object value ){
        if( isArray() ){
            super.setValue( value );
            return;
        }
        nullModel = value == null;
        if( value instanceof GloopModel )
            ( (GloopModel) value ).properties.values().forEach( this::addChild );
    }
}
