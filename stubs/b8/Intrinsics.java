// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package b8;

public final class Intrinsics {
   private Intrinsics() {
   }

   public static void throwUninitializedPropertyAccessException(String propertyName) {
      throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
   }
}
