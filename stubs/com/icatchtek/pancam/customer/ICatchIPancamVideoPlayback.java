/*
 * Stands in for the iCatch SDK class ICatchIPancamVideoPlayback (no registry serves the SDK; see
 * standin.CameraStorage). It plays a video of the stand-in camera (play(file, false, true); needs a prepared session)
 * or a local one (play(file, false, false)), both named by the file's path. The length and the audio format come
 * from the file's MP4/MOV header; the frames are placeholders, paced in real time from the current position to the
 * end: 640x360 RGBA pixels for a camera file (the app draws them into a bitmap), a few H.264-like bytes for a local
 * file (the app feeds them to its decoder).
 */
package com.icatchtek.pancam.customer;

import com.icatchtek.pancam.customer.stream.ICatchIStreamProvider;
import com.icatchtek.reliant.customer.exception.IchBufferTooSmallException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchStreamNotRunningException;
import com.icatchtek.reliant.customer.exception.IchStreamNotSupportException;
import com.icatchtek.reliant.customer.exception.IchTryAgainException;
import com.icatchtek.reliant.customer.exception.IchVideoStreamClosedException;
import com.icatchtek.reliant.customer.type.ICatchAudioFormat;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchFrameBuffer;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import standin.CameraStorage;

public class ICatchIPancamVideoPlayback implements ICatchIStreamProvider {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;
    private static final int FPS = 25;
    private static final int AUDIO_SAMPLES = 1024;

    private final ICatchPancamSession session;
    private File file;
    private boolean local;
    private double length;
    private ICatchAudioFormat audio;
    private boolean paused;
    private double videoTime;
    private double audioTime;
    // The clock at position 0; -1 until the next frame after play, resume or seek sets it.
    private long startNanos;

    ICatchIPancamVideoPlayback(ICatchPancamSession session) {
        this.session = session;
    }

    public ICatchIStreamProvider disableRender() {
        return this;
    }

    public synchronized boolean play(ICatchFile file, boolean disableAudio, boolean remote)
            throws IchStreamNotSupportException, IchInvalidSessionException {
        if (remote && !session.prepared) {
            throw new IchInvalidSessionException("the session is not prepared");
        }
        File f = new File(file.getFilePath());
        if (!f.isFile()) {
            return false;
        }
        double seconds = CameraStorage.videoSeconds(f);
        if (seconds <= 0) {
            throw new IchStreamNotSupportException("no movie header in " + f);
        }
        this.file = f;
        local = !remote;
        length = seconds;
        audio = disableAudio ? null : readAudioFormat(f);
        paused = false;
        videoTime = 0;
        audioTime = 0;
        startNanos = -1;
        notifyAll();
        return true;
    }

    public synchronized double getLength() {
        return file == null ? 0 : length;
    }

    public synchronized boolean pause() {
        if (file == null || paused) {
            return false;
        }
        paused = true;
        return true;
    }

    public synchronized boolean resume() {
        if (file == null || !paused) {
            return false;
        }
        paused = false;
        startNanos = -1;
        notifyAll();
        return true;
    }

    public synchronized boolean seek(double seconds) {
        if (file == null) {
            return false;
        }
        videoTime = Math.max(0, Math.min(seconds, length));
        audioTime = videoTime;
        startNanos = -1;
        notifyAll();
        return true;
    }

    public synchronized boolean stop() {
        if (file == null) {
            return false;
        }
        file = null;
        notifyAll();
        return true;
    }

    @Override
    public synchronized ICatchVideoFormat getVideoFormat() throws IchStreamNotRunningException {
        if (file == null) {
            throw new IchStreamNotRunningException("nothing is playing");
        }
        return format(WIDTH, HEIGHT, (int) (length * 1000000));
    }

    @Override
    public synchronized ICatchAudioFormat getAudioFormat() throws IchStreamNotRunningException {
        if (file == null) {
            throw new IchStreamNotRunningException("nothing is playing");
        }
        if (audio == null) {
            throw new IchStreamNotRunningException(file.getName() + " has no audio track");
        }
        return audio;
    }

    @Override
    public synchronized boolean getNextVideoFrame(ICatchFrameBuffer buffer) throws IchBufferTooSmallException,
            IchVideoStreamClosedException, IchStreamNotRunningException, IchTryAgainException {
        double time = due(true);
        if (local) {
            // An access unit of an IDR slice: start code, NAL header 0x65, then filler.
            byte[] b = buffer.getBuffer();
            if (b.length < 64) {
                throw new IchBufferTooSmallException("a frame takes 64 bytes");
            }
            Arrays.fill(b, 0, 64, (byte) 0x88);
            b[0] = 0;
            b[1] = 0;
            b[2] = 0;
            b[3] = 1;
            b[4] = 0x65;
            buffer.setFrameSize(64);
            buffer.setPresentationTime(time);
        } else {
            fillRgba(buffer, WIDTH, HEIGHT, time);
        }
        videoTime += 1.0 / FPS;
        return true;
    }

    @Override
    public synchronized boolean getNextAudioFrame(ICatchFrameBuffer buffer)
            throws IchTryAgainException, IchStreamNotRunningException, IchVideoStreamClosedException,
            IchBufferTooSmallException {
        if (audio == null) {
            throw new IchStreamNotRunningException("no audio is playing");
        }
        double time = due(false);
        int size = AUDIO_SAMPLES * audio.getNChannels() * audio.getSampleBits() / 8;
        if (buffer.getBuffer().length < size) {
            throw new IchBufferTooSmallException("an audio frame takes " + size + " bytes");
        }
        // Silence: the placeholder frames carry no sound.
        Arrays.fill(buffer.getBuffer(), 0, size, (byte) (audio.getSampleBits() == 8 ? 0x80 : 0));
        buffer.setFrameSize(size);
        buffer.setPresentationTime(time);
        audioTime += (double) AUDIO_SAMPLES / audio.getFrequency();
        return true;
    }

    /** Waits until the next video (or audio) frame is due and returns its time. Call with the lock held. */
    private double due(boolean video) throws IchVideoStreamClosedException, IchStreamNotRunningException,
            IchTryAgainException {
        while (true) {
            if (file == null) {
                throw new IchStreamNotRunningException("nothing is playing");
            }
            double time = video ? videoTime : audioTime;
            if (time >= length) {
                throw new IchVideoStreamClosedException("the end of " + file.getName());
            }
            if (paused) {
                await(this, 100000000L);
                if (paused) {
                    throw new IchTryAgainException("playback is paused");
                }
                continue;
            }
            if (startNanos < 0) {
                startNanos = System.nanoTime() - (long) (time * 1000000000L);
            }
            long wait = startNanos + (long) (time * 1000000000L) - System.nanoTime();
            if (wait <= 0) {
                return time;
            }
            await(this, wait);
        }
    }

    /** The audio track's format from the file's sample description (MP4 or MOV), null when it has none. */
    private static ICatchAudioFormat readAudioFormat(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            return findAudio(in, 0, in.length());
        } catch (IOException e) {
            return null;
        }
    }

    private static ICatchAudioFormat findAudio(RandomAccessFile in, long pos, long end) throws IOException {
        List<String> containers = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");
        List<String> audioEntries = Arrays.asList("mp4a", "sowt", "twos", "lpcm");
        byte[] type = new byte[4];
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            in.readFully(type);
            if (size < 8) {
                return null;
            }
            String name = new String(type, "ISO-8859-1");
            if (containers.contains(name)) {
                ICatchAudioFormat found = findAudio(in, pos + 8, pos + size);
                if (found != null) {
                    return found;
                }
            } else if (name.equals("stsd")) {
                // version and flags, entry count, then the first entry's size and format
                in.skipBytes(12);
                in.readFully(type);
                if (audioEntries.contains(new String(type, "ISO-8859-1"))) {
                    // reserved, data reference index, version, revision, vendor
                    in.skipBytes(16);
                    int channels = in.readUnsignedShort();
                    int bits = in.readUnsignedShort();
                    in.skipBytes(4);
                    int rate = in.readInt() >>> 16;
                    return new ICatchAudioFormat(rate, channels, bits);
                }
            }
            pos += size;
        }
        return null;
    }

    /** The format of the stand-in's streams: H.264 (codec 'avc1') with placeholder parameter sets. */
    static ICatchVideoFormat format(int width, int height, int durationUs) {
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        return new ICatchVideoFormat(0x61766331, "video/avc", width, height, sps, pps, durationUs, width * height);
    }

    /** An RGBA placeholder frame of width x height: one grey that pulses with the time. */
    static void fillRgba(ICatchFrameBuffer buffer, int width, int height, double time)
            throws IchBufferTooSmallException {
        byte[] b = buffer.getBuffer();
        int size = width * height * 4;
        if (b.length < size) {
            throw new IchBufferTooSmallException("a frame takes " + size + " bytes");
        }
        byte grey = (byte) (64 + Math.abs((int) (time * 64) % 128 - 64));
        for (int i = 0; i < size; i += 4) {
            b[i] = grey;
            b[i + 1] = grey;
            b[i + 2] = grey;
            b[i + 3] = (byte) 255;
        }
        buffer.setFrameSize(size);
        buffer.setPresentationTime(time);
    }

    /** Waits on lock (held by the caller) for up to nanos; an interrupt becomes a try-again. */
    static void await(Object lock, long nanos) throws IchTryAgainException {
        try {
            lock.wait(nanos / 1000000, (int) (nanos % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IchTryAgainException("interrupted");
        }
    }
}
