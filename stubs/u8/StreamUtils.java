// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package u8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
   private StreamUtils() {
   }

   public static long copy(InputStream input, OutputStream output) throws IOException {
      byte[] buffer = new byte[8192];
      long copied = 0;
      int read;
      while ((read = input.read(buffer)) >= 0) {
         output.write(buffer, 0, read);
         copied += read;
      }
      return copied;
   }
}
