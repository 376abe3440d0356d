package app.util;

import java.beans.PropertyChangeListener;
import java.util.Map;

/** Copies the properties of a bean to and from a map of strings. */
public interface BeanMapper {
    void toMap(Object bean, Map target, Converter pc);

    void fromMap(Object bean, Map source, Converter pc);

    PropertyChangeListener listenerFor(Object bean, Map target, Converter pc);
}
