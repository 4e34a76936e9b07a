// Stand-in for mobile-ffmpeg's background command runner (com.arthenica.mobileffmpeg, not served by a
// registry). There is no ffmpeg here: it carries out the one kind of command the app gives,
//   -i "<input>" ... -sample_fmt s16 -ac 1 -ar <rate> <output>
// (any audio file to a 16-bit mono WAV at <rate> Hz), by decoding the input with Android's
// MediaExtractor and MediaCodec, mixing the channels down and resampling, and writing the WAV.
// Any other command, or an input that cannot be decoded, ends with return code 1.
package com.arthenica.mobileffmpeg;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one audio conversion in the background and reports its return code through
 * ExecuteCallback.apply, with an id from a process-wide counter. doInBackground splits the command
 * into tokens, taking a double-quoted run or a run of non-blank characters, checks the options,
 * and passes the input path, rate and output file to convertToMonoWav. The 44-byte header goes in
 * last, over zeroed placeholder bytes, once the frame count is known.
 */
public class AsyncFFmpegExecuteTask extends AsyncTask<Void, Integer, Integer> {
    private static final AtomicLong executionCounter = new AtomicLong();

    private final String command;
    private final ExecuteCallback executeCallback;
    private final long executionId = executionCounter.incrementAndGet();

    public AsyncFFmpegExecuteTask(String command, ExecuteCallback executeCallback) {
        this.command = command;
        this.executeCallback = executeCallback;
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        List<String> args = new ArrayList<String>();
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (matcher.find()) {
            args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        int input = args.indexOf("-i");
        int rate = args.indexOf("-ar");
        int sampleFormat = args.indexOf("-sample_fmt");
        int channels = args.indexOf("-ac");
        // Unlike ffmpeg, which converts to any channel count and sample format, this accepts only
        // -ac 1 and, when -sample_fmt is given, only s16. A missing -i, -ar or -ac also ends with
        // code 1.
        if (input < 0 || rate < 0 || channels < 0 || !args.get(channels + 1).equals("1")
                || (sampleFormat >= 0 && !args.get(sampleFormat + 1).equals("s16"))) {
            Log.e("mobile-ffmpeg", "unsupported command: " + command);
            return 1;
        }
        File output = new File(args.get(args.size() - 1));
        try {
            convertToMonoWav(args.get(input + 1), Integer.parseInt(args.get(rate + 1)), output);
            return 0;
        } catch (Exception e) {
            Log.e("mobile-ffmpeg", "conversion failed", e);
            output.delete();
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        executeCallback.apply(executionId, returnCode);
    }

    /**
     * Decodes the first audio track of inputPath to 16-bit PCM and writes it as a 16-bit mono WAV
     * at outputRate Hz: the channels of each frame are averaged, and each output sample is the mean
     * of the input samples its time span covers (or repeats the last one when upsampling).
     */
    private static void convertToMonoWav(String inputPath, int outputRate, File output) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        RandomAccessFile wav = new RandomAccessFile(output, "rw");
        try {
            extractor.setDataSource(inputPath);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("no audio track in " + inputPath);
            }
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            double step = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / (double) outputRate;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            wav.setLength(0);
            wav.write(new byte[44]);
            ByteBuffer pcmOut = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
            long inputFrames = 0;
            long outputFrames = 0;
            long sum = 0;
            int count = 0;
            int last = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat decoded = decoder.getOutputFormat();
                    channelCount = decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    step = decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE) / (double) outputRate;
                } else if (outIndex >= 0) {
                    ByteBuffer pcm = decoder.getOutputBuffer(outIndex).order(ByteOrder.LITTLE_ENDIAN);
                    pcm.position(info.offset);
                    pcm.limit(info.offset + info.size);
                    while (pcm.remaining() >= 2 * channelCount) {
                        int frame = 0;
                        for (int c = 0; c < channelCount; c++) {
                            frame += pcm.getShort();
                        }
                        last = frame / channelCount;
                        sum += last;
                        count++;
                        inputFrames++;
                        while (inputFrames >= (outputFrames + 1) * step) {
                            pcmOut.putShort((short) (count > 0 ? sum / count : last));
                            sum = 0;
                            count = 0;
                            outputFrames++;
                            if (!pcmOut.hasRemaining()) {
                                wav.write(pcmOut.array(), 0, pcmOut.position());
                                pcmOut.clear();
                            }
                        }
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            wav.write(pcmOut.array(), 0, pcmOut.position());
            wav.seek(0);
            wav.write(wavHeader(outputRate, (int) (outputFrames * 2)));
        } finally {
            wav.close();
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * The 44-byte RIFF header of a 16-bit mono PCM WAV holding dataLength bytes.
     */
    private static byte[] wavHeader(int sampleRate, int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataLength);
        return header.array();
    }
}
