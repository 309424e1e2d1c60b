// Stand-in for the device's media muxer, which Robolectric lacks (its own shadow writes the raw bytes): a Robolectric
// shadow of android.media.MediaMuxer that writes the samples it is given as a real MP4 file with mp4parser. A track's
// format must carry the sample description that ShadowMediaExtractor puts in it. Video is timed in 1/90000 s and audio
// in its sample rate; each sample lasts until the next one, the last as long as the one before it.
package androidmedia;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * addTrack decodes the sample description into a MuxedTrack and picks its timescale;
 * writeSampleData appends a copied sample, its time in that timescale and its key-frame flag; stop
 * gives all tracks to mp4parser's builder, which reads the durations and sync samples MuxedTrack
 * derives from those lists.
 */
@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
   private String path;
   private final List<MuxedTrack> tracks = new ArrayList<>();

   @Implementation
   protected void __constructor__(String path, int format) throws IOException {
      this.path = path;
      // The format argument is ignored and an MP4 is always written, unlike Android, which also
      // supports WebM.
      new FileOutputStream(path).close();
   }

   @Implementation
   protected int addTrack(MediaFormat format) throws IOException {
      ByteBuffer entry = format.getByteBuffer(ShadowMediaExtractor.SAMPLE_ENTRY).duplicate();
      byte[] bytes = new byte[entry.remaining()];
      entry.get(bytes);
      String mime = format.getString("mime");
      MuxedTrack track = new MuxedTrack(
            (SampleEntry) new IsoFile(Channels.newChannel(new ByteArrayInputStream(bytes))).getBoxes().get(0),
            mime.startsWith("audio/") ? "soun" : mime.startsWith("video/") ? "vide" : "data");
      if (track.handler.equals("soun")) {
         track.metaData.setTimescale(format.getInteger("sample-rate"));
         track.metaData.setVolume(1f);
      } else {
         track.metaData.setTimescale(90000L);
      }

      if (format.containsKey("width")) {
         track.metaData.setWidth(format.getInteger("width"));
         track.metaData.setHeight(format.getInteger("height"));
      }

      tracks.add(track);
      return tracks.size() - 1;
   }

   @Implementation
   protected void start() {
   }

   @Implementation
   protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
      ByteBuffer data = buffer.duplicate();
      data.clear();
      data.position(info.offset);
      data.limit(info.offset + info.size);
      byte[] bytes = new byte[info.size];
      data.get(bytes);
      MuxedTrack track = tracks.get(trackIndex);
      track.samples.add(new SampleImpl(ByteBuffer.wrap(bytes), track.entry));
      track.times.add(Math.round(info.presentationTimeUs * track.metaData.getTimescale() / 1000000.0));
      track.sync.add((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
   }

   @Implementation
   protected void stop() throws IOException {
      Movie movie = new Movie();
      for (MuxedTrack track : tracks) {
         movie.addTrack(track);
      }

      // Unlike Android's muxer, which writes samples as they arrive, only an empty file exists
      // until stop.
      try (FileOutputStream output = new FileOutputStream(path)) {
         new DefaultMp4Builder().build(movie).writeContainer(output.getChannel());
      }
   }

   @Implementation
   protected void release() {
   }

   private static final class MuxedTrack extends AbstractTrack {
      final SampleEntry entry;
      final String handler;
      final TrackMetaData metaData = new TrackMetaData();
      final List<Sample> samples = new ArrayList<>();
      final List<Long> times = new ArrayList<>();
      final List<Boolean> sync = new ArrayList<>();

      MuxedTrack(SampleEntry entry, String handler) {
         super(handler);
         this.entry = entry;
         this.handler = handler;
      }

      @Override
      public List<SampleEntry> getSampleEntries() {
         return List.of(entry);
      }

      @Override
      public long[] getSampleDurations() {
         long[] durations = new long[times.size()];
         for (int sample = 0; sample + 1 < durations.length; sample++) {
            durations[sample] = times.get(sample + 1) - times.get(sample);
         }

         if (durations.length > 1) {
            durations[durations.length - 1] = durations[durations.length - 2];
         }

         return durations;
      }

      @Override
      public long[] getSyncSamples() {
         if (!sync.contains(false)) {
            return null;
         }

         return IntStream.range(0, sync.size()).filter(sync::get).mapToLong(sample -> sample + 1L).toArray();
      }

      @Override
      public TrackMetaData getTrackMetaData() {
         return metaData;
      }

      @Override
      public String getHandler() {
         return handler;
      }

      @Override
      public List<Sample> getSamples() {
         return samples;
      }

      @Override
      public void close() {
      }
   }
}
