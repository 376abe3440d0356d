/*
 * Fans out parse events to registered NodeVisitor objects: each fire method hands the caller's
 * ElementEvent to the matching on-callback of every visitor, in registration order. The visitor
 * list is the only state; addVisitor and removeVisitor change it, and the fire methods read a copy
 * of it. An exception from a visitor is not caught here and reaches the caller of the fire method
 * as thrown.
 */
package app.graphml.deserial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Access point to register listeners
 */
class DefaultEventDispatcher implements EventDispatcher {

  /**
   * Visitors are kept in insertion order and may appear more than once. removeVisitor removes only
   * the first occurrence.
   */
  private List listeners = new LinkedList();

  /**
   * Each fire method iterates over a snapshot copy. Visitors added or removed during a callback
   * are therefore seen only from the next event on, and no ConcurrentModificationException occurs.
   * If a visitor throws, the visitors after it are not called for this event.
   */
  public void fireStartElement(final ElementEvent event)
      throws DeserializationException {
    // With no visitors registered the copy is empty and no callback runs.
    if (listeners != null) {
      // Example: with [v1, v2], if v1 registers v3 during its callback, this event still reaches
      // only v1 and v2, and the next fire call reaches all three.
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        // Every visitor receives the same event instance the caller built.
        el.onStartElement(event);
      }
    }
  }

  /**
   * Follows the same snapshot and stop-on-exception rules as fireStartElement, like all fire
   * methods below.
   */
  public void fireEndElement(final ElementEvent event) throws DeserializationException {
    // DocumentReader fires this per graph only after all edges are read, in reverse order of
    // opening, so the innermost graph opened last ends first.
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onEndElement(event);
      }
    }
  }

  /**
   * DocumentReader fires this when a node starts, before the node creator makes the node, so
   * visitors see the creation properties but no node yet.
   */
  public void fireText(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onText(event);
      }
    }
  }

  /**
   * Fired after a node's ports, data and nested graphs are read, with the context that holds the
   * created node.
   */
  public void fireAttribute(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onAttribute(event);
      }
    }
  }

  /**
   * Fired before the edge is created, once its ports and directedness are in the creation
   * properties.
   */
  public void fireComment(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onComment(event);
      }
    }
  }

  /**
   * Fired after the edge exists and its data elements have been applied.
   */
  public void fireCData(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onCData(event);
      }
    }
  }

  /**
   * Fired when a port starts, after the port object exists but before its data is read.
   */
  public void fireEntity(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onEntity(event);
      }
    }
  }

  /**
   * Fired once for the root, before any key is read.
   */
  public void fireDocument(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onDocument(event);
      }
    }
  }

  public void fireNamespace(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onNamespace(event);
      }
    }
  }

  public void fireArray(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onArray(event);
      }
    }
  }

  public void fireObject(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onObject(event);
      }
    }
  }

  public void fireValue(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onValue(event);
      }
    }
  }

  public void fireProperty(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onProperty(event);
      }
    }
  }

  public void fireReference(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onReference(event);
      }
    }
  }

  /**
   * Fired once per key element, after the key's handlers have been sorted into their scopes.
   */
  public void fireDefault(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onDefault(event);
      }
    }
  }

  /**
   * Whatever order the fire methods are called in is decided by the caller. This class only
   * forwards each event to every visitor.
   */
  public void fireEndDocument(final ElementEvent event)
      throws DeserializationException {
    if (listeners != null) {
      final List list = new ArrayList(listeners);
      for (final Iterator it = list.iterator(); it.hasNext();) {
        final NodeVisitor el = (NodeVisitor) it.next();
        el.onEndDocument(event);
      }
    }
  }

  /**
   * Neither null nor duplicates are rejected. A null visitor causes a NullPointerException the
   * next time any event is fired.
   */
  public void addVisitor(NodeVisitor visitor) {
    // Registering A twice gives [A, A], and each fire call then reaches A twice.
    listeners.add(visitor);
  }

  public void removeVisitor(NodeVisitor visitor) {
    // List.remove(Object) matches by equals: from [A, B, A], removing A leaves [B, A]; removing an
    // unregistered visitor changes nothing.
    listeners.remove(visitor);
  }
}
