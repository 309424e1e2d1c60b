// Stand-in for Flutter's embedding (no registry serves it): carries method calls from the host to the handler and replies back, with no codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

// Keeps the handler set for each channel name and hands each call to it.
public class BinaryMessenger {
   private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

   public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) {
         handlers.remove(channel);
      } else {
         handlers.put(channel, handler);
      }
   }

   public MethodChannel.MethodCallHandler getMessageHandler(String channel) {
      return handlers.get(channel);
   }

   // Returns false when no handler is registered on the channel.
   public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
      MethodChannel.MethodCallHandler handler = handlers.get(channel);
      if (handler == null) {
         return false;
      }
      handler.onMethodCall(call, result);
      return true;
   }
}
