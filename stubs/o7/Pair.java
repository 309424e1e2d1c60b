// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package o7;

public final class Pair {
   public final Object first;
   public final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }
}
