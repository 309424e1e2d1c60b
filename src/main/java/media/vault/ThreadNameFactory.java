/*
 * Gives every thread it creates the same name, KuaiMediaVault, so they are recognisable in logs
 * and thread dumps.
 */
package media.vault;

import java.util.concurrent.ThreadFactory;

// Names the executor's thread.
public final class ThreadNameFactory implements ThreadFactory {
   public ThreadNameFactory() {
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      return new Thread(runnable, "KuaiMediaVault");
   }
}
