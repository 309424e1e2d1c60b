/*
 * Drives MediaVaultPlugin end to end under Robolectric. Each test attaches a fresh plug-in to a
 * BinaryMessenger and sends method calls on the channel as Flutter would, idling the main looper
 * until each reply arrives. Assertions then check the reply maps, the bytes written under the
 * app's storage, and the activities started. For media edits, they check the tracks read back with
 * mp4parser. detach unregisters the plug-in only when a test has not already done so.
 */
package media.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;


import androidkeystore.AndroidKeyStoreProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaVaultPluginTest {
   static final String CHANNEL = "com.kuaitool/kuai_media";
   /**
    * A sentinel stored as the reply when the plug-in answers notImplemented, so it cannot be
    * confused with any real reply value.
    */
   static final Object NOT_IMPLEMENTED = new Object();

   Application app;
   BinaryMessenger messenger;
   FlutterPlugin.FlutterPluginBinding binding;
   MediaVaultPlugin plugin;
   File files;

   @Before
   public void attach() {
      app = RuntimeEnvironment.getApplication();
      // Registers the in-memory AndroidKeyStore provider, which Robolectric does not supply,
      // before the plug-in is attached.
      AndroidKeyStoreProvider.install();
      messenger = new BinaryMessenger();
      binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
      plugin = new MediaVaultPlugin();
      plugin.onAttachedToEngine(binding);
      files = app.getFilesDir();
   }

   @After
   public void detach() {
      // A test that detaches the plug-in itself leaves no handler on the channel, and this check
      // skips the second detach.
      if (messenger.getMessageHandler(CHANNEL) != null) {
         plugin.onDetachedFromEngine(binding);
      }
   }

   // Sends a call on the channel as Flutter does and idles the main looper until the reply comes.
   Object call(String method, Map<String, Object> arguments) throws InterruptedException {
      Object[] reply = new Object[1];
      boolean[] done = new boolean[1];
      assertTrue(messenger.send(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
         @Override
         public void success(Object result) {
            reply[0] = result;
            done[0] = true;
         }

         @Override
         public void notImplemented() {
            reply[0] = NOT_IMPLEMENTED;
            done[0] = true;
         }
      }));
      // The 20-second deadline turns a missing reply into a test failure instead of a hung run;
      // replies posted to the main looper only arrive once idle runs them.
      long deadline = System.currentTimeMillis() + 20000;
      while (!done[0] && System.currentTimeMillis() < deadline) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(5);
      }
      assertTrue("no reply to " + method, done[0]);
      return reply[0];
   }

   /**
    * Builds a HashMap from alternating keys and values; null values are kept, which is how
    * deleteTempFile is sent a null path, and an odd number of arguments throws
    * ArrayIndexOutOfBoundsException.
    */
   static Map<String, Object> args(Object... keysAndValues) {
      Map<String, Object> map = new HashMap<>();
      for (int i = 0; i < keysAndValues.length; i += 2) {
         map.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return map;
   }

   /**
    * The reply map the plug-in gives for a handled failure: success false and a code such as
    * INVALID_FORMAT.
    */
   static Map<String, Object> failure(String errorCode) {
      return args("success", false, "errorCode", errorCode);
   }

   File write(String name, byte[] content) throws Exception {
      File file = new File(files, name);
      Files.write(file.toPath(), content);
      return file;
   }

   @Test
   public void unknownMethodIsNotImplementedAndDetachUnregisters() throws Exception {
      assertEquals(NOT_IMPLEMENTED, call("noSuchMethod", args()));
      plugin.onDetachedFromEngine(binding);
      assertNull(messenger.getMessageHandler(CHANNEL));
      // Detaching must also shut down the plug-in's executor.
      assertTrue(plugin.executor.isShutdown());
   }

   @Test
   public void lightweightRoundTripGivesBackTheSameBytes() throws Exception {
      byte[] original = "a small media file, a small media file".getBytes("UTF-8");
      File input = write("clip.bin", original);
      File vault = new File(files, "vault/clip.kobf");
      File restored = new File(files, "clip.out");

      Object encrypted = call("encryptMedia", args("inputPath", input.getPath(), "outputPath", vault.getPath(),
            "metadata", "{\"name\":\"clip\"}", "mode", "lightweight"));
      assertEquals(args("success", true, "outputPath", vault.getPath()), encrypted);
      byte[] stored = Files.readAllBytes(vault.toPath());
      assertEquals("KOBF1", new String(stored, 0, 5, "US-ASCII"));
      // A lightweight file is 5 header bytes, 8 salt bytes and the payload with nothing added: 5 +
      // 8 + 38 = 51 bytes for this 38-byte text.
      assertEquals(5 + 8 + original.length, stored.length);
      // From offset 13 on come the XORed payload bytes, which must differ from the plaintext.
      assertFalse(Arrays.equals(original, Arrays.copyOfRange(stored, 13, stored.length)));
      // No clip.kobf.part file may remain beside the output after a successful write.
      assertFalse(new File(vault.getPath() + ".part").exists());

      Object decrypted = call("decryptMedia", args("inputPath", vault.getPath(), "outputPath", restored.getPath(),
            "mode", "lightweight"));
      assertEquals(args("success", true, "outputPath", restored.getPath()), decrypted);
      assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
   }

   @Test
   public void lightweightErrors() throws Exception {
      File plain = write("plain.bin", "not a vault file".getBytes("UTF-8"));
      File output = new File(files, "out.bin");
      // A file without the KOBF1 header gives INVALID_FORMAT, and no output file may be created.
      assertEquals(failure("INVALID_FORMAT"), call("decryptMedia", args("inputPath", plain.getPath(),
            "outputPath", output.getPath(), "mode", "lightweight")));
      assertFalse(output.exists());
      assertEquals(failure("INPUT_NOT_FOUND"), call("decryptMedia", args("inputPath", new File(files, "none").getPath(),
            "outputPath", output.getPath(), "mode", "lightweight")));
      // A call with no metadata argument gives INVALID_METADATA, while an empty metadata string,
      // or a missing input file, gives INVALID_INPUT.
      assertEquals(failure("INVALID_METADATA"), call("encryptMedia", args("inputPath", plain.getPath(),
            "outputPath", output.getPath(), "mode", "lightweight")));
      assertEquals(failure("INVALID_INPUT"), call("encryptMedia", args("inputPath", plain.getPath(),
            "outputPath", output.getPath(), "metadata", "", "mode", "lightweight")));
      assertEquals(failure("INVALID_INPUT"), call("encryptMedia", args("inputPath", new File(files, "none").getPath(),
            "outputPath", output.getPath(), "metadata", "m", "mode", "lightweight")));
   }

   @Test
   public void pathOutsideAppStorageIsNativeError() throws Exception {
      File inside = write("inside.bin", new byte[]{1, 2, 3});
      // An input outside the app's storage ends in NATIVE_ERROR, the code MethodCallTask.run gives
      // to any exception.
      assertEquals(failure("NATIVE_ERROR"), call("encryptMedia", args("inputPath", "/etc/hostname",
            "outputPath", new File(files, "x").getPath(), "metadata", "m", "mode", "lightweight")));
      // A path that climbs out of the files directory with .. and a null path are both answered
      // with NATIVE_ERROR; inside.bin must still exist afterwards.
      assertEquals(failure("NATIVE_ERROR"), call("deleteTempFile", args("path", files.getPath() + "/../../escape")));
      assertEquals(failure("NATIVE_ERROR"), call("deleteTempFile", args("path", null)));
      assertTrue(inside.exists());
   }

   @Test
   public void deleteTempFileRemovesTheFile() throws Exception {
      File temp = write("temp.bin", new byte[]{1});
      // On success deleteTempFile replies null rather than a result map.
      assertNull(call("deleteTempFile", args("path", temp.getPath())));
      assertFalse(temp.exists());
   }

   @Test
   public void openSystemCastSettingsStartsCastSettings() throws Exception {
      // With activity checking off, which is Robolectric's default, startActivity records the
      // intent without resolving it, so the first choice, CAST_SETTINGS, is the one recorded.
      assertEquals("completed", call("openSystemCastSettings", null));
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals("android.settings.CAST_SETTINGS", started.getAction());
      // Starting an activity from a non-Activity context such as the application requires
      // FLAG_ACTIVITY_NEW_TASK.
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }

   @Test
   public void openSystemCastSettingsFallsBackToWirelessSettings() throws Exception {
      ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
      // Only a WIRELESS_SETTINGS activity is registered, and activity checking is then turned on,
      // so CAST_SETTINGS no longer resolves and the recorded start must be the fallback.
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings,
            new IntentFilter("android.settings.WIRELESS_SETTINGS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
      shadowOf(app).checkActivities(true);
      assertEquals("completed", call("openSystemCastSettings", null));
      assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
   }
   @Test
   public void vaultKeyRoundTripGivesBackTheSameBytes() throws Exception {
      byte[] original = "a small media file for the vault key".getBytes("UTF-8");
      File input = write("clip.bin", original);
      File vault = new File(files, "clip.kmedia");
      File restored = new File(files, "clip.out");

      assertEquals(args("success", true, "outputPath", vault.getPath()), call("encryptMedia",
            args("inputPath", input.getPath(), "outputPath", vault.getPath(), "metadata", "meta")));
      byte[] stored = Files.readAllBytes(vault.toPath());
      // A vault-key file begins with the 7-byte magic KMEDIA1, then the bytes 0 and 4, matching
      // the length of "meta", then the metadata itself: 7 + 2 + 4 = 13 bytes.
      assertEquals("KMEDIA1\0\4meta", new String(stored, 0, 13, "US-ASCII"));
      // After the 13-byte header come 12 more bytes, the usual GCM IV length, then a ciphertext
      // the length of the plaintext and a 16-byte tag: 13 + 12 + 36 + 16 = 77 bytes for this
      // 36-byte text.
      assertEquals(13 + 12 + original.length + 16, stored.length);

      assertEquals(args("success", true, "outputPath", restored.getPath()), call("decryptMedia",
            args("inputPath", vault.getPath(), "outputPath", restored.getPath())));
      assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
   }

   @Test
   public void vaultKeyRejectsChangedFiles() throws Exception {
      // 5000 zero bytes make the ciphertext long enough that stored.length - 100 lands inside it,
      // well before the 16-byte tag.
      File input = write("clip.bin", new byte[5000]);
      File vault = new File(files, "clip.kmedia");
      File output = new File(files, "clip.out");
      call("encryptMedia", args("inputPath", input.getPath(), "outputPath", vault.getPath(), "metadata", "meta"));
      byte[] stored = Files.readAllBytes(vault.toPath());
      // one changed byte of the ciphertext, then of the metadata
      for (int index : new int[]{stored.length - 100, 10}) {
         byte[] changed = stored.clone();
         // Index 10 lies inside "meta" (bytes 9 to 12), so a changed header must be caught with
         // the same AUTH_FAILED code as a changed ciphertext byte.
         changed[index] ^= 1;
         File tampered = write("tampered.kmedia", changed);
         assertEquals(failure("AUTH_FAILED"), call("decryptMedia",
               args("inputPath", tampered.getPath(), "outputPath", output.getPath())));
         // A failed tag check must not leave partial plaintext at the output path.
         assertFalse(output.exists());
      }

      // A KOBF1 file decrypted without mode lightweight is taken as a vault-key file and fails
      // with AUTH_FAILED, not INVALID_FORMAT.
      call("encryptMedia", args("inputPath", input.getPath(), "outputPath", vault.getPath(), "metadata", "m",
            "mode", "lightweight"));
      assertEquals(failure("AUTH_FAILED"), call("decryptMedia",
            args("inputPath", vault.getPath(), "outputPath", output.getPath())));
      assertFalse(output.exists());

      // Metadata of 1025 characters is refused with ENCRYPT_FAILED, and no output file may be
      // left.
      assertEquals(failure("ENCRYPT_FAILED"), call("encryptMedia", args("inputPath", input.getPath(),
            "outputPath", output.getPath(), "metadata", "x".repeat(1025))));
      assertFalse(output.exists());
   }
   @Test
   public void shareFilesStartsAChooserWithAContentUri() throws Exception {
      File flutterDir = app.getDir("flutter", 0);
      // One file under the files directory and one under the app's flutter directory, so each root
      // must map to its own path segment in the content URI.
      File[] shared = {write("pic.png", new byte[]{1, 2}), new File(flutterDir, "clip.mp4")};
      Files.write(shared[1].toPath(), new byte[]{3, 4, 5});
      String[] expected = {"files/pic.png|image/png", "flutter/clip.mp4|video/mp4"};
      for (int i = 0; i < shared.length; i++) {
         assertEquals("completed", call("shareFiles", args("paths", Arrays.asList(shared[i].getPath()))));
         Intent chooser = shadowOf(app).getNextStartedActivity();
         assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
         assertEquals("分享本地文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
         Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
         assertEquals(Intent.ACTION_SEND, send.getAction());
         Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
         // The URI's path names the root (files or flutter) and then the file name, and the MIME
         // type follows the file kind, compared together as one string.
         assertEquals("content://media.vault.kuai_media.fileprovider/" + expected[i], uri + "|" + send.getType());
         assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
         // Reading the URI back through the ContentResolver must yield the file's bytes, so the
         // provider really serves the shared file.
         assertArrayEquals(Files.readAllBytes(shared[i].toPath()),
               app.getContentResolver().openInputStream(uri).readAllBytes());
      }
      // A path that does not exist gives the plain string unsupported, not a failure map.
      assertEquals("unsupported", call("shareFiles", args("paths", Arrays.asList(new File(files, "none.png").getPath()))));
   }

   // The handler of each track of an MP4 file and its length in seconds, read back with mp4parser.
   static Map<String, Double> tracks(File file) throws Exception {
      Map<String, Double> seconds = new TreeMap<>();
      for (Track track : MovieCreator.build(file.getPath()).getTracks()) {
         // Duration in timescale units divided by the timescale gives seconds, for example 90000 /
         // 90000 = 1.0; keys are handler names, so two tracks with one handler would keep only the
         // later one.
         seconds.put(track.getHandler(), (double) track.getDuration() / track.getTrackMetaData().getTimescale());
      }
      return seconds;
   }

   static void assertTracks(Map<String, Object> expected, File file) throws Exception {
      Map<String, Double> actual = tracks(file);
      assertEquals(expected.keySet(), actual.keySet());
      // Each expected track length must match within 0.1 seconds.
      expected.forEach((handler, seconds) -> assertEquals(handler, (Double) seconds, actual.get(handler), 0.1));
   }

   File clip() throws Exception {
      // The test resource has a sound track and a video track, each two seconds long, as the
      // extractAudio and removeAudio checks show.
      return write("clip.mp4", getClass().getResourceAsStream("/clip.mp4").readAllBytes());
   }

   @Test
   public void editMediaTrimsBothTracksOrTheVideoAlone() throws Exception {
      File clip = clip();
      File trimmed = new File(files, "edits/trimmed.mp4");
      assertEquals(args("success", true, "outputPath", trimmed.getPath()), call("editMedia", args("inputPath",
            clip.getPath(), "outputPath", trimmed.getPath(), "startMs", 500, "endMs", 1500, "operation", "trim")));
      assertTracks(args("soun", 1.0, "vide", 1.0), trimmed);
      Track video = MovieCreator.build(trimmed.getPath()).getTracks().stream()
            .filter(track -> track.getHandler().equals("vide")).findFirst().get();
      // Sync-sample numbers start at 1, so the first sample of the trimmed video must be a sync
      // sample and playback can start without earlier frames.
      assertEquals(1L, video.getSyncSamples()[0]);

      File silent = new File(files, "silent.mp4");
      call("editMedia", args("inputPath", clip.getPath(), "outputPath", silent.getPath(), "startMs", 0,
            "endMs", 2000, "operation", "video", "removeAudio", true));
      assertTracks(args("vide", 2.0), silent);
   }

   @Test
   public void editMediaErrors() throws Exception {
      File clip = clip();
      String output = new File(files, "out.mp4").getPath();
      assertEquals(failure("INVALID_RANGE"), call("editMedia", args("inputPath", clip.getPath(), "outputPath", output,
            "startMs", 1000, "endMs", 1000, "operation", "trim")));
      assertEquals(failure("INVALID_OPERATION"), call("editMedia", args("inputPath", clip.getPath(),
            "outputPath", output, "startMs", 0, "endMs", 1000, "operation", "crop")));
      // Each of volume, fadeInMs and fadeOutMs, sent alone with the audio operation, must give
      // UNSUPPORTED_FORMAT.
      for (Object[] effect : new Object[][]{{"volume", 0.5}, {"fadeInMs", 100}, {"fadeOutMs", 100}}) {
         assertEquals(failure("UNSUPPORTED_FORMAT"), call("editMedia", args("inputPath", clip.getPath(),
               "outputPath", output, "startMs", 0, "endMs", 1000, "operation", "audio", effect[0], effect[1])));
      }
      // A text file that is not MP4 gives EDIT_FAILED, and none of the failed calls may create
      // out.mp4.
      assertEquals(failure("EDIT_FAILED"), call("editMedia", args("inputPath", write("notes.txt",
            "not media".getBytes("UTF-8")).getPath(), "outputPath", output, "startMs", 0, "endMs", 1000,
            "operation", "trim")));
      assertFalse(new File(output).exists());
   }

   @Test
   public void extractAudioKeepsTheAudioTrackOnly() throws Exception {
      File clip = clip();
      File audio = new File(files, "audio.m4a");
      assertEquals(args("success", true, "outputPath", audio.getPath()), call("extractAudio",
            args("inputPath", clip.getPath(), "outputPath", audio.getPath())));
      assertTracks(args("soun", 2.0), audio);

      File silent = new File(files, "silent.mp4");
      call("editMedia", args("inputPath", clip.getPath(), "outputPath", silent.getPath(), "startMs", 0,
            "endMs", 2000, "operation", "video", "removeAudio", true));
      File none = new File(files, "none.m4a");
      // The silent clip from removeAudio has no sound track, so extraction reports
      // AUDIO_TRACK_NOT_FOUND and writes nothing.
      assertEquals(failure("AUDIO_TRACK_NOT_FOUND"), call("extractAudio",
            args("inputPath", silent.getPath(), "outputPath", none.getPath())));
      assertFalse(none.exists());
      assertEquals(failure("EXTRACT_FAILED"), call("extractAudio", args("inputPath",
            write("notes.txt", "not media".getBytes("UTF-8")).getPath(), "outputPath", audio.getPath())));
   }

   @Test
   public void concatenateAudioJoinsTheAudioOfEachInput() throws Exception {
      File clip = clip();
      File audio = new File(files, "audio.m4a");
      call("extractAudio", args("inputPath", clip.getPath(), "outputPath", audio.getPath()));
      File joined = new File(files, "joined.m4a");
      // The clip's own two-second audio and the two-second extracted copy join into one
      // four-second sound track, so a video input contributes only its sound.
      assertEquals(args("success", true, "outputPath", joined.getPath()), call("concatenateAudio", args("inputPaths",
            Arrays.asList(clip.getPath(), audio.getPath()), "outputPath", joined.getPath())));
      assertTracks(args("soun", 4.0), joined);

      assertEquals(failure("NEED_TWO_FILES"), call("concatenateAudio",
            args("inputPaths", Arrays.asList(audio.getPath()), "outputPath", joined.getPath())));
      // The join fails when any input is not media, and joined.m4a, written by the first call,
      // must be gone after the failed ones.
      assertEquals(failure("CONCATENATE_FAILED"), call("concatenateAudio", args("inputPaths", Arrays.asList(audio.getPath(),
            write("notes.txt", "not media".getBytes("UTF-8")).getPath()), "outputPath", joined.getPath())));
      assertFalse(joined.exists());
   }
}
