package io.toro.gloop.avro;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.Encoder;

/**
 * <p>Extension of GenericDatumWriter to support bi-direction binary coding via support for writing gloop objects</p>
 */
public class GloopDatumWriter extends GenericDatumWriter<GloopObject> {

    /**
     * <p>Instantiate a new gloop datum writer with a new instance of GloopData</p>
     */
    public GloopDatumWriter() {
        super(new GloopData());
    }

    /**
     * <p>Create a datum writer for the provided schema and gloop data</p>
     *
     * @param root  schema to be the writer schema for the writer
     */
    public GloopDatumWriter(final Schema root) {
        super(root, new GloopData());
    }

    // Override

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeField(final Object datum, final Field f, final Encoder out, final Object state) throws IOException {
        if (datum instanceof GloopModel) {
            final GloopModel model = (GloopModel) datum;
            // Use schema type and not actual type
            Schema schema = f.schema();
            if (schema.getType() == Type.UNION)
                schema = schema.getTypes().get(getData().resolveUnion(schema, datum));
            if (schema.getType() == Type.ARRAY)
                schema = schema.getElementType();
            // gloop-name exists only when sanitising changed the property name, so the value is
            // read under the original name the model holds. For an array it is on the element.
            final String gloopName = schema.getProp(GloopAvroConstants.NAME);
            if (gloopName != null) {
                final Object value = model.get(gloopName);
                // The full field schema is written, not the resolved branch, so the union index is
                // still encoded.
                write(f.schema(), value, out);
                return;
            }
        }

        super.writeField(datum, f, out, state);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void writeArray(final Schema schema, final Object datum, final Encoder out) throws IOException {
        if (datum instanceof GloopObject && ((GloopObject<?>) datum).isArray()) {
            final GloopObject<?> gloopObject = ((GloopObject<?>) datum);
            final Object val = gloopObject.getValue();

            if (val instanceof GloopCursor) {
                // The cursor's length is not known up front, so each item goes out as its own
                // block of one.
                out.writeArrayStart();

                final GloopCursor gloopCursor = ((GloopCursor) val);
                while (gloopCursor.hasNext()) {
                    out.setItemCount(1);
                    out.startItem();
                    gloopCursor.nextRecord();
                    final Object o = gloopCursor.getValue();

                    // Every cursor item must be a GloopObject; anything else aborts with the array
                    // already half written.
                    if (!(o instanceof GloopObject)) {
                        throw new RuntimeException("Don't know how to write non gloop object : " + o);
                    }
                    else {
                        final GloopObject gloopCursorItem = ((GloopObject) o);
                        // allow-null is cleared only around this write and then restored, so the
                        // item's setting is unchanged afterwards.
                        if (gloopCursorItem.getAllowNull()) {
                            gloopCursorItem.setAllowNull(false);
                            write(schema.getElementType(), o, out);
                            gloopCursorItem.setAllowNull(true);
                        }
                        else {
                            write(schema.getElementType(), o, out);
                        }
                    }
                }

                out.writeArrayEnd();
            }
            else {
                // Non-cursor array values are unwrapped from the gloop object and handed to the
                // generic path.
                super.writeArray(schema, gloopObject.getValue(), out);
            }
        }
        else {
            super.writeArray(schema, datum, out);
        }
    }
}
