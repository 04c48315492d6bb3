package io.toro.gloop.avro;

import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBigInteger;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByte;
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
import io.toro.gloop.object.property.GloopObjectXmlType;
import io.toro.gloop.object.property.GloopShort;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.object.property.XmlAttributable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.LogicalType;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;

/**
 * <p>Utils to support converting an internal object to an Avro Schema</p>
 */
@SuppressWarnings("unused")
public class GloopToAvroUtils {

    /**
     * <p>Method to get the avro schema for the supplied object.</p>
     * <p>
     * <p>Supported are {@link GloopModel}s, {@link GloopObject}s and the plain values Big Decimal, Big Integer,
     * Boolean, Byte, Byte Arrays, Char, Date, Doubles, Floats, Integers, Long, Short and Strings. Any other object
     * results in a {@link RuntimeException}.</p>
     * <p>
     * <p>Models are built recursively as records, reused per reference and name. Specialised types are
     * marked through logical types and custom "gloop-" properties. Where a property name has to be sanitised for avro,
     * the original name is kept in a custom property. Array gloop objects become avro arrays and gloop objects that
     * allow null become a union with null.</p>
     *
     * @param gloopObject object to get the schema for.
     * @return schema representing the object
     */
    public static Schema getSchema(final Object gloopObject) {
        // A fresh map per call, so record schemas are reused only within one top-level schema.
        return getSchema(gloopObject, new HashMap<>());
    }

    /**
     * <p>Method to get the avro schema for the supplied object.</p>
     * <p>
     * <p>See {@link GloopToAvroUtils#getSchema(Object)}.</p>
     *
     * @param object                object to get the schema for.
     * @param processedReferences   map to support keeping track of re-used referenced objects
     * @return schema representing the object
     */
    @SuppressWarnings("unchecked")
    private static Schema getSchema(final Object object, final Map<String, Schema> processedReferences) {
        // Build the primitive etc
        Schema schema;
        // A null object yields a NULL schema. It is not a GloopObject, so no properties are added
        // to it.
        if (object == null)
            schema = Schema.create(Type.NULL);
        else if (object instanceof GloopModel) {
            final GloopModel model = (GloopModel) object;
            final String avroName = AvroUtils.sanitiseName(model.getName());
            // The model reference becomes the record namespace, and the full name is the key for
            // reuse. Two models share one schema only when reference and name both match, as the
            // record also carries each model's own gloop-name, alias and comments.
            schema = Schema.createRecord(avroName, null, model.getReference(), false);

            if (schema.getNamespace() != null && processedReferences.containsKey(schema.getFullName()))
                schema = processedReferences.get(schema.getFullName());
            else {
                // The record is registered before its fields are built, so a property with the
                // same reference and name resolves to this schema instead of recursing without
                // end. The work goes into a copy that is merged back only after setFields, so a
                // failure part way leaves the caller's map as it was.
                final Map<String, Schema> tempProcessedReferences = new HashMap<>(processedReferences);
                tempProcessedReferences.put(schema.getFullName(), schema);

                final List<Field> fieldList = new LinkedList<>();
                for (final GloopObject modelProperty : model.getGloopProperties())
                    fieldList.add(new Field(AvroUtils.sanitiseName(modelProperty.getName()),
                            getSchema(modelProperty, tempProcessedReferences), modelProperty.getComments(),
                            modelProperty.getDefaultValue()));

                schema.setFields(fieldList);
                if (model.getAllowExtraProperties())
                    schema.addProp(GloopAvroConstants.ALLOW_EXTRA_PROPERTIES, "true");

                // Merged into the parent's map so later sibling properties reuse records built
                // here.
                processedReferences.putAll(tempProcessedReferences);
            }
        }
        else if (object instanceof GloopBigDecimal || object instanceof BigDecimal) {
            // Stored as text. The logical type and gloop-type both mark it so it can be told apart
            // from a plain string.
            schema = Schema.create(Type.STRING);
            new LogicalType(GloopAvroConstants.BIG_DECIMAL).addToSchema(schema);
            schema.addProp(GloopAvroConstants.TYPE, GloopAvroConstants.BIG_DECIMAL);
        }
        else if (object instanceof GloopBigInteger || object instanceof BigInteger) {
            schema = Schema.create(Type.STRING);
            new LogicalType(GloopAvroConstants.BIG_INTEGER).addToSchema(schema);
            schema.addProp(GloopAvroConstants.TYPE, GloopAvroConstants.BIG_INTEGER);
        }
        else if (object instanceof GloopBoolean || object instanceof Boolean)
            schema = Schema.create(Type.BOOLEAN);
        else if (object instanceof GloopByte || object instanceof Byte) {
            // Byte, short and plain integers all use INT. Only gloop-type tells byte and short
            // apart, and neither gets a logical type.
            schema = Schema.create(Type.INT);
            schema.addProp(GloopAvroConstants.TYPE, "byte");
        }
        else if (object instanceof GloopByteArray || object instanceof byte[]) {
            schema = Schema.create(Type.BYTES);
            new LogicalType(GloopAvroConstants.BYTE_ARRAY).addToSchema(schema);
            schema.addProp(GloopAvroConstants.TYPE, GloopAvroConstants.BYTE_ARRAY);
        }
        else if (object instanceof GloopChar || object instanceof Character) {
            // A char is carried as an INT.
            schema = Schema.create(Type.INT);
            new LogicalType(GloopAvroConstants.CHAR).addToSchema(schema);
            schema.addProp(GloopAvroConstants.TYPE, GloopAvroConstants.CHAR);
        }
        else if (object instanceof GloopDate || object instanceof Date) {
            // A date is carried as a LONG.
            schema = Schema.create(Type.LONG);
            new LogicalType(GloopAvroConstants.DATE).addToSchema(schema);
            schema.addProp(GloopAvroConstants.TYPE, GloopAvroConstants.DATE);
        }
        else if (object instanceof GloopDouble || object instanceof Double)
            schema = Schema.create(Type.DOUBLE);
        else if (object instanceof GloopFloat || object instanceof Float)
            schema = Schema.create(Type.FLOAT);
        else if (object instanceof GloopInteger || object instanceof Integer)
            schema = Schema.create(Type.INT);
        else if (object instanceof GloopLong || object instanceof Long)
            schema = Schema.create(Type.LONG);
        else if (object instanceof GloopShort || object instanceof Short) {
            schema = Schema.create(Type.INT);
            schema.addProp(GloopAvroConstants.TYPE, "short");
        }
        else if (object instanceof GloopString || object instanceof CharSequence)
            schema = Schema.create(Type.STRING);
        else
            throw new RuntimeException("Don't know how to build a schema from '" + object + "'. Class name: '" +
                    object.getClass().getName() + "'. Please ensure all properties are either primitives, strings, " +
                    "dates, or models.");

        if (schema == null)
            throw new RuntimeException("Don't know how to build a schema from '" + object + "'. Class name: '" +
                    object.getClass().getName() + "'");

        // Process all the options if it is an object
        if (object instanceof GloopObject) {
            final GloopObject gloopObject = (GloopObject) object;
            final String avroName = AvroUtils.sanitiseName(gloopObject.getName());

            // Only set when sanitising changed the name. GloopDatumWriter looks for this property
            // to read the value under its original name.
            if (!avroName.equals(gloopObject.getName()))
                schema.addProp(GloopAvroConstants.NAME, gloopObject.getName());
            if (!gloopObject.getName().equals(gloopObject.getAlias()))
                schema.addProp(GloopAvroConstants.ALIAS, gloopObject.getAlias());
            // Name and alias stay on the element schema. Everything added after this point,
            // including the array size bounds, lands on the array schema.
            if (gloopObject.isArray()) {
                schema = Schema.createArray(schema);
                if (gloopObject.getMinArraySize() != null)
                    schema.addProp(GloopAvroConstants.MIN_ARRAY_SIZE, gloopObject.getMinArraySize().toString());
                if (gloopObject.getMaxArraySize() != null)
                    schema.addProp(GloopAvroConstants.MAX_ARRAY_SIZE, gloopObject.getMaxArraySize().toString());
            }

            if (gloopObject.getComments() != null)
                schema.addProp(GloopAvroConstants.COMMENTS, gloopObject.getComments());
            // The default is kept only in its toString form, so its original type is not recorded
            // here.
            if (gloopObject.getDefaultValue() != null)
                schema.addProp(GloopAvroConstants.DEFAULT_VALUE, gloopObject.getDefaultValue().toString());
            if (gloopObject.getOutputExpression() != null)
                schema.addProp(GloopAvroConstants.OUTPUT_EXPRESSION, gloopObject.getOutputExpression());
            if (gloopObject.getValidationExpression() != null)
                schema.addProp(GloopAvroConstants.VALIDATION_EXPRESSION, gloopObject.getValidationExpression());
            if (gloopObject.getNamespaceUri() != null)
                schema.addProp(GloopAvroConstants.NAMESPACE_URI, gloopObject.getNamespaceUri());

            // Do specialised object stuff
            if (gloopObject instanceof GloopChar) {
                final GloopChar gloopChar = (GloopChar) gloopObject;
                // Char and number bounds share the gloop-min and gloop-max keys and are stored as
                // text.
                if (gloopChar.getMin() != null)
                    schema.addProp(GloopAvroConstants.MIN, gloopChar.getMin().toString());
                if (gloopChar.getMax() != null)
                    schema.addProp(GloopAvroConstants.MAX, gloopChar.getMax().toString());
            }

            if (gloopObject instanceof GloopChoicesObject) {
                final GloopChoicesObject gloopChoicesObject = (GloopChoicesObject) object;
                // An empty choice list writes neither the choices nor the allow-other-values flag.
                if (!gloopChoicesObject.getChoices().isEmpty()) {
                    // Choices are stored as strings whatever their original type.
                    final List<String> choices = (List<String>) gloopChoicesObject.getChoices().stream()
                            .map(Object::toString)
                            .collect(Collectors.toList());
                    schema.addProp(GloopAvroConstants.CHOICES, choices);

                    if (gloopChoicesObject.isAllowOtherValues())
                        schema.addProp(GloopAvroConstants.ALLOW_OTHER_VALUES, gloopChoicesObject.getAllowOtherValues());
                }
            }

            if (gloopObject instanceof GloopDate) {
                final GloopDate gloopDate = (GloopDate) gloopObject;
                // Re-added because, for an array, schema is now the wrapper rather than the LONG
                // element that already carries gloop-type. For a single date it repeats the same
                // value.
                schema.addProp(GloopAvroConstants.TYPE, GloopAvroConstants.DATE);

                if (gloopDate.getDateFormats() != null)
                    schema.addProp(GloopAvroConstants.DATE_FORMATS, gloopDate.getDateFormats());
            }

            if (gloopObject instanceof GloopNumber) {
                final GloopNumber gloopNumber = (GloopNumber) gloopObject;
                if (gloopNumber.getMin() != null)
                    schema.addProp(GloopAvroConstants.MIN, gloopNumber.getMin().toString());
                if (gloopNumber.getMax() != null)
                    schema.addProp(GloopAvroConstants.MAX, gloopNumber.getMax().toString());
            }

            if (gloopObject instanceof GloopObjectObject) {
                final GloopObjectObject gloopObjectObject = (GloopObjectObject) gloopObject;
                // Plain Object class names, short or qualified, are left out.
                if (gloopObjectObject.getObjectClassName() != null &&
                        !"Object".equals(gloopObjectObject.getObjectClassName()) &&
                        !"java.lang.Object".equals(gloopObjectObject.getObjectClassName()))
                    schema.addProp(GloopAvroConstants.OBJECT_CLASS_NAME, gloopObjectObject.getObjectClassName());
            }

            if (gloopObject instanceof GloopString) {
                final GloopString gloopString = (GloopString) gloopObject;
                if (gloopString.getMinLength() != null)
                    schema.addProp(GloopAvroConstants.MIN_LENGTH, gloopString.getMinLength().toString());
                if (gloopString.getMaxLength() != null)
                    schema.addProp(GloopAvroConstants.MAX_LENGTH, gloopString.getMaxLength().toString());
            }

            // Do xml attributables
            if (gloopObject instanceof XmlAttributable) {
                final XmlAttributable xmlAttributable = (XmlAttributable) gloopObject;
                if (xmlAttributable.getXmlAttribute())
                    schema.addProp(GloopAvroConstants.XML_ATTRIBUTE, "true");
            }

            if (gloopObject instanceof GloopObjectXmlType) {
                final GloopObjectXmlType gloopObjectXmlType = (GloopObjectXmlType) gloopObject;
                if (gloopObjectXmlType.getXmlType() != null)
                    schema.addProp(GloopAvroConstants.XML_TYPE, gloopObjectXmlType.getXmlType());
            }

            // Wrap as union if optional
            if (gloopObject.isAllowNull())
                schema = Schema.createUnion(schema, Schema.create(Type.NULL));
        }

        return schema;
    }
}
