/*
 * Turns a DOM tree into objects by offering each node to a chain of deserialization listeners
 * until one marks the event handled, and builds collections by letting every element listener add
 * to one shared list. Input arrives either as a stream, parsed namespace-aware with external
 * entities and external DTD loading switched off, or as a Document, which is normalized and read
 * by a DocumentReader using a ReaderContext. That context answers lookups from the key/value map,
 * services from the ObjectStore (the DefaultEventDispatcher class from the shared dispatcher), and
 * sends nested deserialize calls back here. Each dispatch iterates a copy of its listener list, so
 * listeners added during a dispatch act from the next event.
 */
package app.graphml.deserial;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import app.graph.Settings;
import app.graphml.ObjectStore;

/**
 * <p>
 * Implements a deserializer for objects stored in a DOM document.
 * The handling of the individual nodes is left to the registered listeners.
 * </p>
 */
public class Deserializer {
  /**
   * Kept in insertion order; every listener receives every CollectionEvent.
   */
  private List elementListeners = new LinkedList();
  /**
   * Kept newest first, because addDeserializationListener inserts at index 0.
   */
  private List deserializationListeners = new LinkedList();

  /**
   * Set on the first addElementListener call so its hook runs only once.
   */
  private boolean initializedListeners;
  private boolean deserializationListenersInitialized;
  /**
   * Plain key/value store behind put, get, remove, registerType and the context's lookup;
   * isFlagSet reads Boolean flags from it.
   */
  private final Map map = new HashMap();
  /**
   * Services keyed by class, filled by register and read through getService.
   */
  private final ObjectStore store = new ObjectStore();
  /**
   * One dispatcher shared by every context this deserializer creates.
   */
  private final DefaultEventDispatcher dispatcher = new DefaultEventDispatcher();

  public void addElementListener(ElementListener listener) {
    // The hook runs before the first listener is added, so at that moment the list is still empty.
    if (!initializedListeners) {
      initializedListeners = true;
      onElementListenersInitialized();
    }

    elementListeners.add(listener);
  }

  public void removeElementListener(ElementListener listener) {
    if (elementListeners != null) {
      elementListeners.remove(listener);
    }
  }

  protected void notifyElementListeners(final CollectionEvent event)
      throws DeserializationException {
    if (elementListeners != null) {
      // Iterating a copy lets a listener add or remove listeners without breaking the LinkedList
      // iterator.
      final List list = new ArrayList(elementListeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final ElementListener el = (ElementListener) it.next();
        el.onElement(event);
      }
    }
  }

  public void addDeserializationListener(DeserializationListener el) {
    if (!deserializationListenersInitialized) {
      deserializationListenersInitialized = true;
      onDeserializationListenersInitialized();
    }

    // The latest listener is asked first and can take over nodes an earlier one would handle;
    // adding A then B gives the order B, A.
    deserializationListeners.add(0, el);
  }

  public void removeDeserializationListener(final DeserializationListener el) {
    if (deserializationListeners != null) {
      deserializationListeners.remove(el);
    }
  }

  protected void notifyDeserializationListeners(final DeserializationEvent event)
      throws DeserializationException {
    if (deserializationListeners != null) {
      final List list = new ArrayList(deserializationListeners);
      // Stops at the first listener that marks the event handled; an event already handled on
      // entry reaches no listener.
      for (final Iterator it = list.iterator(); !event.isHandled()
          && it.hasNext();) {
        final DeserializationListener el = (DeserializationListener) it.next();
        el.handle(event);
        if (event.isHandled()) {
          return;
        }
      }
    }
  }

  /**
   * Called when the first deserialization listener is added.
   */
  protected void onDeserializationListenersInitialized() {
    // does nothing
  }

  /**
   * Called when the first element listener is added.
   */
  protected void onElementListenersInitialized() {
    // does nothing
  }

  public Object deserialize(
    final DeserializationContext ctx,
    final Node node,
    final Class expected)
    throws DeserializationException {
    if (node == null) {
      // A null node yields null without consulting any listener.
      return null;
    }

    final DeserializationEvent event =
      new DeserializationEvent(this, ctx, node, expected);
    try {
      notifyDeserializationListeners(event);
    }
    catch (final DeserializationException e) {
      throw e;
    }

    if (event.isHandled()) {
      // The value set by the handling listener, which may itself be null.
      return event.getValue();
    }

    // Reached only when no listener marked the event handled.
    throw new DeserializationFailure(
      "Deserialization of " + node + " not supported!");
  }

  public Collection deserializeCollection(
    final DeserializationContext ctx,
    final Element e)
    throws DeserializationException {
    // All element listeners fill this same list; it stays empty if none of them adds anything.
    final List list = new LinkedList();

    final CollectionEvent event =
      new CollectionEvent(this, ctx, e, list);
    notifyElementListeners(event);
    return list;
  }

  /**
   * Reads the given document into the given target.
   *
   * @throws DeserializationException
   */
  public void deserialize(final Document doc, final Settings graph, NodeCreator creator)
      throws DeserializationException {

    // Merges adjacent text nodes so listeners see each run of text as a single node.
    doc.normalize();

    // Subclasses may override createContext to supply their own context.
    final DeserializationContext ctx = createContext(graph);
    new DocumentReader(this, creator).read(ctx, doc, graph);
  }

  public void deserialize(final InputStream in, final Settings graph, final NodeCreator creator)
      throws DeserializationException {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Document doc;
    try {
      factory.setNamespaceAware(true);
      // no external entities or DTDs are loaded while parsing
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(in);
      deserialize(doc, graph, creator);
    }
    catch (final ParserConfigurationException pce) {
      throw new DeserializationException("Cannot instantiate parser !", pce);
    }
    catch (final FactoryConfigurationError fce) {
      // Configuration errors propagate unchanged instead of being wrapped.
      throw fce;
    }
    catch (final SAXException se) {
      throw new DeserializationException(
        "SAX error: " + se.getMessage(),
        se);
    }
    catch (final DeserializationException de) {
      throw de;
    }
    catch (final IOException ioe) {
      throw new DeserializationException(
        "IOException :" + ioe.getMessage(),
        ioe);
    }
  }

  /**
   * Returns a ReaderContext bound to the given graph.
   */
  protected DeserializationContext createContext(Settings graph) {
    final ReaderContext ctx = new ReaderContext();
    ctx.setGraph(graph);
    return ctx;
  }

  public void put(final Object key, final Object val) {
    map.put(key, val);
  }

  public void remove(final Object key) {
    map.remove(key);
  }

  public Object get(final Object key) {
    return map.get(key);
  }

  /**
   * Registers a service that will be provided by the context's getService.
   */
  public void register(final Class key, final Object service) {
    store.put(key, service);
  }

  /**
   * Removes a previously registered service.
   */
  public void unregister(final Class key) {
    store.remove(key);
  }

  protected Object getService(final Class key) {
    return store.get(key);
  }

  /**
   * Gets the registry used in the deserializer context.
   *
   * @return A visitor administration
   */
  public EventDispatcher getEventDispatcher() {
    return dispatcher;
  }

  public static boolean isFlagSet(
    final DeserializationContext ctx,
    final Object key) {
    // Reads the deserializer's map through the context, so a flag is set with put(key,
    // Boolean.TRUE).
    final Object bool = ctx.lookup(key);

    // True only for a stored Boolean TRUE; a missing key or a non-Boolean such as the string
    // "true" gives false.
    return (bool != null && bool instanceof Boolean
      ? ((Boolean) bool).booleanValue()
      : false);
  }

  /**
   * Collects all the text under the given node.
   */
  public static String getText(final Node node) {
    final StringBuffer buf = new StringBuffer();
    collectText(buf, node);
    return buf.toString();
  }

  /**
   * Appends the text and CDATA children, recursing into all other children.
   */
  private static void collectText(final StringBuffer buf, final Node node) {
    // Normalizing merges adjacent text nodes and changes the DOM in place.
    node.normalize();
    for (Node child = node.getFirstChild();
      child != null;
      child = child.getNextSibling()) {
      if (child.getNodeType() == Node.TEXT_NODE
        || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        buf.append(child.getNodeValue());
      } else {
        // Elements are searched recursively, so <a>x<b>y</b><![CDATA[z]]></a> yields "xyz";
        // comments and processing instructions have no children and add nothing.
        collectText(buf, child);
      }
    }
  }

  /**
   * A minimal read context
   */
  private final class ReaderContext implements DeserializationContext {
    private Settings graph;
    /**
     * Holds exactly one null entry, which getNodes returns.
     */
    private Collection list = new ArrayList(1);

    public ReaderContext() {
      list.add(null);
    }

    public Object getService(final Class type) {
      // The DefaultEventDispatcher class is loaded by name on first use and cached in the static
      // field; only that exact class object matches.
      if (type == (Deserializer.dispatcherClass == null
        ? (Deserializer.dispatcherClass =
          Deserializer.loadClass("app.graphml.deserial.DefaultEventDispatcher"))
        : Deserializer.dispatcherClass)) {
        return Deserializer.this.dispatcher;
      }

      // Other types come from the ObjectStore filled by register, not from the map filled by
      // registerType.
      return Deserializer.this.getService(type);
    }

    public Collection getNodes() {
      return list;
    }

    public Object getValue() {
      return null;
    }

    public EventDispatcher getRegistry() {
      return Deserializer.this.dispatcher;
    }

    public Settings getGraph() {
      return graph;
    }

    void setGraph(final Settings graph) {
      this.graph = graph;
    }

    /**
     * Reads the map filled by put and registerType, not the service store.
     */
    public Object lookup(final Object key) {
      return Deserializer.this.get(key);
    }

    public Object deserialize(
      final DeserializationContext ctx,
      final Node current,
      final Class type)
      throws DeserializationException {
      return Deserializer.this.deserialize(ctx, current, type);
    }

    public Object deserializeNode(final Node node)
      throws DeserializationException {
      // Passes this context with no expected class.
      return deserialize(this, node, null);
    }
  }

  /**
   * Shared by all instances and filled the first time a ReaderContext is asked for a service.
   */
  static Class dispatcherClass;

  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    }
    catch (final ClassNotFoundException e) {
      // Turns the checked exception into an Error, so callers need no catch clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Adds the listener as addElementListener does.
   */
  public void addInputHandlerProvider(ElementListener listener) {
    addElementListener(listener);
  }

  /**
   * Adds the listener as addDeserializationListener does.
   */
  public void addDeserializer(DeserializationListener listener) {
    addDeserializationListener(listener);
  }

  /**
   * Registers a service that the context's lookup returns for its class.
   */
  public void registerType(Class type, Object service) {
    put(type, service);
  }
}
