// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package p7;

import java.util.LinkedHashMap;
import java.util.Map;

import o7.Pair;

public final class MapUtils {
   private MapUtils() {
   }

   // Keeps the pairs in the order given.
   public static Map mapOf(Pair[] pairs) {
      LinkedHashMap map = new LinkedHashMap<>(mapCapacity(pairs.length));
      for (Pair pair : pairs) {
         map.put(pair.first, pair.second);
      }
      return map;
   }

   // A HashMap capacity that holds the given number of entries without rehashing.
   public static int mapCapacity(int expectedSize) {
      if (expectedSize < 3) {
         return expectedSize + 1;
      }
      return expectedSize < 1 << 30 ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
   }
}
