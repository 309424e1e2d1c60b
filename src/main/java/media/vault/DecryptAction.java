package media.vault;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Reads OBF_HEADER and the salt, then XORs the rest back with the same keystream.
public final class DecryptAction implements Function1<File, Unit> {
   public final File inputFile;
   public final MediaVaultPlugin plugin;

   public DecryptAction(File inputFile, MediaVaultPlugin plugin) {
      this.inputFile = inputFile;
      this.plugin = plugin;
   }

   @Override
   public final Unit invoke(File part) {
      try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(this.inputFile))) {
         byte[] header = new byte[MediaVaultPlugin.OBF_HEADER.length];
         byte[] salt = new byte[8];
         try {
            MediaVaultPlugin.readFully(input, header);
            // The salt is read only after a header match, so a file with some other header reports
            // the format error rather than running out of bytes.
            if (Arrays.equals(header, MediaVaultPlugin.OBF_HEADER)) {
               MediaVaultPlugin.readFully(input, salt);
            }
         } catch (IllegalArgumentException e) {
            throw new InvalidFormatException("Input is too short");
         }

         if (!Arrays.equals(header, MediaVaultPlugin.OBF_HEADER)) {
            throw new InvalidFormatException("Input is not an obfuscated media file");
         }

         try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(part))) {
            this.plugin.xorStream(input, output, salt);
         }
      } catch (IOException e) {
         throw MediaVaultPlugin.sneakyThrow(e);
      }
      return Unit.INSTANCE;
   }
}
