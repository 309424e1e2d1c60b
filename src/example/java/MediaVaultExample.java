// The README's start: plays Flutter's part for MediaVaultPlugin under Robolectric.
// mvn -Pexample test -Dcalls=FILE -Dinput=DIR -Doutput=DIR
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import media.vault.MediaVaultPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaVaultExample {
   /**
    * Hold the app's files directory and its "flutter" directory; convert substitutes them for
    * $FILES and $FLUTTER, so both must be set before the first call line is read.
    */
   String files;
   String flutter;

   @Test
   public void run() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // Registers the in-memory AndroidKeyStore provider, which Robolectric does not supply,
      // before the plug-in is attached and any call is handled.
      AndroidKeyStoreProvider.install();
      files = app.getFilesDir().getPath();
      flutter = app.getDir("flutter", 0).getPath();
      // Seeds the files directory with the -Dinput tree so call lines can reach those files
      // through $FILES; the same directory is copied out to -Doutput after the last call.
      copyTree(Path.of(System.getProperty("input")), app.getFilesDir().toPath());

      BinaryMessenger messenger = new BinaryMessenger();
      FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
      MediaVaultPlugin plugin = new MediaVaultPlugin();
      plugin.onAttachedToEngine(binding);

      // Each non-blank line is one JSON object with a method name and optional arguments; calls
      // run in file order and each is awaited before the next is sent.
      for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
         if (line.isBlank()) {
            continue;
         }
         JSONObject json = new JSONObject(line);
         String method = json.getString("method");
         // A missing arguments key comes back from opt as null and convert passes it through as
         // null.
         Object arguments = convert(json.opt("arguments"));
         System.out.println("call " + method + " " + arguments);
         // One-element arrays let the anonymous Result write back to locals that the lambda rules
         // require to be effectively final.
         Object[] reply = new Object[1];
         boolean[] done = new boolean[1];
         // The channel name must equal the one the plug-in registers on this messenger, or the
         // call reaches no handler.
         messenger.send("com.kuaitool/kuai_media", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
               reply[0] = result;
               done[0] = true;
            }

            @Override
            public void notImplemented() {
               reply[0] = "not implemented";
               done[0] = true;
            }
         });
         // Replies can be posted to the main looper, for example by MethodCallTask's Handler, so
         // the looper is idled until one arrives; there is no deadline here, so a call that never
         // replies stops the run.
         while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
         }
         System.out.println("reply " + reply[0]);
         // Drains every activity started during the call, such as a chooser or a settings screen,
         // printing each after the reply that caused it.
         for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity " + describe(started));
         }
      }

      plugin.onDetachedFromEngine(binding);
      copyTree(app.getFilesDir().toPath(), Path.of(System.getProperty("output")));
   }

   // JSON to the plain maps, lists and strings that Flutter's codec hands over, with $FILES and $FLUTTER filled in.
   Object convert(Object value) throws Exception {
      if (value instanceof JSONObject) {
         Map<String, Object> map = new LinkedHashMap<>();
         for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, convert(((JSONObject) value).get(key)));
         }
         return map;
      }
      if (value instanceof JSONArray) {
         List<Object> list = new ArrayList<>();
         for (int i = 0; i < ((JSONArray) value).length(); i++) {
            list.add(convert(((JSONArray) value).get(i)));
         }
         return list;
      }
      if (value instanceof String) {
         return ((String) value).replace("$FILES", files).replace("$FLUTTER", flutter);
      }
      return value == JSONObject.NULL ? null : value;
   }

   /**
    * Renders an Intent's action, MIME type, flags in hex and each extra; an extra that is itself
    * an Intent, such as a chooser's EXTRA_INTENT, is rendered recursively in nested braces.
    */
   static String describe(Intent intent) {
      StringBuilder text = new StringBuilder("{action=" + intent.getAction() + ", type=" + intent.getType()
            + ", flags=0x" + Integer.toHexString(intent.getFlags()));
      Bundle extras = intent.getExtras();
      if (extras != null) {
         for (String key : extras.keySet()) {
            Object value = extras.get(key);
            text.append(", ").append(key).append('=').append(value instanceof Intent ? describe((Intent) value) : value);
         }
      }
      return text.append('}').toString();
   }

   /**
    * Files.walk yields a directory before its contents, so each target directory exists before its
    * files are copied, and existing files are overwritten. Resolving the relative path as a string
    * lets the two trees belong to different file-system providers, where Path.resolve(Path) would
    * reject a foreign path.
    */
   static void copyTree(Path from, Path to) throws IOException {
      try (Stream<Path> paths = Files.walk(from)) {
         for (Path path : (Iterable<Path>) paths::iterator) {
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
               Files.createDirectories(target);
            } else {
               Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
   }
}
