package io.toro.gloop.object.property;

import java.nio.ByteBuffer;

/** A byte array; Avro's plain bytes arrive as a ByteBuffer and are kept as byte[]. */
public class GloopByteArray extends GloopObject<byte[]> implements XmlAttributable
{
    @Override
    protected Object convert( Object value ){
        if( !( value instanceof ByteBuffer ) )
            return value;
        ByteBuffer buffer = ( (ByteBuffer) value ).duplicate();
        byte[] bytes = new byte[ buffer.remaining() ];
        buffer.get( bytes );
        return bytes;
    }
}
