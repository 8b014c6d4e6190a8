// Stand-in for the forked ExoPlayer: a message run on the player's thread; a thrown error fails playback.
package com.google.android.exoplayer2;

public final class PlayerMessage {

    public interface Target {
        void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
    }

    /** Runs the message where the player runs it. */
    public interface Sender {
        void sendMessage(PlayerMessage message);
    }

    private final Sender sender;
    private final Target target;
    private int type;

    public PlayerMessage(Sender sender, Target target) {
        this.sender = sender;
        this.target = target;
    }

    public PlayerMessage setType(int messageType) {
        this.type = messageType;
        return this;
    }

    public Target getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

    public PlayerMessage send() {
        sender.sendMessage(this);
        return this;
    }
}
