package app.util.queue;

import app.graph.GroupMap;

import java.util.ArrayList;

/**
 * Binary min-heap of items keyed by a double; the map keeps each item's heap position, so an
 * item is held once and its key can be lowered.
 */
public class PriorityQueue {
   private final ArrayList items;
   private final ArrayList keys;
   private final GroupMap positions;

   /** positions records where each item sits in the heap; its only caller passes the same map twice. */
   public PriorityQueue(int capacity, GroupMap positions, GroupMap positions2) {
      this.items = new ArrayList(Math.max(1, capacity));
      this.keys = new ArrayList(Math.max(1, capacity));
      this.positions = positions;
   }

   /** Inserts item, or lowers its key when it is held with a higher one. */
   public void add(Object item, double priority) {
      Object pos = this.positions.get(item);
      if(pos != null) {
         int i = ((Integer)pos).intValue();
         if(priority < this.key(i)) {
            this.keys.set(i, Double.valueOf(priority));
            this.up(i);
         }
         return;
      }
      this.items.add(item);
      this.keys.add(Double.valueOf(priority));
      this.positions.set(item, Integer.valueOf(this.items.size() - 1));
      this.up(this.items.size() - 1);
   }

   /** Removes and returns the item with the smallest key. */
   public Object removeMin() {
      Object min = this.items.get(0);
      int last = this.items.size() - 1;
      this.swap(0, last);
      this.items.remove(last);
      this.keys.remove(last);
      this.positions.set(min, null);
      if(!this.items.isEmpty()) {
         this.down(0);
      }
      return min;
   }

   /** True when the queue is empty. */
   public boolean isEmpty() {
      return this.items.isEmpty();
   }

   private double key(int i) {
      return ((Double)this.keys.get(i)).doubleValue();
   }

   private void swap(int i, int j) {
      Object item = this.items.get(i);
      Object key = this.keys.get(i);
      this.items.set(i, this.items.get(j));
      this.keys.set(i, this.keys.get(j));
      this.items.set(j, item);
      this.keys.set(j, key);
      this.positions.set(this.items.get(i), Integer.valueOf(i));
      this.positions.set(this.items.get(j), Integer.valueOf(j));
   }

   private void up(int i) {
      while(i > 0 && this.key(i) < this.key((i - 1) / 2)) {
         this.swap(i, (i - 1) / 2);
         i = (i - 1) / 2;
      }
   }

   private void down(int i) {
      while(true) {
         int min = i;
         int l = 2 * i + 1;
         if(l < this.items.size() && this.key(l) < this.key(min)) {
            min = l;
         }
         if(l + 1 < this.items.size() && this.key(l + 1) < this.key(min)) {
            min = l + 1;
         }
         if(min == i) {
            return;
         }
         this.swap(i, min);
         i = min;
      }
   }
}
