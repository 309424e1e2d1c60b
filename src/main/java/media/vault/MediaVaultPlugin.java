/*
 * Serves a Flutter method channel for media work in app storage. It encrypts and decrypts files
 * with AES-GCM under an Android Keystore key, or runs a lighter salted XOR mode through pluggable
 * actions. It also trims media, pulls out audio tracks and joins audio files with MediaExtractor
 * and MediaMuxer, and opens share or cast screens. Each incoming path goes through
 * resolveAllowedFile, which pins it under the app's storage roots. Results come back as maps built
 * by successResult or errorResult. onAttachedToEngine must run first, because nearly every method
 * reads the context it stores.
 */
package media.vault;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import static kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE;

public final class MediaVaultPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
   public static final byte[] MAGIC_HEADER;
   public static final byte[] OBF_HEADER;
   public static final byte[] PNG_MAGIC;
   /**
    * Null until onAttachedToEngine sets the application context; every reader checks it and throws
    * UninitializedPropertyAccessException when it is still null.
    */
   public Context context;
   /**
    * Set only in onAttachedToEngine, so a detach without an earlier attach throws instead of
    * clearing a handler.
    */
   public MethodChannel channel;
   /**
    * One worker thread, so queued encrypt and decrypt jobs run one at a time in submission order
    * and never touch the same output concurrently.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadNameFactory());

   static {
      // US-ASCII gives one byte per character, so MAGIC_HEADER is 7 bytes and OBF_HEADER is 5
      // bytes.
      Charset headerCharset = Charsets.US_ASCII;
      MAGIC_HEADER = "KMEDIA1".getBytes(headerCharset);
      OBF_HEADER = "KOBF1".getBytes(headerCharset);
      PNG_MAGIC = new byte[]{-119, 80, 78, 71};
   }

   // Copies the samples between startUs and endUs into a new container, optionally without audio tracks.
   public static void trimTracks(File input, File output, long startUs, long endUs, boolean removeAudio) throws IOException {
      MediaExtractor extractor = new MediaExtractor();
      MediaMuxer muxer = null;
      try {
         extractor.setDataSource(input.getPath());
         muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
         // Maps source track index to muxer track index; LinkedHashMap keeps ascending source
         // order, and every addTrack must happen here because MediaMuxer rejects new tracks after
         // start.
         LinkedHashMap trackMap = new LinkedHashMap<>();
         int trackCount = extractor.getTrackCount();

         for (int track = 0; track < trackCount; track++) {
            MediaFormat trackFormat = extractor.getTrackFormat(track);
            // A track with no mime string counts as non-audio, so it is kept even when removeAudio
            // is true.
            String mime = trackFormat.getString("mime");
            if (mime == null) {
               mime = "";
            }

            // With removeAudio false every track is kept; with true, only tracks whose mime does
            // not start with "audio/" reach the muxer.
            if (!removeAudio || !mime.startsWith("audio/")) {
               trackMap.put(track, muxer.addTrack(trackFormat));
            }
         }

         muxer.start();
         // One 1,048,576-byte buffer is reused for every sample of every track.
         ByteBuffer buffer = ByteBuffer.allocate(1048576);
         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

         // Tracks are copied one after another rather than interleaved; each pass selects a single
         // track, so getSampleTime reports only that track's samples.
         for (Map.Entry entry : (Set<Map.Entry>) trackMap.entrySet()) {
            int sourceTrack = ((Number) entry.getKey()).intValue();
            int targetTrack = ((Number) entry.getValue()).intValue();
            extractor.selectTrack(sourceTrack);
            // The seek lands on the nearest sync sample, which may lie before startUs; for
            // example, startUs 5,000,000 with a key frame at 4,000,000 reads the samples from 4.0
            // s to 5.0 s and the check below drops them.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            while (true) {
               long sampleTime = extractor.getSampleTime();
               // A negative time means the track is exhausted; endUs is inclusive, so a sample
               // exactly at endUs is still written.
               if (sampleTime < 0L || sampleTime > endUs) {
                  break;
               }

               if (sampleTime >= startUs) {
                  info.offset = 0;
                  info.size = extractor.readSampleData(buffer, 0);
                  // Rebases timestamps so the clip starts at zero: a sample at 7,500,000 with
                  // startUs 5,000,000 is written at 2,500,000.
                  info.presentationTimeUs = sampleTime - startUs;
                  info.flags = extractor.getSampleFlags();
                  // readSampleData returns a negative size when no sample is available, and empty
                  // samples carry nothing to write.
                  if (info.size > 0) {
                     muxer.writeSampleData(targetTrack, buffer, info);
                  }
               }

               extractor.advance();
            }

            // Unselecting keeps this track's samples out of the next track's pass.
            extractor.unselectTrack(sourceTrack);
         }

         // stop finalises the MP4 container, so release must follow it and not come before it.
         muxer.stop();
         muxer.release();
         extractor.release();
      } catch (IOException | RuntimeException e) {
         releaseAfterFailure(extractor, muxer);
         throw e;
      }
   }

   // Releases what a failed edit still holds; a muxer that cannot finish its partial output is left to its finalizer.
   public static void releaseAfterFailure(MediaExtractor extractor, MediaMuxer muxer) {
      // Either argument may be null when the failure happened before that object was created.
      if (extractor != null) {
         extractor.release();
      }

      if (muxer != null) {
         try {
            muxer.release();
         } catch (Exception ignored) {
            // The caller deletes the partial output.
         }
      }
   }

   /**
    * Builds the map sent to Dart on failure: success false plus the given code.
    */
   public static Map errorResult(String errorCode) {
      Pair[] pairs = new Pair[2];
      pairs[0] = new Pair("success", Boolean.FALSE);
      pairs[1] = new Pair("errorCode", errorCode);
      return MapsKt.mapOf(pairs);
   }

   /**
    * Fills the whole buffer or fails. A read of -1 at end of stream before the buffer is full
    * raises IllegalArgumentException; a 3-byte file read into a 7-byte header buffer throws after
    * the first 3 bytes.
    */
   public static void readFully(BufferedInputStream input, byte[] buffer) throws IOException {
      int read;
      for (int offset = 0; offset < buffer.length; offset += read) {
         read = input.read(buffer, offset, buffer.length - offset);
         if (read <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
         }
      }
   }

   /**
    * Builds the map sent to Dart on success: success true plus the path of the produced file.
    */
   public static Map successResult(String outputPath) {
      Pair[] pairs = new Pair[2];
      pairs[0] = new Pair("success", Boolean.TRUE);
      pairs[1] = new Pair("outputPath", outputPath);
      return MapsKt.mapOf(pairs);
   }

   // Walks the cause chain and maps the first recognised failure to an error code.
   public static String mapErrorCode(String fallback, Exception error) {
      // The chain is walked from the outermost exception inward, and the first recognised link
      // wins. An IOException whose cause is an AEADBadTagException returns IO_ERROR, while a bare
      // AEADBadTagException returns AUTH_FAILED whatever the fallback. An IllegalArgumentException
      // with no cause returns the fallback unchanged.
      Throwable current = error;
      while (current != null) {
         if (!(current instanceof AEADBadTagException) && !(current instanceof BadPaddingException)) {
            if (!(current instanceof InvalidKeyException) && !(current instanceof InvalidAlgorithmParameterException)
                  && !(current instanceof KeyStoreException) && !(current instanceof UnrecoverableKeyException)) {
               if (current instanceof IOException) {
                  return "IO_ERROR";
               }
               // A null cause ends the loop, and the fallback is returned.
               current = current.getCause();
               continue;
            }
            return "KEY_UNAVAILABLE";
         }
         // A tag or padding failure replaces the fallback, so it is reported as AUTH_FAILED even
         // from the encryption path.
         fallback = "AUTH_FAILED";
         break;
      }
      return fallback;
   }

   // Writes into a ".part" file first and moves it over the target only when the action succeeded.
   public static void writeAtomically(File target, Function1 action) throws IOException {
      // For a target "clip.mp4" the action writes "clip.mp4.part".
      File partFile = new File(target.getPath() + ".part");
      if (partFile.exists()) {
         // Removes a leftover from an earlier failed run, so the action starts from an absent
         // file.
         partFile.delete();
      }

      try {
         action.invoke(partFile);
         // The old target is deleted first because File.renameTo is not guaranteed to overwrite an
         // existing destination.
         if (target.exists() && !target.delete()) {
            throw new IOException("Unable to replace media output");
         }

         if (!partFile.renameTo(target)) {
            throw new IOException("Unable to finalize media output");
         }
      } catch (Exception e) {
         partFile.delete();
         if (target.exists()) {
            target.delete();
         }
         throw e;
      }
   }

   /**
    * Copies every sample of each mapped track with its original timestamp, one track after
    * another. The muxer must already be started, and each map value must be a track index the
    * muxer returned from addTrack.
    */
   public static void copyAllSamples(MediaExtractor extractor, MediaMuxer muxer, LinkedHashMap trackMap) {
      ByteBuffer buffer = ByteBuffer.allocate(1048576);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

      for (Map.Entry entry : (Set<Map.Entry>) trackMap.entrySet()) {
         int sourceTrack = ((Number) entry.getKey()).intValue();
         int targetTrack = ((Number) entry.getValue()).intValue();
         extractor.selectTrack(sourceTrack);

         while (true) {
            long sampleTime = extractor.getSampleTime();
            if (sampleTime < 0L) {
               break;
            }

            info.offset = 0;
            info.size = extractor.readSampleData(buffer, 0);
            info.presentationTimeUs = sampleTime;
            info.flags = extractor.getSampleFlags();
            if (info.size > 0) {
               muxer.writeSampleData(targetTrack, buffer, info);
            }

            extractor.advance();
         }

         extractor.unselectTrack(sourceTrack);
      }
   }

   public final Map concatenateAudio(Map args) {
      // Entries that are not strings are dropped silently, and a missing or non-list value becomes
      // an empty list. For example, ["a.m4a", 5, "b.m4a"] yields two paths.
      Object pathsValue = args.get("inputPaths");
      Iterable pathValues;
      if (pathsValue instanceof List) {
         pathValues = (List) pathsValue;
      } else {
         pathValues = null;
      }

      List paths;
      if (pathValues != null) {
         ArrayList stringPaths = new ArrayList<>();
         paths = stringPaths;
         for (Object item : pathValues) {
            String path;
            if (item instanceof String) {
               path = (String) item;
            } else {
               path = null;
            }

            if (path != null) {
               stringPaths.add(path);
            }
         }
      } else {
         paths = null;
      }

      if (paths == null) {
         paths = CollectionsKt.emptyList();
      }

      Object outputValue = args.get("outputPath");
      // The output is resolved before the count check, so a disallowed output path throws here,
      // and onMethodCall reports NATIVE_ERROR instead of NEED_TWO_FILES.
      File outputFile = this.resolveAllowedFile(outputValue instanceof String ? (String) outputValue : null);
      if (paths.size() < 2) {
         return errorResult("NEED_TWO_FILES");
      }

      MediaExtractor extractor = null;
      MediaMuxer muxer = null;
      MediaExtractor partExtractor = null;
      try {
         // The first file is opened only to choose the output format: the first track whose mime
         // starts with "audio/", or null when it has none.
         extractor = new MediaExtractor();
         extractor.setDataSource(this.resolveAllowedFile((String) CollectionsKt.first(paths)).getPath());
         Iterator iterator = RangesKt.until(0, extractor.getTrackCount()).iterator();
         Object track;
         String mime;
         do {
            if (!iterator.hasNext()) {
               track = null;
               break;
            }

            track = iterator.next();
            mime = extractor.getTrackFormat(((Number) track).intValue()).getString("mime");
            if (mime == null) {
               mime = "";
            }
         } while (!mime.startsWith("audio/"));

         Integer audioTrack = (Integer) track;
         if (audioTrack != null) {
            int trackIndex = audioTrack;
            // The muxer, and so the output file, is created only once an audio track is found;
            // AUDIO_TRACK_NOT_FOUND therefore leaves no file behind.
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int muxerTrack = muxer.addTrack(extractor.getTrackFormat(trackIndex));
            muxer.start();
            // The first file is reopened by the loop below, so its samples are copied like those
            // of every other file.
            extractor.release();
            Iterator pathIterator = paths.iterator();
            // Each following file is shifted behind the last sample of the previous one.
            long timeOffset = 0L;

            // A file with no audio track is skipped and leaves timeOffset unchanged. Later files'
            // formats are not compared with the first; their samples go into the single track
            // added from the first file's format.
            while (pathIterator.hasNext()) {
               String path = (String) pathIterator.next();
               partExtractor = new MediaExtractor();
               partExtractor.setDataSource(this.resolveAllowedFile(path).getPath());
               Iterator partIterator = RangesKt.until(0, partExtractor.getTrackCount()).iterator();
               Object partTrack;
               String partMime;
               do {
                  if (!partIterator.hasNext()) {
                     partTrack = null;
                     break;
                  }

                  partTrack = partIterator.next();
                  partMime = partExtractor.getTrackFormat(((Number) partTrack).intValue()).getString("mime");
                  if (partMime == null) {
                     partMime = "";
                  }
               } while (!partMime.startsWith("audio/"));

               Integer partAudioTrack = (Integer) partTrack;
               if (partAudioTrack != null) {
                  partExtractor.selectTrack(partAudioTrack);
                  ByteBuffer buffer = ByteBuffer.allocate(1048576);
                  MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                  long lastSampleTime = 0L;

                  while (true) {
                     long sampleTime = partExtractor.getSampleTime();
                     if (sampleTime < 0L) {
                        break;
                     }

                     info.offset = 0;
                     info.size = partExtractor.readSampleData(buffer, 0);
                     // For example, if the first file's last sample starts at 9,980,000,
                     // timeOffset becomes 9,980,001, and the second file's sample at 0 is written
                     // at 9,980,001.
                     info.presentationTimeUs = sampleTime + timeOffset;
                     info.flags = partExtractor.getSampleFlags();
                     if (info.size > 0) {
                        muxer.writeSampleData(muxerTrack, buffer, info);
                     }

                     partExtractor.advance();
                     lastSampleTime = sampleTime;
                  }

                  // lastSampleTime is the start of the last sample, not its end, so the next file
                  // begins 1 µs after that start.
                  timeOffset += lastSampleTime + 1L;
               }

               partExtractor.release();
            }

            muxer.stop();
            muxer.release();
            return successResult(outputFile.getPath());
         }

         extractor.release();
         return errorResult("AUDIO_TRACK_NOT_FOUND");
      } catch (Exception e) {
         releaseAfterFailure(partExtractor, null);
         releaseAfterFailure(extractor, muxer);
         outputFile.delete();
         return errorResult("CONCATENATE_FAILED");
      }
   }

   public final Map decryptMedia(String mode, Map args) {
      try {
         // Start time for the durationMs values in the log lines.
         long startTime = SystemClock.elapsedRealtime();
         Object inputValue = args.get("inputPath");
         File inputFile = this.resolveAllowedFile(inputValue instanceof String ? (String) inputValue : null);
         Object outputValue = args.get("outputPath");
         File outputFile = this.resolveAllowedFile(outputValue instanceof String ? (String) outputValue : null);
         // A missing input is reported before any output directory is created.
         if (!inputFile.isFile()) {
            return errorResult("INPUT_NOT_FOUND");
         }

         File parentFile = outputFile.getParentFile();
         if (parentFile != null) {
            // The mkdirs result is ignored; a directory that cannot be created shows up later as a
            // failure to open the output.
            parentFile.mkdirs();
         }

         if (mode.equals("lightweight")) {
            try {
               Log.i("KuaiMediaVault", "deobfuscate start input=" + inputFile.getName() + " size=" + inputFile.length() + " output=" + outputFile.getName());
               // The lightweight mode writes through a ".part" file, so a failure leaves no output
               // at outputFile.
               writeAtomically(outputFile, new DecryptAction(inputFile, this));
               Log.i("KuaiMediaVault", "deobfuscate success output=" + outputFile.getName() + " bytes=" + outputFile.length() + " durationMs=" + (SystemClock.elapsedRealtime() - startTime));
               return successResult(outputFile.getPath());
            } catch (Exception e) {
               // An InvalidFormatException reaching here maps to INVALID_FORMAT; every other
               // failure maps to IO_ERROR.
               if (e instanceof InvalidFormatException) {
                  Log.e("KuaiMediaVault", "deobfuscate rejected input=" + inputFile.getName() + " format=invalid");
                  return errorResult("INVALID_FORMAT");
               }

               String name = inputFile.getName();
               String outputName = outputFile.getName();
               String type = e.getClass().getName();
               String message = e.getMessage();
               Log.e("KuaiMediaVault", "deobfuscate failed input=" + name + " output=" + outputName + " type=" + type + " message=" + message, e);
               return errorResult("IO_ERROR");
            }
         }

         Exception failure;
         try {
            Log.i("KuaiMediaVault", "decrypt start input=" + inputFile.getName() + " size=" + inputFile.length() + " output=" + outputFile.getName());
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile));
            try {
               // Layout: magic header, 2-byte metadata length, metadata (AAD), 12-byte IV, ciphertext.
               byte[] header = new byte[MAGIC_HEADER.length];
               readFully(input, header);
               if (!Arrays.equals(header, MAGIC_HEADER)) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               // Big-endian: the bytes 0x01 0x2C give 300. If the stream has ended, both reads
               // return -1 and (-1 << 8) | -1 is -1, which the range check rejects.
               int metadataLength = input.read() << 8 | input.read();
               // Accepts 1 to 1024, the same cap encryptMediaFile puts on the metadata bytes it
               // writes.
               if (1 > metadataLength || metadataLength >= 1025) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               byte[] metadata = new byte[metadataLength];
               readFully(input, metadata);
               byte[] iv = new byte[12];
               readFully(input, iv);
               Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
               // Mode 2 is Cipher.DECRYPT_MODE; the 128-bit tag length must match the one produced
               // at encryption.
               cipher.init(2, getVaultKey(), new GCMParameterSpec(128, iv));
               // The metadata is authenticated but not encrypted, so a changed metadata block
               // fails the tag check just as changed ciphertext does.
               cipher.updateAAD(metadata);
               CipherInputStream cipherInput = new DecryptInputStream(input, cipher);
               try {
                  // Plaintext is written straight to outputFile rather than through a ".part"
                  // file; the failure path below deletes it.
                  BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
                  try {
                     // GCM checks the tag only when the cipher finishes at the end of the stream,
                     // so a tampered file can fail after plaintext was already written.
                     ByteStreamsKt.copyTo(cipherInput, output, DEFAULT_BUFFER_SIZE);
                  } catch (Throwable t) {
                     // These nested blocks close each stream exactly once, inner first, and attach
                     // any close failure to the original error instead of hiding it.
                     CloseableKt.closeFinally(output, t);
                     throw t;
                  }
                  output.close();
               } catch (Throwable t) {
                  CloseableKt.closeFinally(cipherInput, t);
                  throw t;
               }
               cipherInput.close();
            } catch (Throwable t) {
               CloseableKt.closeFinally(input, t);
               throw t;
            }
            input.close();
            Log.i("KuaiMediaVault", "decrypt success output=" + outputFile.getName() + " bytes=" + outputFile.length() + " durationMs=" + (SystemClock.elapsedRealtime() - startTime));
            return successResult(outputFile.getPath());
         } catch (Exception e) {
            failure = e;
         }

         // The fallback is AUTH_FAILED, so a bad magic header or an out-of-range length
         // (IllegalArgumentException) is also reported as AUTH_FAILED.
         String errorCode = mapErrorCode("AUTH_FAILED", failure);
         String name = inputFile.getName();
         String outputName = outputFile.getName();
         String type = failure.getClass().getName();
         String message = failure.getMessage();
         Log.e("KuaiMediaVault", "decrypt failed code=" + errorCode + " input=" + name + " output=" + outputName + " type=" + type + " message=" + message, failure);
         outputFile.delete();
         return errorResult(errorCode);
      } catch (Throwable t) {
         // Path-resolution failures are rethrown unchanged, so they reach this method's caller
         // instead of an error map.
         throw sneakyThrow(t);
      }
   }

   public final Map editMediaFile(Map args) {
      Object inputValue = args.get("inputPath");
      File inputFile = this.resolveAllowedFile(inputValue instanceof String ? (String) inputValue : null);
      Object outputValue = args.get("outputPath");
      File outputFile = this.resolveAllowedFile(outputValue instanceof String ? (String) outputValue : null);
      // startMs and endMs must both be numbers, or the result is INVALID_RANGE. longValue
      // truncates, so 1500.9 becomes 1500.
      Object startValue = args.get("startMs");
      Number startNumber;
      if (startValue instanceof Number) {
         startNumber = (Number) startValue;
      } else {
         startNumber = null;
      }

      if (startNumber != null) {
         long startMs = startNumber.longValue();
         Object endValue = args.get("endMs");
         Number endNumber;
         if (endValue instanceof Number) {
            endNumber = (Number) endValue;
         } else {
            endNumber = null;
         }

         if (endNumber != null) {
            long endMs = endNumber.longValue();
            Object operationValue = args.get("operation");
            String operation;
            if (operationValue instanceof String) {
               operation = (String) operationValue;
            } else {
               operation = null;
            }

            // The operation is checked only after both range values are present.
            if (operation == null) {
               return errorResult("INVALID_OPERATION");
            }

            Object removeAudioValue = args.get("removeAudio");
            Boolean removeAudioFlag;
            if (removeAudioValue instanceof Boolean) {
               removeAudioFlag = (Boolean) removeAudioValue;
            } else {
               removeAudioFlag = null;
            }

            boolean removeAudio;
            if (removeAudioFlag != null) {
               removeAudio = removeAudioFlag;
            } else {
               removeAudio = false;
            }

            Object volumeValue = args.get("volume");
            Number volumeNumber;
            if (volumeValue instanceof Number) {
               volumeNumber = (Number) volumeValue;
            } else {
               volumeNumber = null;
            }

            // Defaults: volume 1.0, fadeInMs 0 and fadeOutMs 0.
            double volume = volumeNumber != null ? volumeNumber.doubleValue() : 1.0;
            Object fadeInValue = args.get("fadeInMs");
            Number fadeInNumber;
            if (fadeInValue instanceof Number) {
               fadeInNumber = (Number) fadeInValue;
            } else {
               fadeInNumber = null;
            }

            long fadeInMs = fadeInNumber != null ? fadeInNumber.longValue() : 0L;
            Object fadeOutValue = args.get("fadeOutMs");
            Number fadeOutNumber;
            if (fadeOutValue instanceof Number) {
               fadeOutNumber = (Number) fadeOutValue;
            } else {
               fadeOutNumber = null;
            }

            long fadeOutMs = fadeOutNumber != null ? fadeOutNumber.longValue() : 0L;
            // A valid request needs an existing input, startMs of at least 0 and endMs above
            // startMs. startMs 0 with endMs 0 gives INVALID_RANGE.
            if (inputFile.isFile() && startMs >= 0L && endMs > startMs) {
               // Samples are copied without re-encoding, so an "audio" request that keeps the
               // audio must leave volume at exactly 1.0 with no fades. Volume 0.5 gives
               // UNSUPPORTED_FORMAT.
               if (operation.equals("audio") && !removeAudio && (volume != 1.0 || fadeInMs > 0L || fadeOutMs > 0L)) {
                  return errorResult("UNSUPPORTED_FORMAT");
               }

               // "trim", "video" and "audio" all lead to the same trimTracks call; the operation
               // name itself is not passed on, and only removeAudio changes the result.
               if (!operation.equals("trim") && !operation.equals("video") && !operation.equals("audio")) {
                  return errorResult("INVALID_OPERATION");
               }

               File parentFile = outputFile.getParentFile();
               if (parentFile != null) {
                  parentFile.mkdirs();
               }

               long usPerMs = 1000;
               // Milliseconds to microseconds: 2,500 ms becomes 2,500,000 µs.
               long startUs = startMs * usPerMs;
               long endUs = endMs * usPerMs;
               try {
                  // trimTracks releases its own extractor and muxer; this catch only removes the
                  // partial output.
                  trimTracks(inputFile, outputFile, startUs, endUs, removeAudio);
                  return successResult(outputFile.getPath());
               } catch (Exception e) {
                  outputFile.delete();
                  return errorResult("EDIT_FAILED");
               }
            }

            return errorResult("INVALID_RANGE");
         }

         return errorResult("INVALID_RANGE");
      }

      return errorResult("INVALID_RANGE");
   }

   public final Map encryptMediaFile(String mode, Map args) {
      try {
         long startTime = SystemClock.elapsedRealtime();
         Object inputValue = args.get("inputPath");
         File inputFile = this.resolveAllowedFile(inputValue instanceof String ? (String) inputValue : null);
         Object outputValue = args.get("outputPath");
         File outputFile = this.resolveAllowedFile(outputValue instanceof String ? (String) outputValue : null);
         Object metadataValue = args.get("metadata");
         String metadata = null;
         if (metadataValue instanceof String) {
            metadata = (String) metadataValue;
         }

         // Metadata that is missing or not a string gives INVALID_METADATA. An empty string, or an
         // input that is not a file, falls through to INVALID_INPUT below.
         if (metadata == null) {
            return errorResult("INVALID_METADATA");
         }

         if (inputFile.isFile() && metadata.length() != 0) {
            File parentFile = outputFile.getParentFile();
            if (parentFile != null) {
               parentFile.mkdirs();
            }

            // The lightweight mode validates the metadata but does not use it.
            if (mode.equals("lightweight")) {
               try {
                  byte[] salt = new byte[8];
                  new SecureRandom().nextBytes(salt);
                  Log.i("KuaiMediaVault", "obfuscate start input=" + inputFile.getName() + " size=" + inputFile.length() + " output=" + outputFile.getName());
                  writeAtomically(outputFile, new ObfuscateAction(salt, this, inputFile));
                  Log.i("KuaiMediaVault", "obfuscate success output=" + outputFile.getName() + " bytes=" + outputFile.length() + " durationMs=" + (SystemClock.elapsedRealtime() - startTime));
                  return successResult(outputFile.getPath());
               } catch (Exception e) {
                  String name = inputFile.getName();
                  String outputName = outputFile.getName();
                  String type = e.getClass().getName();
                  String message = e.getMessage();
                  Log.e("KuaiMediaVault", "obfuscate failed input=" + name + " output=" + outputName + " type=" + type + " message=" + message, e);
                  // Every lightweight failure is reported as IO_ERROR; writeAtomically has already
                  // removed both files.
                  return errorResult("IO_ERROR");
               }
            }

            Exception failure;
            try {
               // The cap counts UTF-8 bytes, not characters: 400 three-byte characters make 1,200
               // bytes and are rejected.
               byte[] metadataBytes = metadata.getBytes(Charsets.UTF_8);
               if (metadataBytes.length > 1024) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
               // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the provider picks one, which
               // is read back on the next line.
               cipher.init(1, getVaultKey());
               byte[] iv = cipher.getIV();
               // Exactly 12 bytes, because the header reserves 12 and decryptMedia reads exactly
               // 12.
               if (iv.length != 12) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               String name = inputFile.getName();
               long length = inputFile.length();
               Log.i("KuaiMediaVault", "encrypt start input=" + name + " size=" + length + " output=" + outputFile.getName() + " metadataBytes=" + metadataBytes.length);
               // GCM needs all AAD before any plaintext, so this must precede the copy below.
               cipher.updateAAD(metadataBytes);
               BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
               try {
                  // Layout: magic header, 2-byte metadata length, metadata (AAD), 12-byte IV, ciphertext.
                  output.write(MAGIC_HEADER);
                  // Big-endian two-byte length: 300 is written as 0x01 then 0x2C.
                  output.write(new byte[]{(byte) (metadataBytes.length >> 8), (byte) metadataBytes.length});
                  output.write(metadataBytes);
                  output.write(iv);
                  // Closing this stream finishes the cipher and appends the tag, so the close
                  // order below (input, then cipher stream, then file) decides whether the file is
                  // complete.
                  CipherOutputStream cipherOutput = new EncryptOutputStream(output, cipher);
                  try {
                     BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile));
                     try {
                        ByteStreamsKt.copyTo(input, cipherOutput, DEFAULT_BUFFER_SIZE);
                     } catch (Throwable t) {
                        CloseableKt.closeFinally(input, t);
                        throw t;
                     }
                     input.close();
                  } catch (Throwable t) {
                     CloseableKt.closeFinally(cipherOutput, t);
                     throw t;
                  }
                  cipherOutput.close();
               } catch (Throwable t) {
                  CloseableKt.closeFinally(output, t);
                  throw t;
               }
               output.close();
               Log.i("KuaiMediaVault", "encrypt success output=" + outputFile.getName() + " bytes=" + outputFile.length() + " durationMs=" + (SystemClock.elapsedRealtime() - startTime));
               return successResult(outputFile.getPath());
            } catch (Exception e) {
               failure = e;
            }

            // ENCRYPT_FAILED is the fallback, so metadata over 1024 bytes or a wrong IV length
            // reports ENCRYPT_FAILED, and keystore trouble reports KEY_UNAVAILABLE.
            String errorCode = mapErrorCode("ENCRYPT_FAILED", failure);
            String name = inputFile.getName();
            String outputName = outputFile.getName();
            String type = failure.getClass().getName();
            String message = failure.getMessage();
            Log.e("KuaiMediaVault", "encrypt failed code=" + errorCode + " input=" + name + " output=" + outputName + " type=" + type + " message=" + message, failure);
            outputFile.delete();
            return errorResult(errorCode);
         }

         return errorResult("INVALID_INPUT");
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   public final Map extractAudioTrack(Map args) {
      Object inputValue = args.get("inputPath");
      File inputFile = this.resolveAllowedFile(inputValue instanceof String ? (String) inputValue : null);
      Object outputValue = args.get("outputPath");
      File outputFile = this.resolveAllowedFile(outputValue instanceof String ? (String) outputValue : null);
      if (!inputFile.isFile()) {
         return errorResult("INPUT_NOT_FOUND");
      }

      MediaExtractor extractor = null;
      MediaMuxer muxer = null;
      try {
         extractor = new MediaExtractor();
         extractor.setDataSource(inputFile.getPath());
         // The muxer creates the output file before any tracks are checked, which is why the
         // no-audio path below deletes it.
         muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
         IntRange trackRange = RangesKt.until(0, extractor.getTrackCount());
         ArrayList audioTracks = new ArrayList<>();
         Iterator iterator = trackRange.iterator();

         while (iterator.hasNext()) {
            Object track = iterator.next();
            String mime = extractor.getTrackFormat(((Number) track).intValue()).getString("mime");
            if (mime == null) {
               mime = "";
            }

            if (mime.startsWith("audio/")) {
               audioTracks.add(track);
            }
         }

         if (audioTracks.isEmpty()) {
            releaseAfterFailure(extractor, muxer);
            outputFile.delete();
            return errorResult("AUDIO_TRACK_NOT_FOUND");
         }

         // Sized from the number of audio tracks, with at least 16 slots.
         int capacity = MapsKt.mapCapacity(audioTracks.size());
         LinkedHashMap trackMap = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
         int size = audioTracks.size();
         for (int i = 0; i < size; i++) {
            Object track = audioTracks.get(i);
            // Every audio track is added before start; the map pairs each source index with its
            // muxer index for copyAllSamples.
            trackMap.put(track, muxer.addTrack(extractor.getTrackFormat(((Number) track).intValue())));
         }

         muxer.start();
         // Timestamps are kept as they are, so the audio keeps the input's timeline.
         copyAllSamples(extractor, muxer, trackMap);
         muxer.stop();
         muxer.release();
         extractor.release();
         return successResult(outputFile.getPath());
      } catch (Exception e) {
         releaseAfterFailure(extractor, muxer);
         outputFile.delete();
         return errorResult("EXTRACT_FAILED");
      }
   }

   public final String openCastSettings() {
      // Tries the cast settings screen first, then wireless settings. The first action that starts
      // returns "completed", and "unsupported" means both threw.
      for (String action : (List<String>) ArraysKt.asList(new String[]{"android.settings.CAST_SETTINGS", "android.settings.WIRELESS_SETTINGS"})) {
         try {
            Context context = this.context;
            if (context == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            // FLAG_ACTIVITY_NEW_TASK is required because the stored context is an application
            // context, not an Activity.
            context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "completed";
         } catch (Exception ignored) {
            // Fall through to the next settings screen.
         }
      }

      return "unsupported";
   }

   // Accepts only paths that resolve inside the app's own storage directories.
   public final File resolveAllowedFile(String path) {
      try {
         // A null or blank path is rejected with IllegalArgumentException.
         if (path != null && !StringsKt.isBlank(path)) {
            // Canonicalising resolves ".." and symbolic links before the prefix check, so
            // "files/../other/x" is judged by where it really points.
            File canonicalFile = new File(path).getCanonicalFile();
            Context context = this.context;
            if (context == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            File filesDir = context.getFilesDir();
            Context flutterContext = this.context;
            if (flutterContext == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            File flutterDir = flutterContext.getDir("flutter", 0);
            Context cacheContext = this.context;
            if (cacheContext == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            File cacheDir = cacheContext.getCacheDir();
            Context externalContext = this.context;
            if (externalContext == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            // Candidate roots are internal files, the "flutter" app directory, the cache and
            // external files; getExternalFilesDir can return null and is dropped below.
            File[] roots = {filesDir, flutterDir, cacheDir, externalContext.getExternalFilesDir(null)};
            ArrayList existingRoots = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
               File root = roots[i];
               if (root != null) {
                  existingRoots.add(root);
               }
            }

            ArrayList rootPrefixes = new ArrayList<>(existingRoots.size());
            int size = existingRoots.size();
            for (int i = 0; i < size; i++) {
               Object root = existingRoots.get(i);
               // The trailing separator stops a sibling such as "files2" from matching the root
               // "files", and it also rejects the root directory itself.
               rootPrefixes.add(((File) root).getCanonicalFile().getPath() + File.separator);
            }

            if (!rootPrefixes.isEmpty()) {
               int prefixCount = rootPrefixes.size();
               for (int i = 0; i < prefixCount; i++) {
                  String prefix = (String) rootPrefixes.get(i);
                  String canonicalPath = canonicalFile.getPath();
                  if (canonicalPath.startsWith(prefix)) {
                     return canonicalFile;
                  }
               }
            }

            // A path under none of the roots is rejected.
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            throw new IllegalArgumentException("Failed requirement.");
         }
      } catch (Throwable t) {
         // IOException from getCanonicalFile leaves unchecked but unchanged.
         throw sneakyThrow(t);
      }
   }

   public final String shareFilesIntent(Map args) {
      Object pathsValue = args.get("paths");
      List paths;
      if (pathsValue instanceof List) {
         paths = (List) pathsValue;
      } else {
         paths = null;
      }

      // Only the first path is shared, and later entries are ignored. A value that is not a list
      // gives "unsupported", while an empty list makes resolveAllowedFile throw.
      if (paths != null) {
         Object firstPath;
         if (paths.isEmpty()) {
            firstPath = null;
         } else {
            firstPath = paths.get(0);
         }

         File file = this.resolveAllowedFile(firstPath instanceof String ? (String) firstPath : null);
         // A directory or missing file gives "unsupported" without starting anything.
         if (file.isFile()) {
            Context context = this.context;
            if (context == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            // FileProvider.getUriForFile needs a provider registered under this authority whose
            // configured paths cover the file; otherwise it throws, and onMethodCall reports
            // NATIVE_ERROR.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".kuai_media.fileprovider", file);
            Intent intent = new Intent("android.intent.action.SEND");
            String name = file.getName();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // Takes the text after the last dot: "clip.mp4" gives "mp4", and "notes" gives "",
            // which falls back to application/octet-stream.
            int lastDot = name.lastIndexOf('.', name.length() - 1);
            String extension;
            if (lastDot == -1) {
               extension = "";
            } else {
               extension = name.substring(lastDot + 1, name.length());
            }

            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            intent.setType(mimeType == null ? "application/octet-stream" : mimeType);
            intent.putExtra("android.intent.extra.STREAM", uri);
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Context chooserContext = this.context;
            if (chooserContext == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            }

            // createChooser returns a new intent, so it needs its own NEW_TASK flag.
            chooserContext.startActivity(Intent.createChooser(intent, "分享本地文件").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "completed";
         }
      }

      return "unsupported";
   }

   // XORs the stream with an xorshift keystream seeded from the package name and the salt.
   public final void xorStream(BufferedInputStream input, BufferedOutputStream output, byte[] salt) {
      try {
         Context context = this.context;
         if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
         }

         // The seed depends on the package name, so the same salt yields a different keystream
         // under another application id.
         String packageName = context.getPackageName();
         byte[] packageBytes = packageName.getBytes(Charsets.UTF_8);
         int length = packageBytes.length;
         int state = 1831565813;
         for (int i = 0; i < length; i++) {
            // Package bytes are signed, so bytes of 0x80 and above lower the sum; int overflow
            // wraps silently.
            int mixed = state * 31 + packageBytes[i];
            state = mixed ^ mixed >>> 16;
         }

         int saltLength = salt.length;
         for (int i = 0; i < saltLength; i++) {
            // Salt bytes are masked to unsigned, unlike the package bytes above.
            state = state * 16777619 ^ salt[i] & 0xff;
         }

         // A zero state would make the xorshift steps below produce zero forever and leave the
         // data unchanged.
         if (state == 0) {
            state = 324508639;
         }

         byte[] readBuffer = new byte[65536];
         byte[] writeBuffer = new byte[65536];
         while (true) {
            int read = input.read(readBuffer);
            // End of stream returns without closing either stream; the caller owns both.
            if (read < 0) {
               return;
            }

            // The state advances once per byte, so the keystream depends only on byte position,
            // not on how read splits the data. Running the same salt over the output restores the
            // input, since XOR undoes itself.
            for (int i = 0; i < read; i++) {
               byte value = readBuffer[i];
               int shifted = state ^ state << 13;
               int mixed = shifted ^ shifted >>> 17;
               state = mixed ^ mixed << 5;
               // Only the low 8 bits of the state are mixed into each byte.
               writeBuffer[i] = (byte) (value ^ state & 0xff);
            }

            output.write(writeBuffer, 0, read);
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   public final SecretKey getVaultKey() {
      try {
         Context context = this.context;
         if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
         }

         // One alias per package name, so every call in the same app uses the same key.
         String alias = "kuai_media_" + context.getPackageName() + "_v1";
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         // AndroidKeyStore must be loaded before any lookup; it takes no stream or password.
         keyStore.load(null);
         Key key = keyStore.getKey(alias, null);
         // A missing entry, or one that is not a secret key, leads to generating a new key.
         if (key instanceof SecretKey) {
            SecretKey secretKey = (SecretKey) key;
            Log.i("KuaiMediaVault", "vault key reused alias=" + alias + " algorithm=" + secretKey.getAlgorithm());
            return secretKey;
         }

         try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The new 128-bit AES key is limited to GCM without padding, for encryption and
            // decryption. The keystore keeps it under the alias, so later calls take the reuse
            // branch.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                  .setEncryptionPaddings("NoPadding").setKeySize(128).build());
            SecretKey secretKey = keyGenerator.generateKey();
            Log.i("KuaiMediaVault", "vault key generated alias=" + alias + " bits=128");
            return secretKey;
         } catch (Exception e) {
            String type = e.getClass().getName();
            String message = e.getMessage();
            Log.e("KuaiMediaVault", "vault key unavailable alias=" + alias + " type=" + type + " message=" + message, e);
            // Rethrown after logging; mapErrorCode turns keystore exceptions into KEY_UNAVAILABLE.
            throw e;
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Context applicationContext = binding.getApplicationContext();
      // The application context is used so the plugin holds no Activity.
      this.context = applicationContext;
      // The Dart side must open a channel under this same name for its calls to arrive here.
      MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.kuaitool/kuai_media");
      this.channel = methodChannel;
      methodChannel.setMethodCallHandler(this);
   }

   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      MethodChannel methodChannel = this.channel;
      if (methodChannel == null) {
         Intrinsics.throwUninitializedPropertyAccessException("channel");
         throw null;
      }

      // After detach the executor is shut down for good, so a later encrypt or decrypt call on
      // this instance is rejected and reported as NATIVE_ERROR.
      methodChannel.setMethodCallHandler(null);
      // shutdownNow tries to stop the running job and discards queued ones, which then never reply
      // to Dart.
      this.executor.shutdownNow();
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      try {
         String method = call.method;
         if (method != null) {
            // encryptMedia and decryptMedia break out of the switch to run on the executor; every
            // other method replies on the calling thread before returning.
            switch (method) {
               case "encryptMedia":
                  break;
               case "editMedia":
                  // Arguments that are not a map throw ClassCastException, and missing arguments
                  // fail on the first get; both end as NATIVE_ERROR.
                  result.success(this.editMediaFile((Map) call.arguments));
                  return;
               case "shareFiles":
                  result.success(this.shareFilesIntent((Map) call.arguments));
                  return;
               case "openSystemCastSettings":
                  result.success(this.openCastSettings());
                  return;
               case "concatenateAudio":
                  result.success(this.concatenateAudio((Map) call.arguments));
                  return;
               case "extractAudio":
                  result.success(this.extractAudioTrack((Map) call.arguments));
                  return;
               case "deleteTempFile": {
                  // The path must resolve under an allowed root; a file that is already gone
                  // counts as success, but a failed delete becomes NATIVE_ERROR.
                  File file = this.resolveAllowedFile((String) call.argument("path"));
                  if (file.exists() && !file.delete()) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }
                  result.success(null);
                  return;
               }
               case "decryptMedia":
                  break;
               default:
                  result.notImplemented();
                  return;
            }

            // Encryption and decryption run on the background executor.
            this.executor.execute(new MethodCallTask(call, this, result));
            return;
         }

         // A call with a null method name is reported as not implemented.
         result.notImplemented();
      } catch (Exception e) {
         String method = call.method;
         String type = e.getClass().getName();
         String message = e.getMessage();
         Log.e("KuaiMediaVault", "method=" + method + " failed type=" + type + " message=" + message, e);
         Pair[] pairs = new Pair[2];
         pairs[0] = new Pair("success", Boolean.FALSE);
         pairs[1] = new Pair("errorCode", "NATIVE_ERROR");
         result.success(MapsKt.mapOf(pairs));
      }
   }

   // Rethrows checked exceptions without declaring them.
   static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown unchanged; the
      // RuntimeException return type exists only so callers can write "throw sneakyThrow(t)", and
      // the method never returns.
      throw (T) thrown;
   }
}
