/*
 * Empty implementation of every SerializationListener callback, so a subclass overrides only the
 * events it handles. The header writer inside GraphMLWriter is one example: it overrides
 * writeRootAttributes alone. None of these defaults writes anything or throws.
 */
package app.graphml.serialize;

public class SerializationAdapter implements SerializationListener {
   public void beginGraph(ElementEvent event) throws SerializationException {
   }

   public void endGraph(ElementEvent event) throws SerializationException {
   }

   public void beginNode(ElementEvent event) throws SerializationException {
   }

   public void endNode(ElementEvent event) throws SerializationException {
   }

   public void beginEdge(ElementEvent event) throws SerializationException {
   }

   public void endEdge(ElementEvent event) throws SerializationException {
   }

   public void beginPort(ElementEvent event) throws SerializationException {
   }

   public void endPort(ElementEvent event) throws SerializationException {
   }

   public void beginGroup(ElementEvent event)  throws SerializationException {
   }

   public void endGroup(ElementEvent event) throws SerializationException {
   }

   /**
    * Hook for adding attributes to the root element; GraphMLWriter's header writer uses it to emit
    * namespace declarations and xsi:schemaLocation.
    */
   public void writeRootAttributes(ElementEvent event) throws SerializationException {
   }

   public void beginData(ElementEvent event) throws SerializationException {
   }

   public void endData(ElementEvent event) throws SerializationException {
   }

   public void beginLabel(ElementEvent event) throws SerializationException {
   }

   public void endLabel(ElementEvent event) throws SerializationException {
   }

   public void finishElement(ElementEvent event) throws SerializationException {
   }

}
