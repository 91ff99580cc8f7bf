// The start: plays the APICloud engine's part for a call script. It opens a page, creates the
// modules that src/main/module.json registers and calls their jsmethod_* methods step by step.
// mvn -q test -Dtest=HostExample -Dcalls=example/download.json
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * One instance per registry entry, keyed by the entry's "name" and built on the shared page.
     * Call steps look their module up here by "module".
     */
    private final Map<String, Object> modules = new HashMap<>();
    /**
     * Keyed by service class name, so each service is created once. Every later start intent for
     * it goes to the same controller, as with a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with each delivered start command, so every intent gets its own growing start id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView page = new UZWebView(activity);
        activity.setContentView(page);
        // Each registry entry needs "name" and "class". The class must have a public constructor
        // that takes a UZWebView, or getConstructor throws and the run stops.
        JSONArray registry = new JSONArray(read("src/main/module.json"));
        for (int i = 0; i < registry.length(); i++) {
            JSONObject entry = registry.getJSONObject(i);
            modules.put(entry.getString("name"), Class.forName(entry.getString("class"))
                    .getConstructor(UZWebView.class).newInstance(page));
        }
        // Each step is either {"wait": ms} or an object with "module", "method" and "params". The
        // file path comes from the "calls" system property.
        JSONArray steps = new JSONArray(read(System.getProperty("calls")));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("wait")) {
                pass(step.getLong("wait"));
                continue;
            }
            String name = step.getString("module");
            String method = step.getString("method");
            // Prints every success callback of this call. isLast tells whether more callbacks will
            // follow for the same call.
            UZModuleContext call = new UZModuleContext(activity, step.getJSONObject("params")) {
                @Override
                public void success(JSONObject ret, boolean isLast) {
                    System.out.println("callback " + name + "." + method + " " + ret + " last=" + isLast);
                }
            };
            System.out.println("call " + name + "." + method + " " + step.getJSONObject("params"));
            Object module = modules.get(name);
            // Looks up a public method named "jsmethod_" plus the step's method that takes only a
            // UZModuleContext. A name missing from the registry leaves module null, and this line
            // then throws.
            Object result = module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, call);
            // Sync-style methods return a value. Void methods make invoke return null, so nothing
            // is printed for them.
            if (result != null) {
                System.out.println("return " + name + "." + method + " " + result);
            }
            // After every call, any services it started are delivered and queued main-looper work
            // is run, so posted callbacks print before the next step.
            pass(0);
        }
        System.out.println("page holds " + page.getChildCount() + " views added by the modules");
    }

    /** Lets ms pass while starting the services that calls asked for and running the main looper. */
    private void pass(long ms) throws Exception {
        // The do-while runs at least one round even for ms 0. Each round sleeps at most 50 ms; for
        // example, a wait of 120 sleeps 50, 50, then 20.
        long end = System.currentTimeMillis() + ms;
        do {
            Intent intent;
            // Drains every start intent recorded since the last round, including ones that a
            // service's own start command added.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String service = intent.getComponent().getClassName();
                if (!services.containsKey(service)) {
                    services.put(service, Robolectric.buildService(
                            Class.forName(service).asSubclass(Service.class)).create());
                }
                services.get(service).withIntent(intent).startCommand(0, ++startId);
            }
            // Work posted to the main looper runs here and not on its own.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(Math.min(50, Math.max(0, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
    }

    private static String read(String path) throws Exception {
        // The file is read as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }
}
