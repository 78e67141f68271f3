package com.lenovo.smartpan.utils.mediaplayer;

/**
 * Playback progress posted on EventBus by the player service: what 1 carries the position, what 2
 * the duration, both in milliseconds.
 */
public class MessageEvent {

    private int what;
    private int duration;
    private int position;

    public MessageEvent() {
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
