package media.vault;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

// Decrypts with the vault cipher. A failed GCM tag check is thrown as itself, not wrapped in an
// IOException, so that MediaVaultPlugin.mapErrorCode answers AUTH_FAILED rather than IO_ERROR.
public final class DecryptInputStream extends CipherInputStream {
   public DecryptInputStream(InputStream input, Cipher cipher) {
      super(input, cipher);
   }

   @Override
   public int read() throws IOException {
      try {
         return super.read();
      } catch (IOException e) {
         throw surfaceTagFailure(e);
      }
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      try {
         return super.read(buffer, offset, length);
      } catch (IOException e) {
         throw surfaceTagFailure(e);
      }
   }

   @Override
   public void close() throws IOException {
      try {
         super.close();
      } catch (IOException e) {
         throw surfaceTagFailure(e);
      }
   }

   private static IOException surfaceTagFailure(IOException e) {
      Throwable cause = e.getCause();
      if (cause instanceof AEADBadTagException || cause instanceof BadPaddingException) {
         throw MediaVaultPlugin.<RuntimeException>sneakyThrow(cause);
      }
      return e;
   }
}
