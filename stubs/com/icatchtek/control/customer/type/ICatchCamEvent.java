/* Stands in for the iCatch SDK class ICatchCamEvent (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer.type;

/** An event of the camera, e.g. 35 capture complete, 74 connection lost. */
public class ICatchCamEvent {
    private final int eventId;

    public ICatchCamEvent(int eventId) {
        this.eventId = eventId;
    }

    public int getEventID() {
        return eventId;
    }

    @Override
    public String toString() {
        return "ICatchCamEvent{eventID=" + eventId + "}";
    }
}
