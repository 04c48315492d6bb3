package io.toro.gloop.avro;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.ResolvingDecoder;

/**
 * <p>Extension of GenericDatumReader to support bi-direction binary coding via support for reading gloop objects</p>
 */
public class GloopDatumReader extends GenericDatumReader<GloopObject> {

    /**
     * <p>Instantiate a new gloop datum reader with a new instance of GloopData</p>
     */
    public GloopDatumReader() {
        super(new GloopData());
    }

    /**
     * <p>Instantiate a new {@link GloopDatumReader} with a new {@link GloopData} for the supplied resolver</p>
     *
     * @param gloopResolver resolver to parse references
     */
    public GloopDatumReader(final GloopResolver gloopResolver) {
        super(new GloopData(gloopResolver));
    }

    /**
     * <p>Create a datum reader for the provided schema and gloop data</p>
     *
     * @param schema  schema to be both the writers and readers schema
     */
    public GloopDatumReader(final Schema schema) {
        super(schema, schema, new GloopData());
    }

    /**
     * <p>Create a datum reader for the provided schema and gloop data</p>
     *
     * @param writer schema to be the writer
     * @param reader schema to be the reader
     */
    public GloopDatumReader(final Schema writer, final Schema reader) {
        super(writer, reader, new GloopData());
    }

    // Override

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    protected void addToArray(final Object array, final long pos, final Object e) {
        if (array instanceof GloopObject)
            ((GloopObject) array).putAt((int) pos, e);
        else
            super.addToArray(array, pos, e);
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    protected void readField(final Object record, final Field field, final Object oldDatum, final ResolvingDecoder in,
                             final Object      state) throws IOException {
        if (record instanceof GloopModel) {
            final Object o = read(oldDatum, field.schema(), in);
            if (!(getData() instanceof GloopData))
                throw new RuntimeException("Data object must be of type " + GloopData.class.getName());

            final GloopObject child = ((GloopData) getData()).getGloopObject(field.schema());

            // Every child is named from the field, as records may share one schema, and typed from
            // the schema, because the decoded value's Java type may not match the schema. A union
            // is named from its value branch, which alone carries the gloop-* properties.
            Schema schema = field.schema();
            if (schema.getType() == Type.UNION)
                schema = schema.getTypes().get(0);
            if (schema.getType() == Type.ARRAY)
                schema = schema.getElementType();

            GloopData.nameGloopObject(child, field.name(), schema);

            // The value is set before the child joins the model, so the model only receives
            // populated children.
            child.setValue(o);
            ((GloopModel) record).addChild(child);
        }
        else {
            super.readField(record, field, oldDatum, in, state);
        }
    }
}
