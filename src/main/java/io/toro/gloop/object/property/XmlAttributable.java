package io.toro.gloop.object.property;

/** A simple kind that can be written as an XML attribute rather than an element. */
public interface XmlAttributable
{
    boolean getXmlAttribute();

    void setXmlAttribute( boolean xmlAttribute );
}
