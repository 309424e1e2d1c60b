package media.vault;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

// Encrypts what is written with the vault cipher; close() writes the GCM tag.
public final class EncryptOutputStream extends CipherOutputStream {
   public EncryptOutputStream(OutputStream output, Cipher cipher) {
      super(output, cipher);
   }
}
