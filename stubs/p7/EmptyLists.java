// Stand-in for a shrunk Kotlin runtime helper that the plug-in imports; only the members it calls.
package p7;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
   public static final List INSTANCE = Collections.emptyList();

   private EmptyLists() {
   }
}
