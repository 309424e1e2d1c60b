// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package a8;

import java.io.File;
import java.io.IOException;

public interface FileAction {
   void invoke(File file) throws IOException;
}
