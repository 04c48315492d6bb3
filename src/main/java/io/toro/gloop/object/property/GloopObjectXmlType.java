package io.toro.gloop.object.property;

/** A kind that names the XML schema type it maps to. */
public interface GloopObjectXmlType
{
    String getXmlType();
}
