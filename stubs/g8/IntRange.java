// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package g8;

import java.util.Iterator;

// The integers from first to last, both included.
public final class IntRange implements Iterable<Integer> {
   private final int first;
   private final int last;

   public IntRange(int first, int last) {
      this.first = first;
      this.last = last;
   }

   @Override
   public Iterator<Integer> iterator() {
      return new IntIterator(first, last);
   }
}
