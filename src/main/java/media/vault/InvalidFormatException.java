package media.vault;

import java.io.IOException;

// The input is not a lightweight (KOBF1) vault file.
public final class InvalidFormatException extends IOException {
   public InvalidFormatException(String message) {
      super(message);
   }
}
