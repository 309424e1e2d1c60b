/*
 * Writes the lightweight vault layout into the given part file: OBF_HEADER, then the caller's salt
 * in clear, then all of inputFile XORed with the keystream that the plug-in's xorStream derives
 * from that salt. DecryptAction reads the same layout back. An IOException leaves through
 * sneakyThrow, because Function1's invoke declares no checked exceptions.
 */
package media.vault;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Writes OBF_HEADER, the salt and the input XORed with the keystream.
public final class ObfuscateAction implements Function1<File, Unit> {
   public final byte[] salt;
   public final MediaVaultPlugin plugin;
   public final File inputFile;

   public ObfuscateAction(byte[] salt, MediaVaultPlugin plugin, File inputFile) {
      this.salt = salt;
      this.plugin = plugin;
      this.inputFile = inputFile;
   }

   @Override
   public final Unit invoke(File part) {
      try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(this.inputFile));
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(part))) {
         output.write(MediaVaultPlugin.OBF_HEADER);
         output.write(this.salt);
         this.plugin.xorStream(input, output, this.salt);
      } catch (IOException e) {
         throw MediaVaultPlugin.sneakyThrow(e);
      }
      return Unit.INSTANCE;
   }
}
