// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package p7;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
   private ArrayUtils() {
   }

   public static List asList(Object[] array) {
      return Arrays.asList(array);
   }
}
