/*
 * Types text into the view one character at a time. typeText posts to the UI thread, derives the
 * per-character delay from the total duration, clears the text and starts a java.util.Timer. Each
 * timer tick posts an update that shows one more character of fullText. When the whole text is
 * shown, the first update to notice it cancels the timer and reports onTypeEnd; stopTyping and
 * detaching cancel the timer without a report.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class TypeTextView extends AppCompatTextView {

    private TypeTextListener listener;
    private Context context;
    private String fullText = null;
    private Timer timer = null;
    private long charDelay = 90;

    public TypeTextView(Context context) {
        super(context);
        setContext(context);
    }

    public TypeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public TypeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public void setOnTypeViewListener(TypeTextListener listener) {
        this.listener = listener;
    }

    public void typeText(String text, long typeDuration) {
        // Empty text or a negative duration is ignored, with no listener calls.
        if (TextUtils.isEmpty(text) || typeDuration < 0) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Example: 20 characters over 1800 ms give a 90 ms delay, so typing finishes in
                // about 1.8 s. A duration shorter than the text length divides down to 0 and is
                // raised to 1 ms.
                fullText = text;
                // Timer needs a positive period
                charDelay = Math.max(1L, typeDuration / text.length());
                setText("");
                startTimer();
                if (listener != null) {
                    listener.onTypeStart();
                }
            }
        });
    }

    public void stopTyping() {
        cancelTimer();
    }

    public interface TypeTextListener {
        void onTypeStart();

        void onTypeEnd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detached, the view runs no posted update, so the ticks would only pile up.
        cancelTimer();
    }

    private void setContext(Context context) {
        this.context = context;
    }


    private void startTimer() {
        // Any running timer is cancelled first, so a new typeText restarts from empty text instead
        // of racing the old timer.
        cancelTimer();
        timer = new Timer();//实例化Timer类
        // The first tick fires at once, then one every charDelay ms.
        timer.schedule(new TypeTimerTask(), 0, charDelay);//循环的进行
    }

    private void cancelTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Ticks run on the timer's own thread; only the posted runnable touches the view, and it runs
     * on the UI thread.
     */
    class TypeTimerTask extends TimerTask {
        @Override
        public void run() {
            TypeTextView.this.post(new Runnable() {
                public void run() {
                    // The next prefix is measured from the text currently shown, so other code
                    // must not change the view's text while typing is running.
                    if (TypeTextView.this.getText()
                            .toString().length() < fullText.length()) {
                        setText(fullText.substring(0, TypeTextView.this
                                .getText().toString().length() + 1));
                    } else if (timer != null) {
                        // Only the first update past the end cancels and reports; updates still
                        // queued behind it find no timer.
                        cancelTimer();
                        if (null != listener) {
                            listener.onTypeEnd();
                        }
                    }
                }
            });
        }
    }
}
