// Stand-in for Flutter's embedding (no registry serves it): carries method calls from the host to the handler and replies back, with no codec.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
   public final String method;
   public final Object arguments;

   public MethodCall(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
   }

   @SuppressWarnings("unchecked")
   public <T> T argument(String key) {
      if (arguments instanceof Map) {
         return (T) ((Map<?, ?>) arguments).get(key);
      }
      return null;
   }
}
