// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package v0;

import java.io.Closeable;

import g8.IntRange;

public final class KotlinUtils {
   private KotlinUtils() {
   }

   // 0 until size.
   public static IntRange indices(int size) {
      return new IntRange(0, size - 1);
   }

   // Closes the resource after a failure, keeping the first failure as the one thrown.
   public static void closeFinally(Closeable closeable, Throwable cause) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (Throwable closeFailure) {
         if (cause != null) {
            cause.addSuppressed(closeFailure);
         }
      }
   }
}
