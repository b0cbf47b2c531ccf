/*
 * Stands in for the iCatch SDK class ICatchIPancamPreview (no registry serves the SDK; see standin.CameraStorage).
 * The live preview of the stand-in camera: frames of the asked size at the asked rate, as RGBA placeholders
 * (a grey that pulses with time), until stop.
 */
package com.icatchtek.pancam.customer;

import com.icatchtek.pancam.customer.stream.ICatchIStreamProvider;
import com.icatchtek.reliant.customer.exception.IchBufferTooSmallException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchStreamNotRunningException;
import com.icatchtek.reliant.customer.exception.IchStreamNotSupportException;
import com.icatchtek.reliant.customer.exception.IchTransportException;
import com.icatchtek.reliant.customer.exception.IchTryAgainException;
import com.icatchtek.reliant.customer.type.ICatchAudioFormat;
import com.icatchtek.reliant.customer.type.ICatchFrameBuffer;
import com.icatchtek.reliant.customer.type.ICatchH264StreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

/**
 * Nothing is decoded: each frame is a grey fill from fillRgba, released once the start time plus
 * the frame count divided by the frame rate has passed.
 */
public class ICatchIPancamPreview implements ICatchIStreamProvider {
    private final ICatchPancamSession session;
    private ICatchH264StreamParam param;
    private long startNanos;
    private int frames;

    ICatchIPancamPreview(ICatchPancamSession session) {
        this.session = session;
    }

    /**
     * Changes nothing in this stub and returns this same provider.
     */
    public ICatchIStreamProvider disableRender() {
        return this;
    }

    /**
     * The audio argument is ignored, and getAudioFormat and getNextAudioFrame always throw.
     */
    public synchronized boolean start(ICatchH264StreamParam param, boolean audio)
            throws IchStreamNotSupportException, IchInvalidSessionException {
        if (!session.prepared) {
            throw new IchInvalidSessionException("the session is not prepared");
        }
        if (param.width <= 0 || param.height <= 0 || param.frameRate <= 0) {
            throw new IchStreamNotSupportException("no stream of " + param.width + "x" + param.height + " at "
                    + param.frameRate + " fps");
        }
        this.param = param;
        startNanos = System.nanoTime();
        frames = 0;
        return true;
    }

    public synchronized boolean stop()
            throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException {
        if (param == null) {
            throw new IchStreamNotRunningException("the preview is not running");
        }
        param = null;
        notifyAll();
        return true;
    }

    @Override
    public synchronized ICatchVideoFormat getVideoFormat() throws IchStreamNotRunningException {
        if (param == null) {
            throw new IchStreamNotRunningException("the preview is not running");
        }
        return ICatchIPancamVideoPlayback.format(param.width, param.height, 0);
    }

    @Override
    public ICatchAudioFormat getAudioFormat() throws IchStreamNotRunningException {
        throw new IchStreamNotRunningException("the preview has no audio");
    }

    @Override
    public synchronized boolean getNextVideoFrame(ICatchFrameBuffer buffer)
            throws IchBufferTooSmallException, IchStreamNotRunningException, IchTryAgainException {
        while (true) {
            if (param == null) {
                throw new IchStreamNotRunningException("the preview is not running");
            }
            long wait = startNanos + frames * 1000000000L / param.frameRate - System.nanoTime();
            if (wait <= 0) {
                break;
            }
            ICatchIPancamVideoPlayback.await(this, wait);
        }
        ICatchIPancamVideoPlayback.fillRgba(buffer, param.width, param.height, (double) frames / param.frameRate);
        frames++;
        return true;
    }

    @Override
    public boolean getNextAudioFrame(ICatchFrameBuffer buffer) throws IchStreamNotRunningException {
        throw new IchStreamNotRunningException("the preview has no audio");
    }
}
