package host;

import android.content.Intent;

import com.miverel.esafemepro.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app from its launcher activity under Robolectric and follows what it starts, then prints
 * the texts of the screen reached and saves a PNG of it.
 * Arguments: Key=value preferences written first (e.g. ServerIp=127.0.0.1 ServerPort=9003 LoginServer=127.0.0.1:8443),
 * --granted (the wizard's permissions granted), --seconds=N (how long to run, default 8), --png=FILE (default screen.png).
 */
public class Start {
    public static void main(String[] args) {
        // Robolectric loads Run anew in its sandbox, so the arguments travel as a property
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Host host = new Host();
            int seconds = 8;
            String png = "screen.png";
            for (String arg : System.getProperty("start.args").split("\n")) {
                if (arg.isEmpty()) continue;
                if (arg.equals("--granted")) host.grantAll();
                else if (arg.startsWith("--seconds=")) seconds = Integer.parseInt(arg.substring(10));
                else if (arg.startsWith("--png=")) png = arg.substring(6);
                else Host.prefs(arg);
            }
            host.launch(new Intent(host.app, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            host.run(seconds * 1000L);
            System.out.println(host.texts());
            host.png(png);
            System.out.println("screen saved to " + png);
        }
    }
}
