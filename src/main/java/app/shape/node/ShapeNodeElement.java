/*
 * Turns the attributes gathered for one node element into a node realizer. After reset seeds
 * defaults and the element's attributes are parsed, buildNode picks the realizer kind: an image
 * realizer when "image" is set, a generic or group realizer when "customconfiguration" is present,
 * and a shape realizer otherwise. It then applies fill, outline, line style, size and location to
 * whichever one was built, and getRealizer returns it. A nested "styleproperties" element is
 * collected by the inner StyleProperties handler and applied only to generic realizers.
 */
package app.shape.node;

import app.draw.ImageNodeRealizer;
import app.draw.LineStyle;
import app.draw.Anchor2;
import app.draw.GenericNodeRealizer;
import app.draw.ShapeNodeRealizer;
import b.j.a.GenericGroupNodeRealizer;
import app.geom.Insets;
import app.shape.ArrowDecoder;
import app.util.ConverterRegistry;
import app.util.Log;
import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShapeNodeElement extends GraphMLHandler {
  /**
   * Used as both width and height when "w" or "h" is absent; when null, the realizer keeps its own
   * size for that dimension.
   */
  Double fallbackSize;
  /**
   * Null until buildNode runs; reset clears it so a realizer from a previous node is not returned.
   */
  private Anchor2 nodeRealizer;

  /**
   * Base against which a relative "image" location is resolved.
   */
  private URL baseUrl;

  /**
   * Created when a "styleproperties" element starts and cleared once buildNode has applied it to a
   * generic realizer.
   */
  private StyleProperties styleProperties;

  public ShapeNodeElement(URL base) {
    baseUrl = base;
  }

  public void startElement(String name) {
    // The new handler is stored under the element name before the superclass processes the
    // element.
    if ("styleproperties".equals(name)) {
      styleProperties = new StyleProperties();
      setAttribute(name, styleProperties);
    }
    super.startElement(name);
  }

  public void reset() {
    super.reset();
    // The defaults below give every node a type and a position of (100, 100) unless its attributes
    // override them.
    nodeRealizer = null;
    // Define defaults for all allowable attributes.
    setAttribute("type", "rectangle");
    setAttribute("x", new Double(100.0));
    setAttribute("y", new Double(100.0));
  }

  public void buildNode() {
    if (attributes.get("image") != null) {
      ImageNodeRealizer image = new ImageNodeRealizer();
      image.setImageURL(resolveUrl(getString("image"), baseUrl));
      // Sizes the realizer to its image; "w", "h" or fallbackSize applied later can still override
      // this.
      image.setToImageSize();
      if (attributes.containsKey("alphaImage")) {
        image.setAlphaImage(getBoolean("alphaImage"));
      }
      nodeRealizer = image;
    } else if (attributes.containsKey("customconfiguration")) {
      String configuration = getString("customconfiguration");
      GenericNodeRealizer custom;
      // A group realizer needs both the "group" flag and a non-null configuration; otherwise a
      // plain generic realizer is used.
      if (getBoolean("group") && configuration != null) {
        GenericGroupNodeRealizer group = new GenericGroupNodeRealizer();
        // Auto-resize stays off while the closed state, closed sizes and insets are set, and only
        // takes the attribute's value at the end.
        group.setAutoResize(false);
        group.setConfiguration(configuration);
        custom = group;

        group.setClosed(getBoolean("closed"));
        group.setClosedHeight(getDouble("closedHeight"));
        group.setClosedWidth(getDouble("closedWidth"));
        group.setBorderInsets(
            new Insets(
                getDouble("borderInsetTop"),
                getDouble("borderInsetLeft"),
                getDouble("borderInsetBottom"),
                getDouble("borderInsetRight")));
        group.setInsets(
            new Insets(
                getDouble("minimalInsetTop"),
                getDouble("minimalInsetLeft"),
                getDouble("minimalInsetBottom"),
                getDouble("minimalInsetRight")));
        group.setAutoResize(getBoolean("autoResize"));
      } else {
        custom = new GenericNodeRealizer();
        custom.setConfiguration(configuration);
      }

      // User data is only attempted when both the value and its class name are given.
      if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
        String userData = getString("userdata");
        String userDataClass = getString("userdataclass");
        try {
          custom.setUserData(parseUserData(userData, userDataClass));
        } catch (Exception | LinkageError ex) {
          Log.warn(
              "Could not parse userdata " + userData + " [" + userDataClass + "] " + ex);
        }
      }
      if (styleProperties != null) {
        styleProperties.applyProperties(custom);
        // Cleared so these style values are not applied to a later node.
        styleProperties = null;
      }
      nodeRealizer = custom;
    } else {
      ShapeNodeRealizer shape = new ShapeNodeRealizer();
      // An unknown or missing type falls back to 2, the code shared by "ellipse", "oval" and
      // "circle", unlike getShapeType's default of 0.
      shape.setShapeType(lookupShapeType(getString("type"), (byte) 2));

      String hexColor = getString("dropShadowColor");
      if (!"".equals(hexColor)) {
        shape.setShadowColor(ArrowDecoder.parseColor(hexColor));
      }
      if (attributes.containsKey("dropShadowOffsetX")) {
        // The cast keeps only the low 8 bits, so an offset of 300 becomes 44.
        shape.setShadowOffsetX((byte) getInt("dropShadowOffsetX"));
      }
      if (attributes.containsKey("dropShadowOffsetY")) {
        shape.setShadowOffsetY((byte) getInt("dropShadowOffsetY"));
      }
      if (attributes.containsKey("raisedBorder")) {
        shape.setRaised(getBoolean("raisedBorder"));
      }
      nodeRealizer = shape;
    }

    if (nodeRealizer != null) {
      String hexColor = getString("fill");
      if (!"".equals(hexColor)) {
        nodeRealizer.setFillColor(ArrowDecoder.parseColor(hexColor));
      }
      hexColor = getString("fill2");
      if (!"".equals(hexColor)) {
        nodeRealizer.setFillColor2(ArrowDecoder.parseColor(hexColor));
      }
      hexColor = getString("outline");
      if (!"".equals(hexColor)) {
        nodeRealizer.setLineColor(ArrowDecoder.parseColor(hexColor));
      }
      // These checks run after the colors are set, so hasFill or hasOutline set to false clears a
      // color even when "fill" or "outline" was given.
      if (attributes.containsKey("hasFill")) {
        if (!getBoolean("hasFill")) {
          nodeRealizer.setFillColor((Color) null);
        }
      }
      if (attributes.containsKey("hasOutline")) {
        if (!getBoolean("hasOutline")) {
          nodeRealizer.setLineColor((Color) null);
        }
      }
    }

    // "width" wins over "outlineWidth"; with width=3 and outlineWidth=5 the line is 3 wide, and
    // with neither it is 1.
    int lineWidth = 1;
    if (attributes.containsKey("width")) {
      lineWidth = getInt("width");
    } else if (attributes.containsKey("outlineWidth")) {
      lineWidth = getInt("outlineWidth");
    }

    if (attributes.containsKey("outlineStyle")) {
      nodeRealizer.setLineStyle(
          LineStyle.getLineStyle(
              lineWidth, EdgeGraphicsHandler.parseLineStyle(getString("outlineStyle"))));
    } else {
      nodeRealizer.setLineStyle(LineStyle.getLineStyle(lineWidth, (byte) 0));
    }

    // Retrieve the bounding box.
    if (attributes.get("w") != null) {
      nodeRealizer.setWidth(getDouble("w", 100.0));
    } else if (fallbackSize != null) {
      nodeRealizer.setWidth(fallbackSize.doubleValue());
    }
    if (attributes.get("h") != null) {
      nodeRealizer.setHeight(getDouble("h", 100.0));
    } else if (fallbackSize != null) {
      nodeRealizer.setHeight(fallbackSize.doubleValue());
    }
    nodeRealizer.setLocation(getDouble("x", 0.0), getDouble("y", 0.0));
  }

  protected String resolveClassName(String parsedClass) {
    return ClassUtil.mapClassName(parsedClass);
  }

  Object parseUserData(String value, String className) throws ClassNotFoundException {
    // The class name is first passed through resolveClassName, then loaded; an unknown class
    // throws ClassNotFoundException to the caller.
    return ConverterRegistry.getInstance().convert(value, Class.forName(resolveClassName(className)));
  }

  /**
   * Tries the location as an absolute URL first, then relative to base; returns null when both
   * attempts are malformed.
   */
  protected URL resolveUrl(String location, URL base) {
    URL url = null;

    try {
      url = new URL(location);
    } catch (MalformedURLException e) {
      // Not absolute; try it relative to the given URL.
      try {
        url = new URL(base, location);
      } catch (MalformedURLException e1) {
      }
    }

    return url;
  }

  public Anchor2 getRealizer() {
    return nodeRealizer;
  }

  /**
   * Returns the same object as getRealizer, typed as Object.
   */
  public Object getRealizerObject() {
    return nodeRealizer;
  }

  // Shape names mapped to their shape type codes.
  private static Map shapeTypes = new HashMap();

  static {
    // Lookup is an exact, case-sensitive match on these keys; several names may share one code.
    shapeTypes.put("ellipse", new Byte((byte) 2));
    shapeTypes.put("oval", new Byte((byte) 2));
    shapeTypes.put("circle", new Byte((byte) 2));
    shapeTypes.put("rectangle", new Byte((byte) 0));
    shapeTypes.put("triangle", new Byte((byte) 5));
    shapeTypes.put("parallelogram", new Byte((byte) 3));
    shapeTypes.put("hexagon", new Byte((byte) 4));
    shapeTypes.put("diamond", new Byte((byte) 8));
    shapeTypes.put("octagon", new Byte((byte) 7));
    shapeTypes.put("roundrectangle", new Byte((byte) 1));
    shapeTypes.put("rectangle3d", new Byte((byte) 6));
    shapeTypes.put("trapezoid", new Byte((byte) 9));
    shapeTypes.put("trapezoid2", new Byte((byte) 10));
    shapeTypes.put("triangle2", new Byte((byte) 11));
    shapeTypes.put("parallelogram2", new Byte((byte) 12));
    shapeTypes.put("star5", new Byte((byte) 13));
    shapeTypes.put("star6", new Byte((byte) 14));
    shapeTypes.put("star8", new Byte((byte) 15));
    shapeTypes.put("fatarrow", new Byte((byte) 16));
    shapeTypes.put("fatarrow2", new Byte((byte) 17));
  }

  public static byte getShapeType(String attValue) {
    // Unlike buildNode, which falls back to 2, this defaults to 0, the code stored for
    // "rectangle".
    return lookupShapeType(attValue, (byte) 0);
  }

  private static byte lookupShapeType(String attValue, byte defaultValue) {
    Byte result = (Byte) shapeTypes.get(attValue);

    if (result == null) {
      return defaultValue;
    } else {
      return result.byteValue();
    }
  }

  /**
   * Collects name-to-value style properties from nested property elements until applyProperties
   * hands them to a generic realizer.
   */
  private class StyleProperties extends GraphMLHandler {
    private Map values;

    StyleProperties() {
      values = new HashMap();
    }

    public void startElement(String name) {
      // Each nested element gets a fresh GraphMLHandler stored under its name.
      super.setAttribute(name, new GraphMLHandler());
      super.startElement(name);
    }

    public void readProperty(GraphMLHandler handler) {
      super.readProperty(handler);
      String propName = handler.getString("name");
      String binaryValue = handler.getString("binaryValue");
      // A non-empty binaryValue is deserialized; otherwise valueClass and value are converted;
      // with neither, the name maps to null. A repeated name replaces the earlier value.
      if (binaryValue.length() > 0) {
        values.put(propName, ClassUtil.getInstance().deserialize(binaryValue));
      } else {
        String propClass = handler.getString("valueClass");
        String propValue = handler.getString("value");
        if (propClass.length() > 0) {
          try {
            values.put(propName, parseUserData(propValue, propClass));
          } catch (ClassNotFoundException e) {
            // If the class cannot be loaded, the trace is printed and the property is left out.
            e.printStackTrace(System.err);
          }
        } else {
          values.put(propName, null);
        }
      }
    }

    public void applyProperties(GenericNodeRealizer realizer) {
      for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        realizer.setStyleProperty((String) entry.getKey(), entry.getValue());
      }
      // Clearing after copying means a second call applies nothing.
      values.clear();
    }
  }
}
