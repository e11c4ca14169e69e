// Stand-in for the ad SDK's video events; the value is the event's key in the campaign trackers.
package types;

public enum VideoEvent {
    VIDEO_EVENT_PLAY_BUTTON_CLICK("playButtonClick"),
    VIDEO_EVENT_SKIP("skip"),
    VIDEO_EVENT_CLOSE("close"),
    VIDEO_EVENT_GRATIFICATION("gratification");

    private final String value;

    VideoEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
