/*
 * Maps the SplineEdge type name in the GraphML namespace to the app.draw.SplineConnector class,
 * loading it by name on first request and caching it; all reading and writing is inherited from
 * EdgeRealizerSerializer.
 */
package app.graphml.creation;

public class SplineEdgeSerializer extends EdgeRealizerSerializer {

  static Class splineEdgeClass;

  public String getEdgeTypeName() {
    return "SplineEdge";
  }

  public String getNamespaceUri() {
    return "http://www.yworks.com/xml/graphml";
  }

  public Class getRealizerClass() {
    return splineEdgeClass != null ? splineEdgeClass : (splineEdgeClass = loadClass(
            "app.draw.SplineConnector"));
  }

  static Class loadClass(String className) {
    Class clz;

    try {
      clz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return clz;
  }
}
