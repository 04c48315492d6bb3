package io.toro.gloop.object.property;

import java.util.List;

/**
 * A kind whose value is picked from a list of choices.
 *
 * @param <T> the type of one choice
 */
public interface GloopChoicesObject<T>
{
    /** Never null; empty when there are no choices. */
    List<T> getChoices();

    void setChoices( List<T> choices );

    boolean getAllowOtherValues();

    boolean isAllowOtherValues();

    void setAllowOtherValues( boolean allowOtherValues );

    void setDefaultValue( Object defaultValue );
}
