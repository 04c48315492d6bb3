package io.toro.gloop.object.property;

/** A value of any Java class, named by its class name. */
public class GloopObjectObject extends GloopObject<Object>
{
    private String objectClassName;

    public String getObjectClassName(){ return objectClassName; }

    public void setObjectClassName( String objectClassName ){ this.objectClassName = objectClassName; }
}
