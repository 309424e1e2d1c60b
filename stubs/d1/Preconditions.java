// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package d1;

public final class Preconditions {
   private Preconditions() {
   }

   public static void throwIllegalArgument(String message) {
      throw new IllegalArgumentException(message);
   }
}
