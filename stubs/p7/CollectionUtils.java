// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package p7;

import java.util.List;
import java.util.NoSuchElementException;

public final class CollectionUtils {
   private CollectionUtils() {
   }

   public static Object first(List list) {
      if (list.isEmpty()) {
         throw new NoSuchElementException("List is empty.");
      }
      return list.get(0);
   }
}
