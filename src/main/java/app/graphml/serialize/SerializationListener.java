/*
 * Callbacks for element events during writing: begin and end pairs for graph, node, edge, port,
 * group, data and label, plus writeRootAttributes and finishElement. Every callback receives an
 * ElementEvent and may throw SerializationException.
 */
package app.graphml.serialize;

import java.util.EventListener;

public interface SerializationListener extends EventListener {
   public void beginGraph(ElementEvent event) throws SerializationException;
   public void endGraph(ElementEvent event) throws SerializationException;
   public void beginNode(ElementEvent event) throws SerializationException;
   public void endNode(ElementEvent event) throws SerializationException;
   public void beginEdge(ElementEvent event) throws SerializationException;
   public void endEdge(ElementEvent event) throws SerializationException;
   public void beginPort(ElementEvent event) throws SerializationException;
   public void endPort(ElementEvent event) throws SerializationException;
   public void beginGroup(ElementEvent event)  throws SerializationException;
   public void endGroup(ElementEvent event) throws SerializationException;
   /**
    * Not paired with an end callback; GraphMLWriter's header writer uses it to add namespace
    * declarations and the schema location to the root element.
    */
   public void writeRootAttributes(ElementEvent event) throws SerializationException;
   public void beginData(ElementEvent event) throws SerializationException;
   public void endData(ElementEvent event) throws SerializationException;
   public void beginLabel(ElementEvent event) throws SerializationException;
   public void endLabel(ElementEvent event) throws SerializationException;
   public void finishElement(ElementEvent event) throws SerializationException;
}
