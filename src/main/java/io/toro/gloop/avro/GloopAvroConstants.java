/*
 * Keys of the schema properties, each prefixed gloop-, that carry Gloop-specific settings inside
 * Avro schemas. GloopData reads them back when it builds Gloop objects from a schema.
 */
package io.toro.gloop.avro;

final class GloopAvroConstants
{
    static final String ALIAS = "gloop-alias";
    static final String ALLOW_EXTRA_PROPERTIES = "gloop-allow-extra-properties";
    static final String ALLOW_OTHER_VALUES = "gloop-allow-other-values";

    /**
     * BIG_DECIMAL, BIG_INTEGER, BYTE_ARRAY, CHAR and DATE double as the logical type names that
     * GloopData's conversions register. CHAR, DATE, BIG_DECIMAL and BIG_INTEGER are also matched
     * as values of TYPE.
     */
    static final String BIG_DECIMAL = "gloop-big-decimal";
    static final String BIG_INTEGER = "gloop-big-integer";
    static final String BYTE_ARRAY = "gloop-byte-array";
    static final String CHAR = "gloop-char";
    static final String CHOICES = "gloop-choices";
    static final String COMMENTS = "gloop-comments";
    static final String DATE = "gloop-date";
    static final String DATE_FORMATS = "gloop-date-formats";
    static final String DEFAULT_VALUE = "gloop-default-value";
    static final String MAX = "gloop-max";
    static final String MAX_ARRAY_SIZE = "gloop-max-array-size";
    static final String MAX_LENGTH = "gloop-max-length";
    static final String MIN = "gloop-min";
    static final String MIN_ARRAY_SIZE = "gloop-min-array-size";
    static final String MIN_LENGTH = "gloop-min-length";
    static final String NAME = "gloop-name";
    static final String NAMESPACE_URI = "gloop-namespace-uri";
    static final String OBJECT_CLASS_NAME = "gloop-object-class-name";
    static final String OUTPUT_EXPRESSION = "gloop-output-expression";
    /**
     * The value of this key picks the Gloop class where the Avro type alone is ambiguous, for
     * example an int schema whose gloop-type is gloop-char.
     */
    static final String TYPE = "gloop-type";
    static final String VALIDATION_EXPRESSION = "gloop-validation-expression";
    static final String XML_ATTRIBUTE = "gloop-xml-attribute";
    static final String XML_TYPE = "gloop-xml-type";

}
