/*
 * Avro GenericData model that reads and writes Gloop objects directly. Records are GloopModel
 * instances accessed by field name, and every new record or array is built as an empty Gloop
 * object shaped by its schema. getGloopObject does the core work: it maps an Avro type to a Gloop
 * property class, uses gloop-type to tell chars, dates, big decimals and big integers apart from
 * plain ints, longs and strings, and then copies the gloop-* schema properties onto the result.
 * Each constructor adds five logical type conversions so that those Gloop value types travel
 * through Avro as ints, longs, strings and bytes. The resolver, when one is given, goes to every
 * GloopModel built here.
 */
package io.toro.gloop.avro;

import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBigInteger;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopChoicesObject;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopDouble;
import io.toro.gloop.object.property.GloopFloat;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.object.property.XmlAttributable;
import io.toro.gloop.resolver.GloopResolver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings( {"WeakerAccess", "unused"} )
public class GloopData extends GenericData
{
    // Null for the constructors that take no resolver. It is passed to every GloopModel created
    // for a RECORD schema.
    private final GloopResolver resolver;

    public GloopData()
    {
        resolver = null;
        addConverters();
    }

    public GloopData( final ClassLoader classLoader )
    {
        super( classLoader );
        resolver = null;
        addConverters();
    }

    public GloopData( final GloopResolver resolver )
    {
        this.resolver = resolver;
        addConverters();
    }

    public GloopData( GloopResolver resolver, final ClassLoader classLoader )
    {
        super( classLoader );
        this.resolver = resolver;
        addConverters();
    }

    // Each call creates fresh conversion objects, but the logical type factories behind them are
    // registered with Avro only once per class, through each conversion's static flag.
    private void addConverters()
    {
        addLogicalTypeConversion( new GloopBigDecimalConversion() );
        addLogicalTypeConversion( new GloopBigIntegerConversion() );
        addLogicalTypeConversion( new GloopByteArrayConversion() );
        addLogicalTypeConversion( new GloopCharConversion() );
        addLogicalTypeConversion( new GloopDateConversion() );
    }

    protected GloopResolver getResolver(){ return resolver; }

    @Override
    public Object getField( Object record, String name, int position )
    {
        // Field position is ignored for GloopModel records, which are read by field name. Any
        // other record falls back to GenericData's positional access.
        if( record instanceof GloopModel ){
            return ((GloopModel)record).get( name );

        } else {
            return super.getField( record, name, position );
        }
    }

    @Override
    public void setField( Object record, String name, int position, Object value )
    {
        // Mirrors getField: values go into a GloopModel by name, so reading and writing address
        // fields the same way.
        if( record instanceof GloopModel )
            ((GloopModel)record).put( name, value );
        else
            super.setField( record, name, position, value );
    }

    @Override
    public int resolveUnion( Schema union, Object datum )
    {
        // Unions are only supported in Gloop when there are two types, the second of which is NULL
        if( union.getTypes() == null || union.getTypes().isEmpty() )
            throw new RuntimeException( "Don't know how to convert union schema with no types to Gloop Object" );
        // Only a two-branch union whose second branch is null is accepted, for example
        // ["string","null"]. Both ["null","string"] and three-branch unions throw.
        if( union.getTypes().size() != 2 )
            throw new RuntimeException( "Don't know how to convert union schema with other than 2 types to Gloop Object. Types: " + union.getTypes() );
        Schema nullSchema =  union.getTypes().get( 1 );
        if( nullSchema.getType() != Schema.Type.NULL )
            throw new RuntimeException( "Don't know how to convert union schema when first isn't of type NULL. Types: " + union.getTypes() );

        // A GloopModel is judged by the value it wraps, so a model holding null selects the null
        // branch.
        if( datum instanceof GloopModel )
            datum = ( (GloopModel)datum ).getValue();
        // The result is a branch index: 1 for the trailing null branch, 0 for the value branch.
        return datum == null ?  1 :  0;
    }

    @Override
    public Object newRecord( Object old, Schema schema )
    {
        // The object Avro offers for reuse is ignored. Each record read gets a fresh Gloop object
        // built from the schema, so it carries that schema's gloop-* settings.
        return getGloopObject( schema );
    }

    @Override
    public Object newArray( Object old, int size, Schema schema )
    {
        // For an ARRAY schema, getGloopObject returns the element's Gloop object flagged as an
        // array, so the requested size plays no part.
        return getGloopObject( schema );
    }

    // Gloop objects are identified by their own name
    @Override
    protected String getSchemaName( Object datum )
    {
        if( datum instanceof GloopObject )
            return ( (GloopObject) datum ).getName();
        return super.getSchemaName( datum );
    }

    // Builds an empty Gloop object for the schema, recursing for arrays and unions. For example, a
    // union ["long","null"] whose long has gloop-type gloop-date recurses into LONG, becomes a
    // GloopDate with its date properties applied, and then has allowNull set.
    GloopObject getGloopObject( Schema schema )
    {
        GloopObject result;
        switch( schema.getType() ){
            case ARRAY:
                // The element's Gloop object stands for the whole array. After setArray marks it,
                // the properties of the ARRAY schema itself are applied below, after the element's
                // own properties.
                result = getGloopObject( schema.getElementType() );
                result.setArray( true );
                break;
            case BOOLEAN:
                result = new GloopBoolean();
                break;
            case BYTES:
                result = new GloopByteArray();
                break;
            case DOUBLE:
                result = new GloopDouble();
                break;
            case ENUM:
                // An enum becomes a string restricted to the enum symbols. The choices block below
                // may replace these choices.
                GloopString enumResult = new GloopString();
                enumResult.setChoices( schema.getEnumSymbols() );
                result = enumResult;
                break;
            case FIXED:
                throw new RuntimeException( "Don't know how to handle fixed yet" );
            case FLOAT:
                result = new GloopFloat();
                break;
            case INT:
                result = new GloopInteger();
                // gloop-type separates a char stored as its int code from a plain int. Any other
                // gloop-type value leaves a GloopInteger.
                if( GloopAvroConstants.CHAR.equals( schema.getProp( GloopAvroConstants.TYPE ) ) )
                    result = new GloopChar();
                break;
            case LONG:
                result = new GloopLong();
                // A long tagged gloop-date holds epoch milliseconds, matching GloopDateConversion.
                if( GloopAvroConstants.DATE.equals( schema.getProp( GloopAvroConstants.TYPE ) ) )
                    result = new GloopDate();
                break;
            case MAP:
                throw new RuntimeException( "Don't know how to handle maps yet" );
            case UNION:
                if( schema.getTypes() == null || schema.getTypes().isEmpty() )
                    throw new RuntimeException( "Don't know how to convert union schema with no types to Gloop Object" );
                if( schema.getTypes().size() != 2 )
                    throw new RuntimeException( "Don't know how to convert union schema with other than 2 types to Gloop Object. Types: " + schema.getTypes() );
                Schema firstSchema =  schema.getTypes().get( 0 );
                Schema secondSchema =  schema.getTypes().get( 1 );
                // This case returns at once, so properties on the union schema itself are never
                // applied. Only the first branch's own properties reach the result.
                GloopObject gloopObject = getGloopObject( firstSchema );
                if( secondSchema.getType() == Schema.Type.NULL )
                    gloopObject.setAllowNull( true );
                return gloopObject;
            case NULL:
                result = new GloopObjectObject(); // Generic object, as a null schema carries no value type
                break;
            case RECORD:
                GloopModel model = new GloopModel();
                model.setResolver( resolver );
                // The Avro namespace, when set, becomes the model's reference, and the model
                // shares this instance's resolver.
                if( schema.getNamespace() != null )
                    model.setReference( schema.getNamespace() );
                result = model;
                break;
            case STRING:
                result = new GloopString();
                // A string tagged gloop-big-decimal or gloop-big-integer carries the number as
                // text, matching the string-based conversions below.
                if( GloopAvroConstants.BIG_DECIMAL.equals( schema.getProp( GloopAvroConstants.TYPE ) ) )
                    result = new GloopBigDecimal();
                else if( GloopAvroConstants.BIG_INTEGER.equals( schema.getProp( GloopAvroConstants.TYPE ) ) )
                    result = new GloopBigInteger();
                break;
            default: throw new AvroRuntimeException( "Unknown type: " + schema.getType() );
        }

        // See: AvroUtils.sanitiseName
        if( schema.getType() == Schema.Type.RECORD )
            nameGloopObject( result, schema.getName(), schema );

        // Array size limits are carried as schema properties
        if( schema.getType() == Schema.Type.ARRAY ){
            // Sizes are parsed only when NumberUtils.isCreatable accepts the text. An absent
            // property is null and is skipped.
            String maxArraySizeText = schema.getProp( GloopAvroConstants.MAX_ARRAY_SIZE ),
                    minArraySizeText = schema.getProp( GloopAvroConstants.MIN_ARRAY_SIZE );
            if( NumberUtils.isCreatable( maxArraySizeText ) )
                result.setMaxArraySize( Integer.parseInt( maxArraySizeText ) );
            if( NumberUtils.isCreatable( minArraySizeText ) )
                result.setMinArraySize( Integer.parseInt( minArraySizeText ) );
        }

        // This and the following simple properties are copied only when non-blank, so an empty or
        // whitespace value leaves the object's existing setting.
        String commentText = schema.getProp( GloopAvroConstants.COMMENTS );
        if( StringUtils.isNotBlank( commentText ) )
            result.setComments( commentText );

        String defaultValueText = schema.getProp( GloopAvroConstants.DEFAULT_VALUE );
        if( StringUtils.isNotBlank( defaultValueText ) )
            result.setDefaultValue( defaultValueText );

        String namespaceUriText = schema.getProp( GloopAvroConstants.NAMESPACE_URI );
        if( StringUtils.isNotBlank( namespaceUriText ) )
            result.setNamespaceUri( namespaceUriText );

        String outputExpressionText = schema.getProp( GloopAvroConstants.OUTPUT_EXPRESSION );
        if( StringUtils.isNotBlank( outputExpressionText ) )
            result.setOutputExpression( outputExpressionText );

        String validationExpressionText = schema.getProp( GloopAvroConstants.VALIDATION_EXPRESSION );
        if( StringUtils.isNotBlank( validationExpressionText ) )
            result.setValidationExpression( validationExpressionText );

        // max and min are read once and interpreted by the class of the result: as a first
        // character for GloopChar and as a BigDecimal for GloopNumber.
        String maxText = schema.getProp( GloopAvroConstants.MAX );
        String minText = schema.getProp( GloopAvroConstants.MIN );
        if( result instanceof GloopChar ){
            GloopChar gloopChar = (GloopChar) result;
            // Only the first character counts, for example a max of "zz" sets 'z'.
            if( StringUtils.isNotBlank( maxText ) )
                gloopChar.setMax( maxText.charAt( 0 ) );
            if( StringUtils.isNotBlank( minText ) )
                gloopChar.setMin( minText.charAt( 0 ) );
        }

        if( result instanceof GloopChoicesObject ){
            GloopChoicesObject choicesObject = (GloopChoicesObject) result;
            // An explicit gloop-choices list overrides the enum symbols and also allows values
            // outside the list. An Avro enum without that list stays closed and takes the enum's
            // default symbol, which may be null.
            if( schema.getObjectProp( GloopAvroConstants.CHOICES ) instanceof List ){
                //noinspection unchecked
                choicesObject.setChoices( ( (List<String>)schema.getObjectProp( GloopAvroConstants.CHOICES ) ) );
                choicesObject.setAllowOtherValues( true );
            } else if( schema.getType() == Schema.Type.ENUM ){
                choicesObject.setChoices( schema.getEnumSymbols() );
                choicesObject.setDefaultValue( schema.getEnumDefault() );
            }
        }

        if( result instanceof GloopDate ){
            GloopDate gloopDate = (GloopDate) result;
            String xmlTypeText = schema.getProp( GloopAvroConstants.XML_TYPE );
            // gloop-date-formats is applied only when the schema holds it as a JSON array, and any
            // other shape is ignored.
            if( schema.getObjectProp( GloopAvroConstants.DATE_FORMATS ) instanceof List ){
                //noinspection unchecked
                gloopDate.setDateFormats( ( (List<String>)schema.getObjectProp( GloopAvroConstants.DATE_FORMATS ) ) );
            }
            if( StringUtils.isNotBlank( xmlTypeText ) )
                gloopDate.setXmlType( xmlTypeText );
        }

        if( result instanceof GloopModel ){
            GloopModel gloopModel = (GloopModel) result;
            String allowExtraPropertiesText = schema.getProp( GloopAvroConstants.ALLOW_EXTRA_PROPERTIES );
            // Only the exact text "true" turns extra properties on, so "TRUE" or "yes" leaves them
            // off.
            if( "true".equals( allowExtraPropertiesText ) )
                gloopModel.setAllowExtraProperties( true );
        }
        if( result instanceof GloopNumber ){
            GloopNumber gloopNumber = (GloopNumber) result;
            // Parsed with the BigDecimal constructor, so a non-numeric max or min throws
            // NumberFormatException.
            if( StringUtils.isNotBlank( maxText ) )
                gloopNumber.setMax( new BigDecimal( maxText ) );
            if( StringUtils.isNotBlank( minText ) )
                gloopNumber.setMin( new BigDecimal( minText ) );
        }
        if( result instanceof GloopObjectObject ){
            GloopObjectObject objectObject = (GloopObjectObject) result;
            String objectClassNameText = schema.getProp( GloopAvroConstants.OBJECT_CLASS_NAME );
            // Only a non-blank class name is copied, so a NULL schema without
            // gloop-object-class-name keeps the generic object's default.
            if( StringUtils.isNotBlank( objectClassNameText ) )
                objectObject.setObjectClassName( objectClassNameText );
        }

        if( result instanceof GloopString ){
            GloopString stringResult = (GloopString) result;
            String maxLengthText = schema.getProp( GloopAvroConstants.MAX_LENGTH ),
                    minLengthText = schema.getProp( GloopAvroConstants.MIN_LENGTH ),
                    xmlTypeText = schema.getProp( GloopAvroConstants.XML_TYPE );

            // Same isCreatable rule as the array sizes above, so missing lengths are skipped.
            if( NumberUtils.isCreatable( maxLengthText ) )
                stringResult.setMaxLength( Integer.parseInt( maxLengthText ) );
            if( NumberUtils.isCreatable( minLengthText ) )
                stringResult.setMinLength( Integer.parseInt( minLengthText ) );

            if( StringUtils.isNotBlank( xmlTypeText ) )
                stringResult.setXmlType( xmlTypeText );
        }

        if( result instanceof XmlAttributable ){
            XmlAttributable xmlAttributable = (XmlAttributable) result;
            // As with extra properties, only the exact text "true" marks the object as an XML
            // attribute.
            if( "true".equals( schema.getProp( GloopAvroConstants.XML_ATTRIBUTE ) ) )
                xmlAttributable.setXmlAttribute( true );
        }

        return result;
    }

    // An explicit gloop-name wins over the sanitised Avro name. sanitiseName still runs first, so
    // an empty original name throws even when gloop-name is set. For example, a record named "1st"
    // with no gloop-name is named "Gst".
    protected static void nameGloopObject( GloopObject object, String originalName, Schema schema ){
        String name = AvroUtils.sanitiseName( originalName );
        String schemaName = schema.getProp( GloopAvroConstants.NAME );

        if( StringUtils.isNotBlank( schemaName ) )
            object.setName( schemaName );
        else
            object.setName( name );

        String alias = schema.getProp( GloopAvroConstants.ALIAS );
        if( StringUtils.isNotBlank( alias ) )
            object.setAlias( alias );
    }

    // Carries BigDecimal values as Avro strings in toString form, which the BigDecimal string
    // constructor reads back with the same unscaled value and scale.
    private static class GloopBigDecimalConversion extends Conversion<BigDecimal>{

        /**
         * Shared by every instance of this class, so the factory is registered in Avro's global
         * LogicalTypes registry only on the first construction.
         */
        private static boolean initialised = false;

        public GloopBigDecimalConversion(){
            if( !initialised ){
                // The factory builds a logical type with this conversion's name and attaches it to
                // the schema being read. Schemas tagged with that logicalType therefore resolve to
                // a type that GenericData can pair with this conversion.
                LogicalTypes.register( getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory()
                {
                    @SuppressWarnings( "NullableProblems" )
                    @Override
                    public LogicalType fromSchema( Schema schema )
                    {
                        LogicalType result = new LogicalType( getLogicalTypeName() );
                        result.addToSchema( schema );
                        return result;
                    }
                } );
                initialised = true;
            }
        }
        @Override public Class<BigDecimal> getConvertedType() { return BigDecimal.class; }

        @Override public String getLogicalTypeName() { return GloopAvroConstants.BIG_DECIMAL; }

        @Override public BigDecimal fromCharSequence( CharSequence value, Schema schema, LogicalType type ){ return new BigDecimal( value.toString() ); }

        @Override public CharSequence toCharSequence( BigDecimal value, Schema schema, LogicalType type ){ return value.toString(); }
    }

    // Carries BigInteger values as decimal text in Avro strings, for example 12345678901234567890
    // is written as "12345678901234567890".
    public static class GloopBigIntegerConversion extends Conversion<BigInteger>{

        private static boolean initialised = false;

        public GloopBigIntegerConversion(){

            if( !initialised ){
                LogicalTypes.register( getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory()
                {
                    @SuppressWarnings( "NullableProblems" )
                    @Override
                    public LogicalType fromSchema( Schema schema )
                    {
                        LogicalType result = new LogicalType( getLogicalTypeName() );
                        result.addToSchema( schema );
                        return result;
                    }
                } );
                initialised = true;
            }
        }
        @Override public Class<BigInteger> getConvertedType() { return BigInteger.class; }

        @Override public String getLogicalTypeName() { return GloopAvroConstants.BIG_INTEGER; }

        @Override public BigInteger fromCharSequence( CharSequence value, Schema schema, LogicalType type ){ return new BigInteger( value.toString() ); }

        @Override public CharSequence toCharSequence( BigInteger value, Schema schema, LogicalType type ){ return value.toString(); }
    }

    // Carries byte arrays as Avro bytes. toBytes wraps the array in a ByteBuffer, and fromBytes
    // hands back the buffer's backing array.
    public static class GloopByteArrayConversion extends Conversion<byte[]>{

        /**
         * Same once-per-class registration flag as in GloopBigDecimalConversion.
         */
        private static boolean initialised = false;

        public GloopByteArrayConversion(){

            if( !initialised ){
                LogicalTypes.register( getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory()
                {
                    @SuppressWarnings( "NullableProblems" )
                    @Override
                    public LogicalType fromSchema( Schema schema )
                    {
                        LogicalType result = new LogicalType( getLogicalTypeName() );
                        result.addToSchema( schema );
                        return result;
                    }
                } );
                initialised = true;
            }
        }

        @Override public Class<byte[]> getConvertedType(){ return byte[].class; }

        @Override public String getLogicalTypeName(){ return GloopAvroConstants.BYTE_ARRAY; }

        @Override public byte[] fromBytes( ByteBuffer value, Schema schema, LogicalType type ){ return value.array(); }

        @Override public ByteBuffer toBytes( byte[] value, Schema schema, LogicalType type ){ return ByteBuffer.wrap( value ); }
    }

    // Carries a Character as its UTF-16 code unit in an Avro int, for example 'A' is written as 65
    // and read back as 'A'.
    public static class GloopCharConversion extends Conversion<Character>{

        private static boolean initialised = false;

        public GloopCharConversion(){

            if( !initialised ){
                LogicalTypes.register( getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory()
                {
                    @SuppressWarnings( "NullableProblems" )
                    @Override
                    public LogicalType fromSchema( Schema schema )
                    {
                        LogicalType result = new LogicalType( getLogicalTypeName() );
                        result.addToSchema( schema );
                        return result;
                    }
                } );
                initialised = true;
            }
        }
        @Override public Class<Character> getConvertedType(){ return Character.class; }

        @Override public String getLogicalTypeName(){ return GloopAvroConstants.CHAR; }

        /**
         * The cast keeps only the low 16 bits, so 65601 reads back as 'A'.
         */
        @Override public Character fromInt( Integer value, Schema schema, LogicalType type ){ return (char)value.intValue(); }

        @Override public Integer toInt( Character value, Schema schema, LogicalType type ){ return (int)value.charValue(); }
    }

    // Carries a Date as an Avro long of milliseconds since the epoch, the value Date.getTime
    // returns.
    public static class GloopDateConversion extends Conversion<Date>{

        /**
         * Same once-per-class registration flag as in the other conversions.
         */
        private static boolean initialised = false;

        public GloopDateConversion(){

            if( !initialised ){
                LogicalTypes.register( getLogicalTypeName(), new LogicalTypes.LogicalTypeFactory()
                {
                    @SuppressWarnings( "NullableProblems" )
                    @Override
                    public LogicalType fromSchema( Schema schema )
                    {
                        LogicalType result = new LogicalType( getLogicalTypeName() );
                        result.addToSchema( schema );
                        return result;
                    }
                } );
                initialised = true;
            }
        }
        @Override public Class<Date> getConvertedType(){ return Date.class; }

        @Override public String getLogicalTypeName(){ return GloopAvroConstants.DATE; }

        @Override public Date fromLong( Long millis, Schema schema, LogicalType type ){ return new Date( millis ); }

        @Override public Long toLong( Date time, Schema schema, LogicalType type ){ return time.getTime(); }
    }
}
