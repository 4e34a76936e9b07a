package com.ixtetia.legee7;

import android.content.Context;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The app's private files, all in getExternalFilesDir(null) under plain names: the map files by
 * MAC (CurrentMap-, ZoneMap-, ZoneMapHeader-, EditZoneMap-&lt;mac&gt;.dat), map thumbnails, the
 * device and app logs, and the voice files.
 * A map file is the RunLengthHeader bytes followed by the map cells; a header file holds the
 * header bytes alone.
 * Voice audio is 16 kHz mono 16-bit PCM, as the voice pages record it and convert picked files
 * to. A .wav file wraps it in a RIFF header. A .nuo file is what goes to and comes from the robot;
 * it holds the same samples without a header.
 */
public class FileUtil {
    public static final String LOGCAT = "FileUtil";
    public static final int VOICE_SAMPLE_RATE = 16000;
    public static final int VOICE_CHANNELS = 1;
    public static final int VOICE_BITS = 16;
    static final int WAV_HEADER_SIZE = 44;

    static File getFile(Context context, String sFileName) {
        return new File(context.getExternalFilesDir(null), sFileName);
    }

    public static String getFileAbsolutePath(Context context, String sFileName) {
        return getFile(context, sFileName).getAbsolutePath();
    }

    public static boolean hasExternalStoragePrivateFile(Context context, String sFileName) {
        return getFile(context, sFileName).exists();
    }

    /**
     * The whole file, or null when it is missing or unreadable.
     */
    static byte[] readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            copyStream(is, bos);
            return bos.toByteArray();
        } catch (IOException e) {
            Log.d(LOGCAT, "read " + file + " " + e);
            return null;
        }
    }

    static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
    }

    /**
     * Writes the parts in order, replacing the file.
     */
    static boolean writeFile(File file, byte[]... parts) {
        try (OutputStream os = new FileOutputStream(file, false)) {
            for (byte[] part : parts) {
                os.write(part);
            }
            return true;
        } catch (IOException e) {
            Log.d(LOGCAT, "write " + file + " " + e);
            return false;
        }
    }

    public static byte[] readZoneMapData(Context context, String sFileName) {
        return readFile(getFile(context, sFileName));
    }

    /**
     * Header bytes, then the first nMapLen map cells.
     */
    public static void writeZoneMapData(Context context, String sFileName, RunLengthHeader header, byte[] map, int nMapLen) {
        byte[] mapData = new byte[nMapLen];
        System.arraycopy(map, 0, mapData, 0, nMapLen);
        writeFile(getFile(context, sFileName), header.data, mapData);
    }

    public static void writeZoneMapHeader(Context context, String sFileName, RunLengthHeader header) {
        writeFile(getFile(context, sFileName), header.data);
    }

    public static void copyZoneToCurrentMapFile(Context context, String sSrcFileName, String sDstFileName) {
        byte[] data = readFile(getFile(context, sSrcFileName));
        if (data != null) {
            writeFile(getFile(context, sDstFileName), data);
        }
    }

    /**
     * Moves the file; an existing destination is replaced.
     */
    public static void renameZoneToCurrentMapFile(Context context, String sSrcFileName, String sDstFileName) {
        File dst = getFile(context, sDstFileName);
        if (dst.exists()) {
            dst.delete();
        }
        if (!getFile(context, sSrcFileName).renameTo(dst)) {
            Log.d(LOGCAT, "rename " + sSrcFileName + " to " + sDstFileName + " failed");
        }
    }

    public static void deleteCurrentMapFile(Context context, String sFileName) {
        File file = getFile(context, sFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies this process's log into nicesoft.txt for mailing; the copy made last time becomes
     * nicesoft-old.txt.
     */
    public static void copyLogFile(Context context) {
        File log = getFile(context, "nicesoft.txt");
        if (log.exists()) {
            File old = getFile(context, "nicesoft-old.txt");
            old.delete();
            log.renameTo(old);
        }
        String[] command = {"logcat", "-d", "-v", "time", "--pid=" + android.os.Process.myPid()};
        try {
            Process process = Runtime.getRuntime().exec(command);
            try (InputStream is = process.getInputStream(); InputStream es = process.getErrorStream();
                 OutputStream ps = process.getOutputStream(); OutputStream os = new FileOutputStream(log, false)) {
                copyStream(is, os);
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            Log.d(LOGCAT, "copyLogFile " + e);
        }
    }

    public static byte[] NicesoftReadVoiceData(Context context, String sFileName) {
        return readFile(getFile(context, sFileName));
    }

    public static void NicesoftWriteVoiceData(Context context, String sFileName, byte[] data) {
        writeFile(getFile(context, sFileName), data);
    }

    /**
     * The PCM samples of .nuo data (see the class comment).
     */
    public static byte[] VoiceDecode(byte[] nuoData) {
        byte[] pcm = new byte[nuoData.length];
        System.arraycopy(nuoData, 0, pcm, 0, nuoData.length);
        return pcm;
    }

    /**
     * False unless the WAV holds 16 kHz mono 16-bit PCM.
     */
    public static boolean createNuoFromWavFile(Context context, String sWavFileName, String sNuoFileName) {
        Wav wav = Wav.read(getFile(context, sWavFileName));
        if (wav == null || wav.nSampleRate != VOICE_SAMPLE_RATE || wav.nChannels != VOICE_CHANNELS || wav.nBits != VOICE_BITS) {
            Log.d(LOGCAT, "createNuoFromWavFile: not a voice WAV " + sWavFileName);
            return false;
        }
        return writeFile(getFile(context, sNuoFileName), wav.pcm);
    }

    public static boolean createWavFromPcmData(Context context, String sWavFileName, byte[] pcmData) {
        return createWavFromFilePcmData(context, sWavFileName, pcmData, null);
    }

    public static boolean createWavFromPcmFile(Context context, String sWavFileName, String sPcmFileName) {
        return createWavFromPcmData(context, sWavFileName, readFile(getFile(context, sPcmFileName)));
    }

    /**
     * PCM decoded from a picked file, at that track's sample rate and channel count.
     */
    public static boolean createWavFromFilePcmData(Context context, String sWavFileName, byte[] pcmData, MediaFormat mediaFormat) {
        if (pcmData == null) {
            return false;
        }
        int nSampleRate = VOICE_SAMPLE_RATE;
        int nChannels = VOICE_CHANNELS;
        if (mediaFormat != null) {
            if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                nSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                nChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }
        return Wav.write(getFile(context, sWavFileName), pcmData, nSampleRate, nChannels, VOICE_BITS);
    }

    /**
     * Copies nLenSec seconds from nStartSec of the source WAV into a new WAV of the same format;
     * a range past the end is cut at the end.
     */
    public static boolean createWavFromWavFile(Context context, String sSrcFileName, String sDstFileName, int nStartSec, int nLenSec) {
        Wav wav = Wav.read(getFile(context, sSrcFileName));
        if (wav == null) {
            return false;
        }
        int nBlockAlign = wav.nChannels * wav.nBits / 8;
        int nBytesPerSec = wav.nSampleRate * nBlockAlign;
        long nStart = Math.min((long) Math.max(nStartSec, 0) * nBytesPerSec, wav.pcm.length);
        long nEnd = Math.min(nStart + (long) Math.max(nLenSec, 0) * nBytesPerSec, wav.pcm.length);
        nEnd -= (nEnd - nStart) % nBlockAlign;
        byte[] pcm = new byte[(int) (nEnd - nStart)];
        System.arraycopy(wav.pcm, (int) nStart, pcm, 0, pcm.length);
        return Wav.write(getFile(context, sDstFileName), pcm, wav.nSampleRate, wav.nChannels, wav.nBits);
    }

    /**
     * A PCM RIFF/WAVE file: its format and samples.
     */
    static class Wav {
        int nSampleRate;
        int nChannels;
        int nBits;
        byte[] pcm;

        /**
         * Walks the chunks for "fmt " and "data"; null unless the file is PCM WAVE.
         */
        static Wav read(File file) {
            byte[] data = readFile(file);
            if (data == null || data.length < 12) {
                return null;
            }
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (!"RIFF".equals(new String(data, 0, 4)) || !"WAVE".equals(new String(data, 8, 4))) {
                return null;
            }
            Wav wav = new Wav();
            boolean bFormat = false;
            int nPos = 12;
            while (nPos + 8 <= data.length) {
                String sId = new String(data, nPos, 4);
                int nSize = bb.getInt(nPos + 4);
                int nBody = nPos + 8;
                if (nSize < 0) {
                    return null;
                }
                if ("fmt ".equals(sId) && nSize >= 16 && nBody + 16 <= data.length) {
                    if (bb.getShort(nBody) != 1) {
                        return null;
                    }
                    wav.nChannels = bb.getShort(nBody + 2);
                    wav.nSampleRate = bb.getInt(nBody + 4);
                    wav.nBits = bb.getShort(nBody + 14);
                    bFormat = true;
                } else if ("data".equals(sId)) {
                    if (!bFormat || wav.nChannels <= 0 || wav.nBits <= 0) {
                        return null;
                    }
                    int nLen = Math.min(nSize, data.length - nBody);
                    wav.pcm = new byte[nLen];
                    System.arraycopy(data, nBody, wav.pcm, 0, nLen);
                    return wav;
                }
                // chunks are padded to an even size
                nPos = nBody + nSize + (nSize & 1);
            }
            return null;
        }

        static boolean write(File file, byte[] pcm, int nSampleRate, int nChannels, int nBits) {
            int nBlockAlign = nChannels * nBits / 8;
            ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes());
            header.putInt(36 + pcm.length);
            header.put("WAVE".getBytes());
            header.put("fmt ".getBytes());
            header.putInt(16);
            header.putShort((short) 1);
            header.putShort((short) nChannels);
            header.putInt(nSampleRate);
            header.putInt(nSampleRate * nBlockAlign);
            header.putShort((short) nBlockAlign);
            header.putShort((short) nBits);
            header.put("data".getBytes());
            header.putInt(pcm.length);
            return writeFile(file, header.array(), pcm);
        }
    }
}
