/*
 * Static entry points for moving Gloop objects into and out of Avro. Each writer derives a Schema
 * from the object through GloopToAvroUtils.getSchema and passes it to a GloopDatumWriter over a
 * binary, JSON or data-file encoding. Each reader rebuilds the object from an Avro data file
 * through a GloopDatumReader, which can optionally be given a GloopResolver. schemaToGloopObject
 * builds an empty Gloop object from a schema through GloopData. sanitiseName rewrites names so
 * that Avro accepts them.
 */
package io.toro.gloop.avro;

import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.file.SeekableByteArrayInput;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;

public final class AvroUtils{

    public static void writeValidatingBinary( GloopObject object, OutputStream outputStream ) throws IOException
    {
        // The binary encoder buffers its output, so the flush at the end is what pushes the bytes
        // to the stream.
        Encoder encoder = EncoderFactory.get().binaryEncoder( outputStream, null );
        Schema schema = GloopToAvroUtils.getSchema( object );
        // The validating encoder checks each write call against the schema, so a datum that
        // doesn't match the schema fails with an Avro exception while it is being written.
        encoder = EncoderFactory.get().validatingEncoder( schema, encoder );
        new GloopDatumWriter( schema ).write( object, encoder );
        encoder.flush();
    }

    public static void writeJson( GloopObject object, boolean pretty, OutputStream outputStream ) throws IOException
    {
        Encoder encoder = EncoderFactory.get().jsonEncoder( GloopToAvroUtils.getSchema( object ), outputStream, pretty );
        new GloopDatumWriter( GloopToAvroUtils.getSchema( object ) ).write( object, encoder );
        encoder.flush();
    }

    public static String writeJsonString( GloopObject gloopObject, boolean pretty ) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeJson( gloopObject, pretty, bos );
        // Avro's JSON encoder writes UTF-8.
        return new String( bos.toByteArray(), StandardCharsets.UTF_8 );
    }

    public static void writeAvroData( GloopObject gloopObject, OutputStream outputStream ) throws IOException{
        Schema schema = GloopToAvroUtils.getSchema( gloopObject );
        // Closing the writer at the end of the try block writes the last block and also closes the
        // caller's stream.
        try( DataFileWriter<GloopObject> dataFileWriter = new DataFileWriter<>( new GloopDatumWriter( schema ) ) ){
            // 32 bytes is the smallest sync interval Avro accepts, so blocks and sync markers are
            // written as often as possible.
            dataFileWriter.setSyncInterval( 32 );
            dataFileWriter.create( schema, outputStream );
            dataFileWriter.append( gloopObject );
        }
    }

    public static GloopObject readAvroData( File file ) throws IOException{
        // Every readAvroData overload returns only the first datum in the file, and any later
        // records are ignored.
        try( DataFileReader<GloopObject> dataFileReader = new DataFileReader<>( file, new GloopDatumReader() ) ){
            return dataFileReader.next();
        }
    }

    public static GloopObject readAvroData( File file, GloopResolver resolver ) throws IOException{
        try( DataFileReader<GloopObject> dataFileReader = new DataFileReader<>( file, new GloopDatumReader( resolver ) ) ){
            return dataFileReader.next();
        }
    }

    /**
     * The byte-array overloads wrap the array in a SeekableByteArrayInput because DataFileReader
     * needs seekable input.
     */
    public static GloopObject readAvroData( byte[] bytes ) throws IOException{
        try( DataFileReader<GloopObject> dataFileReader = new DataFileReader<>( new SeekableByteArrayInput( bytes ), new GloopDatumReader() ) ){
            return dataFileReader.next();
        }
    }

    public static GloopObject readAvroData( byte[] bytes, GloopResolver resolver ) throws IOException{
        try( DataFileReader<GloopObject> dataFileReader = new DataFileReader<>( new SeekableByteArrayInput( bytes ), new GloopDatumReader( resolver ) ) ){
            return dataFileReader.next();
        }
    }

    public static GloopObject schemaToGloopObject( Schema schema, GloopResolver resolver )
    {
        return new GloopData( resolver ).getGloopObject( schema );
    }

    /**
     * Without a resolver, any GloopModel built from a RECORD schema gets a null resolver.
     */
    public static GloopObject schemaToGloopObject( Schema schema )
    {
        return new GloopData().getGloopObject( schema );
    }

    public static String sanitiseName( String name ){
        // Replaces characters that are not valid in Avro names, so that generating a Schema doesn't fail with a SchemaParseException
        int length = name.length();
        // An empty name can't be repaired, so it fails with the same exception type that Avro's
        // own name check uses.
        if( length == 0 ){
            throw new SchemaParseException( "Empty name" );
        }
        char first = name.charAt( 0 );
        // Character.isLetter accepts any Unicode letter, not only ASCII. For example, "1a-b" first
        // becomes "Ga-b", then the loop turns '-' into 'G', giving "GaGb". The length never
        // changes.
        if( !Character.isLetter( first ) && first != '_' ){
            name = "G" + name.substring( 1 );
        }

        char[] result = name.toCharArray();
        for( int i = 1; i < length; i++ ){
            char realChar = result[ i ];
            if( !Character.isLetterOrDigit( realChar ) && realChar != '_' )
                result[ i ] = 'G';
        }
        return new String( result );
    }
}
