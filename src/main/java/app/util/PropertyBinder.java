/*
 * Copies JavaBean properties between a bean and a map keyed by alias, converting values to and
 * from strings through a Converter. bindProperty registers a property descriptor under an alias;
 * toMap reads each bound getter and formats the result into the map, fromMap parses each aliased
 * entry and calls the setter, and the listener from listenerFor applies changed values as events
 * arrive. Reflection failures are logged per property, so the remaining properties still transfer.
 */
package app.util;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PropertyBinder implements BeanMapper {

    private Class beanClass;
    /**
     * Maps alias to PropertyDescriptor; every property lookup in this class goes through it.
     */
    private Map descriptors = new HashMap();
    /**
     * Maps property name to alias, and rebuildBindings replays it.
     */
    private Map propertyNames = new HashMap();

    private static final Object[] NO_ARGS = new Object[0];

    public PropertyBinder(Class beanClass) {
        this.beanClass = beanClass;
    }

    public void bindProperty(String propName, String alias)
            throws IntrospectionException {
        // The descriptor constructor throws IntrospectionException when the bean class lacks a
        // matching getter or setter; binding an existing alias again replaces its descriptor.
        descriptors.put(alias, new PropertyDescriptor(propName, beanClass));
    }

    private void rebuildBindings() throws IntrospectionException {
        // Clearing first drops aliases that no longer appear in propertyNames.
        descriptors.clear();
        for (java.util.Iterator i = propertyNames.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            bindProperty((String) me.getKey(), (String) me.getValue());
        }
    }

    public void toMap(Object bean, Map target, Converter pc) {
        for (java.util.Iterator i = descriptors.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            PropertyDescriptor pd = (PropertyDescriptor) me.getValue();
            String alias = (String) me.getKey();
            try {
                Object rawValue = pd.getReadMethod().invoke(bean, NO_ARGS);
                // The property type guides formatting; for example, an int getter returns an
                // Integer that pc formats for int.
                target.put(alias, pc.format(rawValue, pd.getPropertyType()));
            } catch (InvocationTargetException e) {
                Log.error(e);
            } catch (IllegalAccessException e) {
                Log.error(e);
            } catch (IllegalArgumentException e) {
                Log.error(e);
            }
        }
    }

    public void fromMap(Object bean, Map source, Converter pc) {
        for (java.util.Iterator i = descriptors.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            PropertyDescriptor pd = (PropertyDescriptor) me.getValue();
            // An alias missing from the map gives null, which is passed to the converter
            // unchanged.
            String payload = (String) source.get((String) me.getKey());
            Object objValue = pc.parse(payload, pd.getPropertyType());
            // A null parse result leaves the bean property as it was instead of setting null.
            if (objValue == null) continue;
            try {
                pd.getWriteMethod().invoke(bean, objValue);
            } catch (InvocationTargetException e) {
                Log.error(e);
            } catch (IllegalAccessException e) {
                Log.error(e);
            } catch (IllegalArgumentException e) {
                Log.error(e);
            }
        }
    }

    public PropertyChangeListener listenerFor(Object bean, Map target,
            Converter pc) {
        return new PropertyChangeHandler(bean, target, pc);
    }

    private final class PropertyChangeHandler implements
            PropertyChangeListener {
        private Object bean;
        private Map bindings;
        private Converter converter;

        PropertyChangeHandler(Object bean, Map bindings, Converter converter) {
            this.bean = bean;
            this.converter = converter;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // The event's property name is looked up as an alias, so only events whose names match
            // a bound alias are applied.
            PropertyDescriptor pd = (PropertyDescriptor) descriptors
                    .get(evt.getPropertyName());
            if (pd != null) {
                Object rawValue = evt.getNewValue();
                Method setter = pd.getWriteMethod();
                Object objValue = converter.parse(
                        (String) rawValue,
                        setter.getParameterTypes()[0]);
                try {
                    if (objValue != null) setter.invoke(bean, objValue);
                } catch (InvocationTargetException e) {
                    Log.error(e);
                } catch (IllegalAccessException e) {
                    Log.error(e);
                } catch (IllegalArgumentException e) {
                    Log.error(e);
                }
            }
        }
    }
}
