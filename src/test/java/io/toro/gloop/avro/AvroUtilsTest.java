/*
 * Round-trips Gloop models through Avro. The static helpers build named properties, models, arrays
 * and optional properties, and person() builds one model that uses every kind. The tests turn such
 * models into schemas with GloopToAvroUtils.getSchema, write them as validating binary, JSON or
 * Avro data files through AvroUtils, and read them back with GloopDatumReader or
 * AvroUtils.readAvroData. assertPerson is the shared check that a read-back person holds every
 * value person() put in. An array whose value is a cursor can be consumed only once, so each write
 * needs a fresh cursor.
 */
package io.toro.gloop.avro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.resolver.GloopResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.apache.avro.io.DecoderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroUtilsTest
{
    /**
     * Sets the name before the value, because setValue runs the kind's convert and a model keys
     * its children by name; it returns the same object with its own type so calls can be nested.
     */
    static <T extends GloopObject<?>> T property( T object, String name, Object value ){
        object.setName( name );
        object.setValue( value );
        return object;
    }

    /**
     * addChild keys each child by its name, so children must be named first; a second child with
     * the same name takes the first one's place in the order.
     */
    static GloopModel model( String name, GloopObject<?>... properties ){
        GloopModel model = new GloopModel();
        model.setName( name );
        Arrays.stream( properties ).forEach( model::addChild );
        return model;
    }

    /**
     * Marks the property as an array, so setValue stores a converted list or a cursor instead of a
     * single value.
     */
    static <T extends GloopObject<?>> T array( T object ){
        object.setArray( true );
        return object;
    }

    /**
     * Marks the property as nullable; the schema test expects such a property to become a union
     * whose second branch is null.
     */
    static <T extends GloopObject<?>> T optional( T object ){
        object.setAllowNull( true );
        return object;
    }

    /**
     * Builds one order line with a single sku string, used as an array item and as a cursor item.
     */
    static GloopModel line( String sku ){
        return model( "line", property( new GloopString(), "sku", sku ) );
    }

    /** A string, int, BigDecimal, Date, char, byte[], nested model, string arrays, model array and optional property. */
    static GloopModel person(){
        // The array model's own sku property (value null) describes each item, and its List value
        // holds two separate line models; setValue copies that list into a new ArrayList.
        GloopModel lines = property( array( model( "lines", property( new GloopString(), "sku", null ) ) ), "lines",
                List.of( line( "A1" ), line( "B2" ) ) );
        return model( "person",
                property( new GloopString(), "name", "Ann" ),
                property( new GloopInteger(), "age", 30 ),
                property( new GloopBigDecimal(), "balance", new BigDecimal( "1.50" ) ),
                property( new GloopDate(), "born", new Date( 1000 ) ),
                property( new GloopChar(), "grade", 'A' ),
                property( new GloopByteArray(), "photo", new byte[]{ 1, 2 } ),
                model( "address", property( new GloopString(), "city", "Cebu" ) ),
                property( array( new GloopString() ), "tags", List.of( "x", "y" ) ),
                property( array( new GloopString() ), "aliases", List.of() ),
                lines,
                property( optional( new GloopString() ), "nick", null ) );
    }

    /**
     * Every address gets the same reference, so models with different names or parents can be
     * checked for sharing one record schema.
     */
    static GloopModel address( String name, String street ){
        GloopModel address = model( name, property( new GloopString(), "street", street ) );
        address.setReference( "acme.Address" );
        return address;
    }

    /**
     * Runs any of the AvroUtils writers against an in-memory stream, so tests can compare or read
     * back the raw bytes.
     */
    static byte[] bytes( GloopObject<?> object, IoWriter writer ) throws IOException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write( object, out );
        return out.toByteArray();
    }

    /**
     * Lets writer method references that throw IOException be passed around, which the standard
     * java.util.function types cannot declare.
     */
    interface IoWriter
    {
        void write( GloopObject<?> object, OutputStream out ) throws IOException;
    }

    /**
     * Avro binary carries no schema, so the writer schema must be supplied; passing a different
     * reader schema exercises Avro schema resolution, and the null first argument asks for a fresh
     * datum.
     */
    static GloopModel readBinary( byte[] bytes, Schema writer, Schema reader ) throws IOException{
        return (GloopModel) new GloopDatumReader( writer, reader ).read( null, DecoderFactory.get().binaryDecoder( bytes, null ) );
    }

    /**
     * get returns plain values for simple properties but the GloopObject itself for models and
     * arrays, hence the casts and getValue calls; the empty aliases array must come back as an
     * empty list, not null.
     */
    static void assertPerson( GloopObject<?> read ){
        GloopModel person = (GloopModel) read;
        assertEquals( "person", person.getName() );
        assertEquals( "Ann", person.get( "name" ) );
        assertEquals( 30, person.get( "age" ) );
        assertEquals( new BigDecimal( "1.50" ), person.get( "balance" ) );
        assertEquals( new Date( 1000 ), person.get( "born" ) );
        assertEquals( 'A', person.get( "grade" ) );
        assertArrayEquals( new byte[]{ 1, 2 }, (byte[]) person.get( "photo" ) );
        assertEquals( "Cebu", ( (GloopModel) person.get( "address" ) ).get( "city" ) );
        assertEquals( List.of( "x", "y" ), ( (GloopObject<?>) person.get( "tags" ) ).getValue() );
        assertEquals( List.of(), ( (GloopObject<?>) person.get( "aliases" ) ).getValue() );
        List<?> lines = (List<?>) ( (GloopObject<?>) person.get( "lines" ) ).getValue();
        assertEquals( "B2", ( (GloopModel) lines.get( 1 ) ).get( "sku" ) );
        assertNull( person.get( "nick" ) );
    }

    @Test
    void getSchemaBuildsRecordWithGloopTypesUnionsArraysAndSharedReferences(){
        Schema schema = GloopToAvroUtils.getSchema( person() );
        assertEquals( "person", schema.getName() );
        // The expected encodings differ by kind: BigDecimal keeps its kind in a gloop-type prop,
        // while Date uses a logical type named gloop-date.
        assertEquals( "gloop-big-decimal", schema.getField( "balance" ).schema().getProp( "gloop-type" ) );
        assertEquals( "gloop-date", schema.getField( "born" ).schema().getLogicalType().getName() );
        assertEquals( Schema.Type.RECORD, schema.getField( "address" ).schema().getType() );
        assertEquals( Schema.Type.STRING, schema.getField( "tags" ).schema().getElementType().getType() );
        assertEquals( "sku", schema.getField( "lines" ).schema().getElementType().getFields().get( 0 ).name() );
        // An optional property is expected to become a union whose second branch is null.
        assertEquals( Schema.Type.NULL, schema.getField( "nick" ).schema().getTypes().get( 1 ).getType() );

        // Both addresses share acme.Address under different parents; assertSame requires the very
        // same Schema object, not just an equal one.
        Schema shared = GloopToAvroUtils.getSchema( model( "contact", model( "home", address( "address", "1 Main" ) ),
                model( "work", address( "address", "2 High" ) ) ) );
        assertSame( shared.getField( "home" ).schema().getField( "address" ).schema(),
                shared.getField( "work" ).schema().getField( "address" ).schema() );
    }

    @Test
    void validatingBinaryReadsBackWithWriterAndNewerReaderSchema() throws IOException{
        GloopModel person = person();
        Schema writer = GloopToAvroUtils.getSchema( person );
        // writeValidatingBinary writes only the datum, so reading it back needs the schema from
        // getSchema.
        byte[] bytes = bytes( person, AvroUtils::writeValidatingBinary );
        assertPerson( new GloopDatumReader( writer ).read( null, DecoderFactory.get().binaryDecoder( bytes, null ) ) );

        // level is added after the bytes were written, so the newer reader schema has a field the
        // data lacks; its text default "7", parsed by GloopInteger.convert, must fill it as 7.
        GloopInteger level = property( new GloopInteger(), "level", null );
        level.setDefaultValue( "7" );
        person.addChild( level );
        GloopModel newer = readBinary( bytes, writer, GloopToAvroUtils.getSchema( person ) );
        assertPerson( newer );
        assertEquals( 7, newer.get( "level" ) );

        // put sets null on the non-optional name, and the validating writer is expected to throw
        // NullPointerException rather than write it.
        person.put( "name", null );
        assertThrows( NullPointerException.class, () -> AvroUtils.writeValidatingBinary( person, new ByteArrayOutputStream() ) );
    }

    @Test
    void writesJsonCompactAndPretty() throws IOException{
        GloopModel person = model( "person", property( new GloopString(), "name", "Jos\u00e9 \u20ac" ),
                property( optional( new GloopInteger() ), "age", 30 ) );
        // Compact JSON keeps the non-ASCII characters as they are and wraps the optional int in an
        // object keyed by its branch type, giving {"int":30}.
        assertEquals( "{\"name\":\"Jos\u00e9 \u20ac\",\"age\":{\"int\":30}}", AvroUtils.writeJsonString( person, false ) );
        // The stream writer must produce exactly the same text, encoded as UTF-8 bytes.
        assertEquals( AvroUtils.writeJsonString( person, false ), new String( bytes( person,
                ( o, out ) -> AvroUtils.writeJson( o, false, out ) ), StandardCharsets.UTF_8 ) );
        // Pretty output puts each field on its own indented line, with spaces around the colon.
        assertTrue( AvroUtils.writeJsonString( person, true ).contains( "\n  \"name\" : \"Jos\u00e9 \u20ac\"" ) );
    }

    @Test
    void dataFileReadsBackFromBytesAndFileAndWritesAgain( @TempDir Path dir ) throws IOException{
        // A data file embeds its schema, so readAvroData needs no schema argument.
        byte[] data = bytes( person(), AvroUtils::writeAvroData );
        GloopObject<?> fromBytes = AvroUtils.readAvroData( data );
        assertPerson( fromBytes );

        File file = dir.resolve( "person.avro" ).toFile();
        try( FileOutputStream out = new FileOutputStream( file ) ){
            // The read-back model is written again, so a model built by reading must write just as
            // a hand-built one does.
            AvroUtils.writeAvroData( fromBytes, out );
        }
        assertPerson( AvroUtils.readAvroData( file ) );
    }

    @Test
    void resolverOverloadsHandResolverToEveryModel( @TempDir Path dir ) throws IOException{
        // An empty anonymous resolver is enough because only identity is checked.
        GloopResolver resolver = new GloopResolver(){};
        byte[] data = bytes( person(), AvroUtils::writeAvroData );
        File file = dir.resolve( "person.avro" ).toFile();
        Files.write( file.toPath(), data );
        // Both the byte-array and the file overload must hand the same resolver to the root, to a
        // nested model and to a model inside an array.
        for( GloopObject<?> read : List.of( AvroUtils.readAvroData( data, resolver ), AvroUtils.readAvroData( file, resolver ) ) ){
            GloopModel person = (GloopModel) read;
            assertSame( resolver, person.getResolver() );
            assertSame( resolver, ( (GloopModel) person.get( "address" ) ).getResolver() );
            List<?> lines = (List<?>) ( (GloopObject<?>) person.get( "lines" ) ).getValue();
            assertSame( resolver, ( (GloopModel) lines.get( 0 ) ).getResolver() );
        }
        // Without a resolver argument, read models keep a null resolver.
        assertNull( ( (GloopModel) AvroUtils.readAvroData( data ) ).getResolver() );
    }

    @Test
    void schemaToGloopObjectReadsGloopPropertiesEnumsUnionsAndArrays(){
        // A record's gloop-prefixed props map to model settings, and its namespace becomes the
        // model's reference.
        Schema schema = new Schema.Parser().parse( "{\"type\":\"record\",\"name\":\"order\",\"namespace\":\"acme\","
                + "\"gloop-allow-extra-properties\":\"true\",\"gloop-comments\":\"An order\",\"fields\":[]}" );
        GloopModel order = (GloopModel) AvroUtils.schemaToGloopObject( schema );
        assertEquals( "order", order.getName() );
        assertEquals( "acme", order.getReference() );
        assertEquals( "An order", order.getComments() );
        assertTrue( order.getAllowExtraProperties() );

        // An enum becomes a string whose choices are the symbols, whose default is the enum
        // default, and which does not allow other values.
        GloopString color = (GloopString) AvroUtils.schemaToGloopObject( new Schema.Parser().parse(
                "{\"type\":\"enum\",\"name\":\"color\",\"symbols\":[\"RED\",\"GREEN\"],\"default\":\"GREEN\"}" ) );
        assertEquals( List.of( "RED", "GREEN" ), color.getChoices() );
        assertEquals( "GREEN", color.getDefaultValue() );
        assertFalse( color.isAllowOtherValues() );

        // A union with null gives a nullable property of the first branch's kind; gloop-min
        // becomes BigDecimal 1, and the text default becomes Integer 30, since
        // GloopInteger.convert parses text.
        GloopObject<?> count = AvroUtils.schemaToGloopObject( new Schema.Parser().parse(
                "[{\"type\":\"int\",\"gloop-min\":\"1\",\"gloop-default-value\":\"30\"},\"null\"]" ) );
        assertInstanceOf( GloopInteger.class, count );
        assertTrue( count.isAllowNull() );
        assertEquals( new BigDecimal( "1" ), ( (GloopInteger) count ).getMin() );
        assertEquals( 30, count.getDefaultValue() );

        // An array schema gives an array property of its item's kind, here a long tagged
        // gloop-date, together with the array's size limit.
        GloopObject<?> dates = AvroUtils.schemaToGloopObject( new Schema.Parser().parse(
                "{\"type\":\"array\",\"items\":{\"type\":\"long\",\"gloop-type\":\"gloop-date\"},\"gloop-max-array-size\":\"3\"}" ) );
        assertInstanceOf( GloopDate.class, dates );
        assertTrue( dates.isArray() );
        assertEquals( 3, dates.getMaxArraySize() );
    }

    @Test
    void sanitiseNameReplacesInvalidCharactersAndRefusesEmpty(){
        // The expected results are that "1a-b" becomes "GaGb", an already valid name stays
        // unchanged, and an empty name throws SchemaParseException.
        assertEquals( "GaGb", AvroUtils.sanitiseName( "1a-b" ) );
        assertEquals( "_a1", AvroUtils.sanitiseName( "_a1" ) );
        assertThrows( SchemaParseException.class, () -> AvroUtils.sanitiseName( "" ) );
    }

    /**
     * Builds a one-shot cursor over fixed items: nextRecord advances the iterator, and getValue
     * returns the last item moved to, or null before the first move.
     */
    static GloopCursor cursor( Object... items ){
        Iterator<Object> iterator = List.of( items ).iterator();
        return new GloopCursor(){
            Object value;

            @Override public boolean hasNext(){ return iterator.hasNext(); }

            @Override public void nextRecord(){ value = iterator.next(); }

            @Override public Object getValue(){ return value; }
        };
    }

    /**
     * Collects the sku of each item model from an array property as returned by GloopModel.get.
     */
    static List<Object> skus( Object lines ){
        return ( (List<?>) ( (GloopObject<?>) lines ).getValue() ).stream().map( line -> ( (GloopModel) line ).get( "sku" ) )
                .collect( Collectors.toList() );
    }

    @Test
    void cursorArraysAreWrittenItemByItemWithTheElementSchema() throws IOException{
        // The array's own sku property, not its items, defines the element record, so the schema
        // is built while the value is still empty.
        GloopModel lines = array( model( "lines", property( new GloopString(), "sku", null ) ) );
        GloopModel order = model( "order", lines );
        Schema schema = GloopToAvroUtils.getSchema( order );

        // A cursor is used up by one write, so each of the three writers gets a new cursor with
        // the same items.
        lines.setValue( cursor( line( "A1" ), line( "B2" ) ) );
        assertEquals( List.of( "A1", "B2" ), skus( readBinary( bytes( order, AvroUtils::writeValidatingBinary ), schema, schema ).get( "lines" ) ) );
        lines.setValue( cursor( line( "A1" ), line( "B2" ) ) );
        assertEquals( "{\"lines\":[{\"sku\":\"A1\"},{\"sku\":\"B2\"}]}", AvroUtils.writeJsonString( order, false ) );
        lines.setValue( cursor( line( "A1" ), line( "B2" ) ) );
        assertEquals( List.of( "A1", "B2" ), skus( ( (GloopModel) AvroUtils.readAvroData( bytes( order, AvroUtils::writeAvroData ) ) ).get( "lines" ) ) );

        // A cursor-valued array can also be written as the top-level object, with an array of line
        // records as its schema.
        lines.setValue( cursor( line( "C3" ) ) );
        byte[] topLevel = bytes( lines, AvroUtils::writeValidatingBinary );
        Schema arraySchema = GloopToAvroUtils.getSchema( lines );
        assertEquals( List.of( "C3" ), skus( new GloopDatumReader( arraySchema ).read( null, DecoderFactory.get().binaryDecoder( topLevel, null ) ) ) );
    }

    @Test
    void sanitisedNamesOfArraysAndNullOptionalsReadBack() throws IOException{
        // Hyphens are not allowed in Avro names, so these names are sanitised in the schema;
        // reading back must still restore the original names, in order, for a plain array, a
        // nullable array and a null optional.
        GloopModel contact = model( "contact",
                property( array( new GloopString() ), "phone-numbers", List.of( "111", "222" ) ),
                property( optional( array( new GloopString() ) ), "fax-numbers", List.of( "333" ) ),
                property( optional( new GloopString() ), "nick-name", null ) );
        GloopModel read = (GloopModel) AvroUtils.readAvroData( bytes( contact, AvroUtils::writeAvroData ) );
        assertEquals( List.of( "phone-numbers", "fax-numbers", "nick-name" ),
                read.getGloopProperties().stream().map( GloopObject::getName ).collect( Collectors.toList() ) );
        assertEquals( List.of( "111", "222" ), ( (GloopObject<?>) read.get( "phone-numbers" ) ).getValue() );
        assertEquals( List.of( "333" ), ( (GloopObject<?>) read.get( "fax-numbers" ) ).getValue() );
    }

    @Test
    void modelsSharingAReferenceReadBackUnderTheirOwnNamesAndComments() throws IOException{
        // Both models share the acme.Address reference, yet each must read back with its own
        // property name, street and comments.
        GloopModel home = address( "home-addr", "1 Main" );
        GloopModel work = address( "work-addr", "2 High" );
        home.setComments( "Home" );
        work.setComments( "Work" );
        GloopModel read = (GloopModel) AvroUtils.readAvroData( bytes( model( "contact", home, work ), AvroUtils::writeAvroData ) );
        GloopModel readHome = (GloopModel) read.get( "home-addr" ), readWork = (GloopModel) read.get( "work-addr" );
        assertEquals( List.of( "1 Main", "Home", "2 High", "Work" ),
                List.of( readHome.get( "street" ), readHome.getComments(), readWork.get( "street" ), readWork.getComments() ) );
    }

    @Test
    void sizeLengthAndXmlAttributeMetadataSurviveTheSchema(){
        // Sets array size bounds, string length bounds and the XML attribute flag together, to
        // check that each survives a schema round trip with no data written.
        GloopString codes = array( new GloopString() );
        codes.setName( "codes" );
        codes.setMinArraySize( 1 );
        codes.setMaxArraySize( 3 );
        codes.setMinLength( 2 );
        codes.setMaxLength( 5 );
        codes.setXmlAttribute( true );
        GloopString read = (GloopString) AvroUtils.schemaToGloopObject( GloopToAvroUtils.getSchema( codes ) );
        // Compares all four bounds in one assertion, expecting 1, 3, 2 and 5 in that order.
        assertEquals( List.of( 1, 3, 2, 5 ), List.of( read.getMinArraySize(), read.getMaxArraySize(), read.getMinLength(), read.getMaxLength() ) );
        assertTrue( read.getXmlAttribute() );
    }
}
