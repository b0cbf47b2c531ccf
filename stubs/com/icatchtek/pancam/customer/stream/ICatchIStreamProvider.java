/* Stands in for the iCatch SDK interface ICatchIStreamProvider (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.pancam.customer.stream;

import com.icatchtek.reliant.customer.exception.IchBufferTooSmallException;
import com.icatchtek.reliant.customer.exception.IchDeprecatedException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchPbStreamPausedException;
import com.icatchtek.reliant.customer.exception.IchStreamNotRunningException;
import com.icatchtek.reliant.customer.exception.IchTransportException;
import com.icatchtek.reliant.customer.exception.IchTryAgainException;
import com.icatchtek.reliant.customer.exception.IchVideoStreamClosedException;
import com.icatchtek.reliant.customer.type.ICatchAudioFormat;
import com.icatchtek.reliant.customer.type.ICatchFrameBuffer;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

/**
 * The frames of a stream whose rendering is left to the app (disableRender): the live preview
 * (ICatchIPancamPreview) and video playback (ICatchIPancamVideoPlayback). Each get blocks until its frame is due.
 */
public interface ICatchIStreamProvider {
    ICatchVideoFormat getVideoFormat() throws IchStreamNotRunningException;

    ICatchAudioFormat getAudioFormat() throws IchInvalidSessionException, IchStreamNotRunningException,
            IchTransportException, IchDeprecatedException;

    boolean getNextVideoFrame(ICatchFrameBuffer buffer) throws IchTransportException, IchPbStreamPausedException,
            IchInvalidSessionException, IchBufferTooSmallException, IchDeprecatedException,
            IchVideoStreamClosedException, IchStreamNotRunningException, IchTryAgainException;

    boolean getNextAudioFrame(ICatchFrameBuffer buffer) throws IchTryAgainException, IchStreamNotRunningException,
            IchVideoStreamClosedException, IchBufferTooSmallException;
}
