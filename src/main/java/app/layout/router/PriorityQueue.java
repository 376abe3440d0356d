/*
 * Keeps entries in a binary min-heap stored in an array list, where the smallest item by the
 * comparator sits at index 0. add returns a QueueEntry handle that records its own heap index, and
 * swap keeps that index in step with every move. This lets remove and update reach an entry
 * directly, without searching. Each change ends by sifting up and then down to restore the heap
 * order.
 */
package app.layout.router;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Binary heap ordered by a comparator over the items; entries are handles for remove and update.
 */
class PriorityQueue {
   private final ArrayList heap;
   private final Comparator comparator;

   PriorityQueue(int capacity, Comparator comparator) {
      // Math.max keeps the initial capacity at least one, so a negative capacity passed in does
      // not make the ArrayList constructor throw.
      this.heap = new ArrayList(Math.max(1, capacity));
      this.comparator = comparator;
   }

   PriorityQueue.QueueEntry add(Object item, Object data) {
      QueueEntry entry = new QueueEntry(item, data);
      entry.index = this.heap.size();
      this.heap.add(entry);
      this.up(entry.index);
      return entry;
   }

   boolean isEmpty() {
      return this.heap.isEmpty();
   }

   PriorityQueue.QueueEntry peek() {
      return this.heap.isEmpty() ? null : (QueueEntry)this.heap.get(0);
   }

   /**
    * Swaps the entry into the last slot, drops it and marks it with index -1. The entry that took
    * its slot is sifted both ways, since it may be smaller than its new parent or larger than a
    * child. If the removed entry was already last, i equals the new size and nothing is sifted.
    */
   void remove(PriorityQueue.QueueEntry entry) {
      int i = entry.index;
      int last = this.heap.size() - 1;
      this.swap(i, last);
      this.heap.remove(last);
      entry.index = -1;
      if(i < this.heap.size()) {
         this.up(i);
         this.down(i);
      }
   }

   /** Replaces the item of entry and restores the order. */
   void update(PriorityQueue.QueueEntry entry, Object item) {
      entry.item = item;
      this.up(entry.index);
      this.down(entry.index);
   }

   private int compare(int i, int j) {
      return this.comparator.compare(((QueueEntry)this.heap.get(i)).item, ((QueueEntry)this.heap.get(j)).item);
   }

   private void swap(int i, int j) {
      QueueEntry a = (QueueEntry)this.heap.get(i);
      QueueEntry b = (QueueEntry)this.heap.get(j);
      this.heap.set(i, b);
      this.heap.set(j, a);
      a.index = j;
      b.index = i;
   }

   private void up(int i) {
      // The parent of i is (i - 1) / 2; for example, indices 5 and 6 both have parent 2. The loop
      // stops at the root or once the parent is not larger.
      while(i > 0 && this.compare(i, (i - 1) / 2) < 0) {
         this.swap(i, (i - 1) / 2);
         i = (i - 1) / 2;
      }
   }

   private void down(int i) {
      while(true) {
         int smallest = i;
         // The children of i are 2i+1 and 2i+2, checked against the heap size. The smaller child
         // is swapped up until neither child is smaller than i.
         int l = 2 * i + 1;
         if(l < this.heap.size() && this.compare(l, smallest) < 0) {
            smallest = l;
         }
         if(l + 1 < this.heap.size() && this.compare(l + 1, smallest) < 0) {
            smallest = l + 1;
         }
         if(smallest == i) {
            return;
         }
         this.swap(i, smallest);
         i = smallest;
      }
   }

   static class QueueEntry {
      private Object item;
      private final Object data;
      private int index;

      QueueEntry(Object item, Object data) {
         this.item = item;
         this.data = data;
      }

      Object getItem() {
         return this.item;
      }
   }
}
