// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package g8;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntIterator implements Iterator<Integer> {
   private final int last;
   private int next;
   public boolean hasNext;

   IntIterator(int first, int last) {
      this.last = last;
      this.next = first;
      this.hasNext = first <= last;
   }

   @Override
   public boolean hasNext() {
      return hasNext;
   }

   @Override
   public Integer next() {
      if (!hasNext) {
         throw new NoSuchElementException();
      }
      int value = next;
      hasNext = value < last;
      next = value + 1;
      return value;
   }
}
