/*
 * Runs as a single Robolectric test: start() builds an intent from system properties in
 * buildIntent, loads the class the intent names and drives it by kind. Activities go through the
 * full setup lifecycle, services through create and one start command, receivers through a direct
 * onReceive, and providers through an optional call. Between steps idle() drains the main looper
 * so posted work runs before anything is printed. For an activity, dump walks the decor view tree
 * recursively and screenshot lays it out and draws it to a PNG. A class that is none of the four
 * component kinds ends the run with an exception.
 */
package com.huawei.pcassistant;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app as a phone would. Robolectric creates the Application from
 * the manifest, then this starts one component by its intent, built from system properties:
 * start.component (".ui.MainActivity" or a full class name; default: the launcher screen), start.action,
 * start.data, start.extras ("key=value,key:int=1,key:bool=true"), start.call (a provider's call method),
 * start.screenshot (default target/start.png). It prints the log and the view tree and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        // Routes android.util.Log output to standard out, so the app's log appears alongside the
        // START and VIEW lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("START application " + app.getClass().getName());
        Intent intent = buildIntent(app);
        System.out.println("START intent " + intent + " extras " + intent.getExtras());
        // Loads the class by the intent's component name; for a launcher intent this is the
        // manifest's launcher activity, and an unknown name fails here with
        // ClassNotFoundException.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(cls)) {
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so its views exist before they are dumped; the idle that follows runs anything it
            // posted to the main looper.
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("START activity " + cls.getName() + " finishing=" + activity.isFinishing());
            dump(root, "");
            screenshot(root);
        } else if (Service.class.isAssignableFrom(cls)) {
            // Start flags 0 and start id 1 stand for a first start of the service; binding is
            // tried afterwards only to report the binder.
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            idle();
            try {
                IBinder binder = controller.get().onBind(intent);
                System.out.println("START service " + cls.getName() + " binder " + binder);
            } catch (UnsupportedOperationException e) {
                // A service that is only ever started refuses binding; its start above is the job.
                System.out.println("START service " + cls.getName() + " started (no binding: " + e.getMessage() + ")");
            }
            idle();
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            // Receivers are built by reflection, so the class needs an accessible no-argument
            // constructor; onReceive runs synchronously with the application as its context.
            BroadcastReceiver receiver = cls.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
            idle();
            System.out.println("START receiver " + cls.getName() + " took " + intent.getAction());
        } else if (ContentProvider.class.isAssignableFrom(cls)) {
            ContentProvider provider = Robolectric.setupContentProvider(cls.asSubclass(ContentProvider.class));
            String method = System.getProperty("start.call", "");
            // The call gets the intent's data string as its argument and the extras as its bundle,
            // and both are null when start.data or start.extras give nothing; without start.call
            // the provider is only set up and the printed result is null.
            Bundle result = method.isEmpty() ? null : provider.call(method, intent.getDataString(), intent.getExtras());
            System.out.println("START provider " + cls.getName() + " call " + method + " -> " + result);
        } else {
            throw new IllegalArgumentException("not a component: " + cls);
        }
    }

    private static Intent buildIntent(Application app) {
        String component = System.getProperty("start.component", "");
        Intent intent;
        if (component.isEmpty()) {
            // Without start.component the intent is the package's launcher entry, which
            // getLaunchIntentForPackage returns as null when the manifest declares none.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no launcher screen in the manifest: give -Dstart.component");
            }
        } else {
            // A leading dot is resolved against the app's package, so ".ui.MainActivity" becomes
            // the package name plus that suffix; the component's package is always the app's own,
            // even for a full class name.
            String name = component.startsWith(".") ? app.getPackageName() + component : component;
            intent = new Intent().setComponent(new ComponentName(app.getPackageName(), name));
        }
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Pairs are comma separated, so no value may contain a comma, and an empty property splits
        // into one empty string that the check below skips; for example
        // "mode=fast,count:int=3,on:bool=true" puts the String mode, the int count 3 and the
        // boolean on set to true.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            // Skips a pair with no '=' (index -1) or an empty key ('=' at index 0).
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            // Only the first '=' splits, so "a=b=c" gives key a and value "b=c".
            String value = pair.substring(eq + 1);
            if (key.endsWith(":int")) {
                // Strips the four-character ":int" suffix; a value that is not a decimal int
                // throws NumberFormatException and stops the run.
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":bool")) {
                // Strips ":bool"; parseBoolean yields true only for "true" in any letter case, and
                // anything else becomes false.
                intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private static void idle() {
        // Runs every task queued on the main looper whose time has come, which is how posted
        // callbacks get to run in this program.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // A view with an id prints its resource entry name; an id made at runtime has no
                // resource, so the lookup throws and the raw number is printed instead.
                id = " @" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Any visibility other than VISIBLE, that is INVISIBLE or GONE, is marked hidden.
        System.out.println("VIEW " + indent + view.getClass().getName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of depth is indented two more spaces, which gives the tree's shape in the
            // output.
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(View root) throws Exception {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        // A zero size means the window was never laid out; the root is then measured and laid out
        // at the display's full size, because creating a bitmap with a zero width or height
        // throws.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a canvas backed by the bitmap renders the whole view tree; the NATIVE
        // graphics mode on the class is what gives real pixels.
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("start.screenshot", "target/start.png");
        // The default path is relative to the working directory, and its directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screenshot " + path + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
