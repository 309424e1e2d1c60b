// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package j8;

public final class TextUtils {
   private TextUtils() {
   }

   public static boolean isBlank(String text) {
      return text.isBlank();
   }
}
