/*
 * Performs one encryptMedia or decryptMedia call off the main thread. run reads the mode argument,
 * using an empty string when it is absent, and hands it with the whole argument map to the
 * plug-in. It then posts the reply to result on the main looper. Any exception becomes
 * errorResult("NATIVE_ERROR"), so every path ends in success carrying a reply map rather than an
 * error call.
 */
package media.vault;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

// Runs encryptMedia and decryptMedia on the plug-in's executor and replies on the main looper.
public final class MethodCallTask implements Runnable {
   public final MethodCall call;
   public final MediaVaultPlugin plugin;
   public final MethodChannel.Result result;

   public MethodCallTask(MethodCall call, MediaVaultPlugin plugin, MethodChannel.Result result) {
      this.call = call;
      this.plugin = plugin;
      this.result = result;
   }

   @Override
   public final void run() {
      Object reply;
      try {
         String mode = (String) this.call.argument("mode");
         if (mode == null) {
            mode = "";
         }

         Map args = (Map) this.call.arguments;
         if ("encryptMedia".equals(this.call.method)) {
            reply = this.plugin.encryptMediaFile(mode, args);
         } else {
            reply = this.plugin.decryptMedia(mode, args);
         }
      } catch (Exception e) {
         Log.e("KuaiMediaVault", "method=" + this.call.method + " failed type=" + e.getClass().getName() + " message=" + e.getMessage(), e);
         reply = MediaVaultPlugin.errorResult("NATIVE_ERROR");
      }

      Object finalReply = reply;
      new Handler(Looper.getMainLooper()).post(() -> this.result.success(finalReply));
   }
}
