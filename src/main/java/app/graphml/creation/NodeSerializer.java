/*
 * Declares how one kind of Connector realizer is written to and read from a single XML element,
 * which is identified by its element name, namespace URI and prefix.
 */
package app.graphml.creation;

import app.draw.Connector;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationFailure;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import org.w3c.dom.Node;

public interface NodeSerializer {
    /**
     * canParse and isSerializable let a caller pick this serializer for a given DOM node or
     * connector before reading or writing.
     */
    boolean canParse(Node node, DeserializationContext deserializationContext);

    boolean isSerializable(Connector connector, GraphModel graphModel);

    Class getRealizerClass();

    /**
     * createRealizer returns a Connector built from a DOM node, while parseNode fills in one the
     * caller already holds.
     */
    Connector createRealizer(Node node, DeserializationContext deserializationContext) throws DeserializationFailure, DeserializationException;

    void serialize(Connector connector, XmlWriter xmlWriter, GraphModel graphModel) throws SerializationException;

    void parseNode(Connector connector, Node node, DeserializationContext deserializationContext) throws DeserializationException;

    String getElementName();

    String getNamespaceUri();

    String getPrefix();

    void writeChildren(Connector connector, XmlWriter xmlWriter, GraphModel graphModel);
}
