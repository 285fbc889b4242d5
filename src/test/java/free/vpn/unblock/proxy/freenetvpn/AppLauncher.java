/*
 * launch starts the stub hosts, runs the app and always stops the hosts in reverse order. run
 * opens MainActivity, then carries out the steps named in the start.steps property. After each
 * step it prints the visible view tree and writes a PNG of the window. runUntil and idle move the
 * paused main looper's clock forward, and runUntil also gives services started through VpnHost a
 * turn. main runs the same test outside Maven and sets the exit code from the result.
 */
package free.vpn.unblock.proxy.freenetvpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import co.mellevel.lib.VpnAgent;
import co.mellevel.stub.FeedbackServer;
import co.mellevel.stub.ShadowLocalServerSocket;
import co.mellevel.stub.ShadowLocalSocket;
import co.mellevel.stub.ShadowVpnServiceBuilder;
import co.mellevel.stub.SmtpServer;
import co.mellevel.stub.VpnHost;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: does the host's part only. Robolectric creates the Application (AppContext), this launches the
 * launcher activity, runs the looper, starts a service the app asked for, prints the visible screen and writes
 * target/screenshots/*.png. The servers the app reaches (stubs/) run on 127.0.0.1 meanwhile.
 * mvn -q test -Dtest=AppLauncher [-Dstart.steps=agree,connect,disconnect]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // VpnHost is given the Application that Robolectric created.
        VpnHost.start(RuntimeEnvironment.getApplication());
        FeedbackServer.start();
        SmtpServer.start();
        // The finally block stops all three servers even when a step throws.
        try {
            run();
        } finally {
            SmtpServer.stop();
            FeedbackServer.stop();
            VpnHost.stop();
        }
    }

    private void run() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the first screenshot.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        show(activity, "launch");
        // With no property, "".split(",") gives one empty string, which is skipped, so only the
        // launch screen is shown; "agree,connect" gives two steps. An unknown step name does
        // nothing but still gets a screenshot under that name.
        for (String step : System.getProperty("start.steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            // each step taps what a user would tap
            if ("agree".equals(step)) {
                activity.findViewById(R.id.policy_agree_tv).performClick();
                // Moves the looper clock forward eight seconds, so work the app posts with delays
                // after agreeing runs before the screenshot.
                idle(8);
            } else if ("connect".equals(step)) {
                // the first server check is done before the user taps
                runUntil(() -> VpnAgent.getInstance().isPrepared());
                activity.findViewById(R.id.tap_img).performClick();
                // This is null when the tap did not start a consent activity, and then no result
                // is fed back.
                ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
                if (consent != null) {
                    // the user gives the VPN consent
                    ShadowVpnService.setPrepareResult(null);
                    // Delivers RESULT_OK to the activity as if the user had accepted the system
                    // VPN dialog.
                    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
                }
                // runUntil does not fail on timeout; it prints the connection state and the next
                // step goes ahead.
                runUntil(() -> VpnAgent.getInstance().isConnected());
            } else if ("disconnect".equals(step)) {
                activity.findViewById(R.id.tap_img).performClick();
                // The same image is tapped to disconnect; the wait ends once the agent no longer
                // reports a connection.
                runUntil(() -> !VpnAgent.getInstance().isConnected());
                idle(2);
            }
            show(activity, step);
        }
    }

    /** Runs the looper and the started services until the condition holds, 30 s at most. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock forward, so callbacks posted with a delay also fire;
            // a plain idle would run only tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            VpnHost.runServices();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // This is printed after every wait, including the ones for prepared and disconnected.
        System.out.println("VPN connected: " + VpnAgent.getInstance().isConnected());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== screen after: " + name);
        print(root, "");
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // try-with-resources closes the file; a step with the same name overwrites the earlier
        // screenshot.
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshots/" + name + ".png");
    }

    private static void print(View view, String indent) {
        // && binds before ||, so a view is skipped, with its whole subtree, when it is not visible
        // or is 0x0; a view of 0x50 is still printed.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 && view.getHeight() == 0) {
            return;
        }
        String id = "";
        try {
            // Only positive ids are looked up; an id with no resource name makes the lookup throw,
            // and the view is printed without one.
            id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException e) {
            // a generated id has no name
        }
        // Text is added in quotes only when it is not empty.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each line reads like: TextView #tap_tv 300x60 "Tap to connect", indented two spaces for
        // each level.
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exits 0 only when the test passed, after printing each failure's trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
