package co.mellevel.lib.rate;

/**
 * What the rating card tells its host; every method does nothing unless overridden.
 */
public class RateClickListenerAdapter {

    /**
     * A star was tapped (1..5).
     */
    public void onStarClick(int star) {
    }

    /**
     * The user gave a low rating and asks to be heard.
     */
    public void onFeedback() {
    }

    /**
     * The card closed itself.
     */
    public void onDismiss() {
    }
}
