package app.graph.ui;

import app.graph.Node2;
import app.draw.Anchor2;
import app.draw.Graph;
import app.draw.LineStyle;
import app.io.FormatException;
import app.graphml.creation.ColorCodec;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.WriteException;
import app.graphml.serialize.XmlWriter;

import java.awt.Color;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;

/**
 * A specification of the visualization of a node or edge in a graph. <br>
 * This interface provides methods for accessing the various kinds of line and
 * color settings which control the visualization.
 */
public interface StyleSpecs
{
  /**
   * Gets the line of the border which the style specifies for the given item.
   * @param owner the item for which the line is to be returned
   * @return the border line; <code>null</code> if no border line is specified
   */
  public Stroke getBorderLine(Anchor2 owner);
  
  /**
   * Gets the border line color which the style specifies for the given item.
   * @param owner the item for which the color is to be returned
   * @return the border line color; <code>null</code> if no color is specified
   */
  public Color getBorderLineColor(Anchor2 owner);
  
  /**
   * Gets the border fill color which the style specifies for the given item.
   * @param owner the item for which the color is to be returned
   * @return the border fill color; <code>null</code> if no color is specified
   */
  public Color getBorderFillColor(Anchor2 owner);
  
  /**
   * Gets the line to be used for drawing the visual body of the given item.
   * @param owner the item for which the line is to be returned
   * @return the line; <code>null</code> if no line is specified
   */
  public Stroke getLine(Anchor2 owner);
  
  /**
   * Gets the line color which the style specifies for the given item.
   * @param owner the item for which the color is to be returned
   * @return the line color; <code>null</code> if no color is specified
   */
  public Color getLineColor(Anchor2 owner);
  
  /**
   * Gets the fill color which the style specifies for the given item.
   * @param owner the item for which the color is to be returned
   * @return the fill color; <code>null</code> if no color is specified
   */
  public Color getFillColor(Anchor2 owner);
  
  
  
  /**
   * A basic implementation of the {@link StyleSpecs} interface to be used for
   * specifying styles.
   */
  public static class StyleSpec implements Externalizable, StyleSpecs
  {
    /**
     * Any field may be null, meaning the property is not specified. The getters ignore their owner
     * argument, so one instance styles every item alike.
     */
    private LineStyle borderLine;
    private Color borderLineColor;
    private Color borderFillColor;
    private LineStyle line;
    private Color lineColor;
    private Color fillColor;
    
    
    /**
     * Empty constructor for externalization.
     */
    public StyleSpec()
    {
      this(null, null, null, null, null, null);
    }
    
    
    /**
     * Creates a new StyleSpecs object with the given value for the line style,
     * line color and fill color properties.
     */
    public StyleSpec(LineStyle line, Color lineColor, Color fillColor)
    {
      this(null, null, null, line, lineColor, fillColor);
    }
    
    
    /**
     * Creates a new StyleSpecs object with the given value for all properties.
     */
    public StyleSpec(LineStyle borderLine, Color borderLineColor, 
        Color borderFillColor, LineStyle line, Color lineColor, 
        Color fillColor)
    { 
      this.borderLine = borderLine;
      this.borderLineColor = borderLineColor;
      this.borderFillColor = borderFillColor;
      this.line = line;
      this.lineColor = lineColor;
      this.fillColor = fillColor;
    }
    
    
    @Override
    public Stroke getBorderLine(Anchor2 owner)
    {
      return borderLine;
    }
    
    
    @Override
    public Color getBorderLineColor(Anchor2 owner)
    {
      return borderLineColor;
    }
    
    
    @Override
    public Color getBorderFillColor(Anchor2 owner)
    {
      return borderFillColor;
    }

    
    @Override
    public Stroke getLine(Anchor2 owner)
    {
      return line;
    }

    
    @Override
    public Color getLineColor(Anchor2 owner)
    {
      return lineColor;
    }

    
    @Override
    public Color getFillColor(Anchor2 owner)
    {
      return fillColor;
    }

    
    @Override
    public void readExternal(ObjectInput input) 
        throws IOException, ClassNotFoundException
    {
      // The first byte is the format version; only 0 is known and any other value raises
      // FormatException. Fields are read in the order writeExternal writes them.
      int version = input.readByte();
      switch (version) {
      case 0:
        this.borderLine = LineStyle.read(input);
        this.borderLineColor = (Color) input.readObject();
        this.borderFillColor = (Color) input.readObject();
        this.line = LineStyle.read(input);
        this.lineColor = (Color) input.readObject();
        this.fillColor = (Color) input.readObject();
        return;
      }
      
      throw new FormatException();   
    }

    
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
      // Version 0 first; the field order must match readExternal.
      output.writeByte(0);
      LineStyle.write(output, this.borderLine);
      output.writeObject(this.borderLineColor);
      output.writeObject(this.borderFillColor);
      LineStyle.write(output, this.line);
      output.writeObject(this.lineColor);
      output.writeObject(this.fillColor);
    }
  }
  
  
  
  /**
   * Reads SimpleStyle elements into {@link StyleSpec} objects.
   */
  public static class GraphmlStyleReader implements DeserializationListener
  {
    public void handle(DeserializationEvent evt)
    {
      org.w3c.dom.Node n = evt.getNode();
      String name = n.getLocalName();
      
      // Only SimpleStyle elements of this namespace are converted; other nodes are left without a
      // value.
      if ("http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI())
          && "SimpleStyle".equals(name) && (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)) {
        Element styleElem = (Element) n;
        
        LineStyle borderLine = parseLineStyle(styleElem, "borderLine");
        String bColor = styleElem.getAttribute("borderLineColor");
        // DOM returns an empty string for an absent attribute, which gives a null color.
        Color borderLineColor = ! "".equals(bColor) ? ColorCodec.parse(bColor) : null;
        String bFillColor = styleElem.getAttribute("borderFillColor");
        Color borderFillColor = ! "".equals(bFillColor) ? ColorCodec.parse(bFillColor) : null;
        LineStyle line = parseLineStyle(styleElem, "line");
        String lColor = styleElem.getAttribute("lineColor");
        Color lineColor = ! "".equals(lColor) ? ColorCodec.parse(lColor) : null;
        String fColor = styleElem.getAttribute("fillColor");
        Color fillColor = ! "".equals(fColor) ? ColorCodec.parse(fColor) : null;
        
        evt.setValue(new StyleSpec(
            borderLine, borderLineColor, borderFillColor, line, lineColor, fillColor));
      }
    }
    
    
    private static LineStyle parseLineStyle(Element e, String prefix)
    {
      // Type and Width are both required; if either is missing, no line style is specified.
      String type = e.getAttribute(prefix + "Type");
      String width = e.getAttribute(prefix + "Width");
      if ("".equals(type) || "".equals(width)) {
        return null;
      }
      
      float w = Float.parseFloat(width);
      byte t = parseLineType(type);
      
      // check whether this is a standard line 
      if (127 != t) {
        return LineStyle.getLineStyle(Math.round(w), t);
      }
      
      // parse the unique attributes of custom line styles
      int cap = 2;
      String cap_s = e.getAttribute(prefix + "Cap");
      if (! "".equals(cap_s)) {
        cap = Integer.parseInt(cap_s);
      }
      int join = 1;
      String join_s = e.getAttribute(prefix + "Join");
      if (! "".equals(join_s)) {
        join = Integer.parseInt(join_s);
      }
      float miterLimit = 1;
      String ml_s = e.getAttribute(prefix + "MiterLimit");
      if (! "".equals(ml_s)) {
        miterLimit = Float.parseFloat(ml_s);
      }
      float dashPhase = 0;
      String dp_s = e.getAttribute(prefix + "DashPhase");
      if (! "".equals(dp_s)) {
        dashPhase = Float.parseFloat(dp_s);
      }
      float[] dashArray = null;
      String da_s = e.getAttribute(prefix + "Dash");
      if (! "".equals(da_s)) {
        // Dash values are comma separated; Float.parseFloat trims spaces, so the writer's "2.0,
        // 3.0" reads back as {2.0, 3.0}. A value that is not a number throws
        // NumberFormatException.
        String[] da_s_a = da_s.split(",");
        dashArray = new float[da_s_a.length];
        for (int i = 0; i < da_s_a.length; ++i) {
          dashArray[i] = Float.parseFloat(da_s_a[i]);
        }
      }
      
      return LineStyle.createCustom(w, cap, join, miterLimit, dashArray, dashPhase);
    }
    
    
    /**
     * Unknown names fall back to 0, the plain line; this mapping and lineTypeName must stay
     * inverse to each other.
     */
    private static byte parseLineType(String s)
    {
      if ("line".equals(s)) {
        return 0;
      }
      else if ("dashed".equals(s)) {
        return 1;
      }
      else if ("dotted".equals(s)) {
        return 2;
      }
      else if ("dashed_dotted".equals(s)) {
        return 3;
      }
      else if ("custom".equals(s)) {
        return 127;
      }
      return 0;
    }
  }
  
  
  /**
   * Writes {@link StyleSpec} objects as SimpleStyle elements.
   */
  public static class GraphmlStyleWriter implements ReadListener
  {
    private static final String TAG_NAME = "SimpleStyle";
    
    /**
     * Values other than StyleSpec are passed over unhandled; the event is marked handled only
     * after the element is closed.
     */
    public void onRead(ReadEvent evt) throws WriteException
    {
      Object value = evt.getValue();
      if (! (value instanceof StyleSpec)) {
        return;
      }
      
      StyleSpec style = (StyleSpec) value;
      XmlWriter writer = evt.getWriter();
      Object item = evt.getContext().getCurrentItem();
      Anchor2 anchor = item instanceof Node2 && evt.getContext().getGraph() instanceof Graph
          ? ((Graph) evt.getContext().getGraph()).getAnchor((Node2) item) : null;
      
      writer.startElement(TAG_NAME, "http://www.yworks.com/xml/graphml");
      // The casts hold because StyleSpec declares its line fields as LineStyle.
      LineStyle bLine = (LineStyle) style.getBorderLine(anchor);
      if (bLine != null) {
        writeLineStyle(writer, bLine, "borderLine");
      }
      // An attribute is written only when format yields a string; an omitted attribute reads back
      // as null.
      String bColor = ColorCodec.format(style.getBorderLineColor(anchor));
      if (bColor != null) {
        writer.writeAttribute("borderLineColor", bColor);
      }
      String bFillColor = ColorCodec.format(style.getBorderFillColor(anchor));
      if (bFillColor != null) {
        writer.writeAttribute("borderFillColor", bFillColor);
      }
      LineStyle line = (LineStyle) style.getLine(anchor);
      if (line != null) {
        writeLineStyle(writer, line, "line");
      }
      String lineColor = ColorCodec.format(style.getLineColor(anchor));
      if (lineColor != null) {
        writer.writeAttribute("lineColor", lineColor);
      }
      String fillColor = ColorCodec.format(style.getFillColor(anchor));
      if (fillColor != null) {
        writer.writeAttribute("fillColor", fillColor);
      }
      writer.endElement();
      evt.setHandled(true);
    }

    
    private static void writeLineStyle(XmlWriter writer, LineStyle style, String name)
    { 
      byte type = style.getLineType();
      writer.writeAttribute(name + "Type", lineTypeName(type));
      // Width is written as float text; for standard types the reader rounds it.
      writer.writeAttribute(name + "Width", Float.toString(style.getLineWidth()));
      
      // check whether this is a custom line style
      if (127 != type) {
        return;
      }
      
      writer.writeAttribute(name + "Cap", style.getEndCap());
      writer.writeAttribute(name + "Join", style.getLineJoin());
      writer.writeAttribute(name + "MiterLimit", style.getMiterLimit());
      writer.writeAttribute(name + "DashPhase", style.getDashPhase());
      float[] da = style.getDashArray();
      // A null or empty dash array writes no Dash attribute, which reads back as null.
      if (da == null || (da.length <= 0)) {
        return;
      }
      
      StringBuffer buf = new StringBuffer();
      String separator = "";
      for (int i = 0; i < da.length; ++i) {
        buf.append(separator).append(da[i]);
        separator = ", ";
      }
      writer.writeAttribute(name + "Dash", buf.toString());
    }
    
    
    /**
     * Inverse of parseLineType; unknown codes are written as line.
     */
    private static String lineTypeName(byte type)
    {
      switch (type) {
      case 0:
        return "line";
      case 1:
        return "dashed";
      case 2:
        return "dotted";
      case 3:
        return "dashed_dotted";
      case 127:
        return "custom";
      }
      return "line";
    }
  }
}
