// Stand-in for the device's media extractor, which Robolectric lacks (its own shadow reads no file): a Robolectric
// shadow of android.media.MediaExtractor that reads the tracks and samples of a real MP4 file with mp4parser.
// Sample times are decoding times in microseconds; edit lists and composition offsets are not applied.
package androidmedia;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;

import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * setDataSource parses the file once and precomputes each track's sample times, leaving every
 * track unselected at sample 0. Reads then interleave the selected tracks: currentTrack picks the
 * one whose next sample is earliest, and getSampleTime, getSampleFlags, readSampleData and advance
 * all act on that track's position, while seekTo moves each selected track's position separately.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
   // Key of the track's MP4 sample description in a MediaFormat, which ShadowMediaMuxer writes again.
   static final String SAMPLE_ENTRY = "mp4-sample-entry";
   private RandomAccessFile file;
   private List<Track> tracks = List.of();
   private long[][] sampleTimes;
   private int[] positions;
   private boolean[] selected;

   @Implementation
   protected void setDataSource(String path) throws IOException {
      file = new RandomAccessFile(path, "r");
      try (FileInputStream input = new FileInputStream(path)) {
         tracks = MovieCreator.build(input.getChannel(), new FileRandomAccessSourceImpl(file), path).getTracks();
      } catch (RuntimeException e) {
         file.close();
         throw new IOException("Not an MP4 file: " + path, e);
      }

      sampleTimes = new long[tracks.size()][];
      for (int track = 0; track < tracks.size(); track++) {
         long[] durations = tracks.get(track).getSampleDurations();
         long timescale = tracks.get(track).getTrackMetaData().getTimescale();
         sampleTimes[track] = new long[durations.length];
         long ticks = 0L;
         for (int sample = 0; sample < durations.length; sample++) {
            sampleTimes[track][sample] = ticks * 1000000L / timescale;
            ticks += durations[sample];
         }
      }

      positions = new int[tracks.size()];
      selected = new boolean[tracks.size()];
   }

   @Implementation
   protected int getTrackCount() {
      return tracks.size();
   }

   @Implementation
   protected MediaFormat getTrackFormat(int index) throws IOException {
      Track track = tracks.get(index);
      SampleEntry entry = track.getSampleEntries().get(0);
      // Unlike Android's extractor, no csd-0 or csd-1 codec data is set, so the decoder setup
      // travels only inside the SAMPLE_ENTRY box. A video type other than avc1 becomes video/ plus
      // the box type, so hvc1 gives video/hvc1 where Android reports video/hevc.
      MediaFormat format = new MediaFormat();
      if (entry instanceof VisualSampleEntry) {
         format.setString("mime", "avc1".equals(entry.getType()) ? "video/avc" : "video/" + entry.getType());
         format.setInteger("width", ((VisualSampleEntry) entry).getWidth());
         format.setInteger("height", ((VisualSampleEntry) entry).getHeight());
      } else if (entry instanceof AudioSampleEntry) {
         format.setString("mime", "mp4a".equals(entry.getType()) ? "audio/mp4a-latm" : "audio/" + entry.getType());
         format.setInteger("sample-rate", (int) ((AudioSampleEntry) entry).getSampleRate());
         format.setInteger("channel-count", ((AudioSampleEntry) entry).getChannelCount());
      } else {
         format.setString("mime", "application/" + entry.getType());
      }

      format.setLong("durationUs", track.getDuration() * 1000000L / track.getTrackMetaData().getTimescale());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      entry.getBox(Channels.newChannel(bytes));
      format.setByteBuffer(SAMPLE_ENTRY, ByteBuffer.wrap(bytes.toByteArray()));
      return format;
   }

   @Implementation
   protected void selectTrack(int index) {
      selected[index] = true;
   }

   @Implementation
   protected void unselectTrack(int index) {
      selected[index] = false;
   }

   // Moves every selected track to its sync sample before (0), after (1) or closest to (2) timeUs.
   @Implementation
   protected void seekTo(long timeUs, int mode) {
      for (int track = 0; track < tracks.size(); track++) {
         if (!selected[track]) {
            continue;
         }

         long[] times = sampleTimes[track];
         int previous = -1;
         int next = times.length;
         for (int sample = 0; sample < times.length; sample++) {
            if (isSync(track, sample)) {
               if (times[sample] <= timeUs) {
                  previous = sample;
               } else {
                  next = sample;
                  break;
               }
            }
         }

         if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && (previous < 0 || times[previous] < timeUs) || previous < 0) {
            positions[track] = next;
         } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && next < times.length
               && times[next] - timeUs < timeUs - times[previous]) {
            positions[track] = next;
         } else {
            positions[track] = previous;
         }
      }
   }

   @Implementation
   protected long getSampleTime() {
      int track = currentTrack();
      return track < 0 ? -1L : sampleTimes[track][positions[track]];
   }

   @Implementation
   protected int getSampleFlags() {
      int track = currentTrack();
      return track >= 0 && isSync(track, positions[track]) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
   }

   @Implementation
   protected int readSampleData(ByteBuffer buffer, int offset) {
      int track = currentTrack();
      if (track < 0) {
         return -1;
      }

      ByteBuffer sample = tracks.get(track).getSamples().get(positions[track]).asByteBuffer();
      int size = sample.remaining();
      buffer.clear();
      buffer.position(offset);
      buffer.put(sample);
      buffer.limit(offset + size);
      buffer.position(offset);
      return size;
   }

   @Implementation
   protected boolean advance() {
      int track = currentTrack();
      if (track < 0) {
         return false;
      }

      positions[track]++;
      return currentTrack() >= 0;
   }

   @Implementation
   protected void release() throws IOException {
      if (file != null) {
         file.close();
      }
   }

   // The selected track whose next sample comes first, or -1 when all of them are at their end.
   private int currentTrack() {
      int current = -1;
      for (int track = 0; track < tracks.size(); track++) {
         if (selected[track] && positions[track] < sampleTimes[track].length
               && (current < 0 || sampleTimes[track][positions[track]] < sampleTimes[current][positions[current]])) {
            current = track;
         }
      }

      return current;
   }

   private boolean isSync(int track, int sample) {
      long[] syncSamples = tracks.get(track).getSyncSamples();
      return syncSamples == null || Arrays.binarySearch(syncSamples, sample + 1L) >= 0;
   }
}
