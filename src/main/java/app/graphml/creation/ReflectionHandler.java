/*
 * Writes an object as a Bean element when properties finds at least one readable and writable
 * property for its class. It rebuilds such elements by calling the no-argument constructor and
 * then the setter of each Property child. Property values are written and read through the
 * context, so nested values go to the handlers the context has. Types that properties rejects
 * leave the write event unhandled.
 */
package app.graphml.creation;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.deserial.XmlNodes;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Java beans: a Bean element naming the class, with one Property element per property that can
 * be read and written. Only serializable public classes outside the JDK with a public no-argument
 * constructor are beans here; JDK values (icons among them), the drawings, labels and geometry
 * values of the graph are left to their own serializers.
 */
public class ReflectionHandler implements ReadListener, DeserializationListener {
	public ReflectionHandler() {
	}

	static List properties(Class type) {
		List result = new ArrayList();
		// Any failed test gives an empty list, which onRead treats as no bean. For example,
		// java.awt.Color is public and Serializable, but its name starts with java., so it is
		// rejected.
		if (!(Serializable.class.isAssignableFrom(type)) || !Modifier.isPublic(type.getModifiers()) || type.isArray() || type.isEnum()
				|| type.getName().startsWith("java.") || type.getName().startsWith("javax.")) {
			return result;
		}
		try {
			// This call only checks for a public no-argument constructor. If there is none,
			// NoSuchMethodException empties the list.
			type.getConstructor();
			// Stopping the introspection at Object leaves out the class property that getClass
			// would add.
			PropertyDescriptor[] descriptors = Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				if (descriptors[i].getReadMethod() != null && descriptors[i].getWriteMethod() != null) {
					result.add(descriptors[i]);
				}
			}
		} catch (NoSuchMethodException | IntrospectionException e) {
			result.clear();
		}
		return result;
	}

	public void onRead(ReadEvent event) throws SerializationException {
		Object value = event.getItem();
		if (value == null) {
			return;
		}
		List properties = properties(value.getClass());
		// An empty list returns before start is called, so the event is not marked handled.
		if (properties.isEmpty()) {
			return;
		}
		XmlWriter writer = ValueHandlers.start(event, "Bean");
		writer.writeAttribute("class", value.getClass().getName());
		for (int i = 0; i < properties.size(); i++) {
			PropertyDescriptor property = (PropertyDescriptor) properties.get(i);
			Object propertyValue;
			try {
				propertyValue = property.getReadMethod().invoke(value);
			} catch (ReflectiveOperationException e) {
				throw new SerializationException("Cannot read property " + property.getName() + " of " + value.getClass().getName(), e);
			}
			// Null property values get no Property element. On reading, those properties keep
			// whatever the constructor set.
			if (propertyValue != null) {
				writer.writeStartElement("y", "Property", Flags.NS).writeAttribute("name", property.getName());
				event.getContext().serialize(propertyValue);
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Node node = event.getNode();
		if (!NodeLabelDeserializer.isElement(node, "Bean")) {
			return;
		}
		String className = ((Element) node).getAttribute("class");
		DeserializationContext context = event.getContext();
		try {
			Class type = Class.forName(className);
			List properties = properties(type);
			Object bean = type.getConstructor().newInstance();
			// Property children are applied in document order, with one setter call per child.
			for (Iterator it = XmlNodes.findChildren(node, "Property", Flags.NS).iterator(); it.hasNext();) {
				Node child = (Node) it.next();
				String name = ((Element) child).getAttribute("name");
				PropertyDescriptor property = null;
				for (int i = 0; i < properties.size(); i++) {
					if (((PropertyDescriptor) properties.get(i)).getName().equals(name)) {
						property = (PropertyDescriptor) properties.get(i);
					}
				}
				// A name missing from the class's current property list makes reading fail. This
				// includes every name of a class that properties rejects, since its list is empty.
				if (property == null) {
					throw new DeserializationException("Unknown property " + name + " of " + className);
				}
				// A setter whose parameter type does not match the deserialized value throws
				// IllegalArgumentException. An exception thrown by the setter itself arrives as
				// InvocationTargetException. Both are wrapped below.
				property.getWriteMethod().invoke(bean, context.deserialize(context, XmlNodes.findFirstContent(child), null));
			}
			event.setValue(bean);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			// DeserializationExceptions thrown inside the loop are not caught here and propagate
			// unchanged.
			throw new DeserializationException("Cannot read bean " + className, e);
		}
	}
}
