// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package j8;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {
   public static final Charset US_ASCII = StandardCharsets.US_ASCII;
   public static final Charset UTF_8 = StandardCharsets.UTF_8;

   private Charsets() {
   }
}
