// Stand-in for Flutter's embedding (no registry serves it): carries method calls from the host to the handler and replies back, with no codec.
package io.flutter.plugin.common;

public class MethodChannel {
   private final BinaryMessenger messenger;
   private final String name;

   public MethodChannel(BinaryMessenger messenger, String name) {
      this.messenger = messenger;
      this.name = name;
   }

   // null unregisters the handler.
   public void setMethodCallHandler(MethodCallHandler handler) {
      messenger.setMessageHandler(name, handler);
   }

   public interface MethodCallHandler {
      void onMethodCall(MethodCall call, Result result);
   }

   public interface Result {
      void success(Object result);

      void notImplemented();
   }
}
