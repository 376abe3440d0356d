/*
 * Type-safe enumeration of three named phases ordered by ord: BEFORE_CHILDREN (-10) before DEFAULT
 * (0) before AFTER_CHILDREN (10). Each constructor registers its instance in BY_NAME, so fromName
 * returns the same constant.
 */
package app.graphml.serialize;

import app.util.Comparators;
import java.util.HashMap;
import java.util.Map;

public final class Phase implements Comparable 
{ 
   /**
    * Must be declared above the constants: static initializers run in textual order, and the
    * constructor puts each new phase into this map.
    */
   private static final Map BY_NAME = new HashMap();

   private final String name;
   private final int ord;

   private Phase(String name, int ord) 
   {
      this.ord = ord;
      this.name = name;
      BY_NAME.put(name, this);
   }

   public String toString() 
   {
      return name;
   }

   public int compareTo(Object o) 
   {
   	// Casts without checking, so comparing with a non-Phase throws ClassCastException.
   	return Comparators.compareInts(ord, ((Phase)o).ord);
   }

   public String getName() 
   {
      return name;
   }

   /**
    * Null gives NullPointerException and an unregistered name gives IllegalArgumentException;
    * names match exactly, e.g. "DEFAULT".
    */
   public static Phase fromName(String name) 
   {
      if (name == null) throw new NullPointerException("String value must not be null");
      if (BY_NAME.containsKey(name)) return (Phase) BY_NAME.get(name);
      throw new IllegalArgumentException("Unknown String value for enumeration");
   }
 
   public static final Phase BEFORE_CHILDREN = new Phase("BEFORE_CHILDREN", -10);
   public static final Phase DEFAULT = new Phase("DEFAULT", 0);
   public static final Phase AFTER_CHILDREN = new Phase("AFTER_CHILDREN", 10);
}
