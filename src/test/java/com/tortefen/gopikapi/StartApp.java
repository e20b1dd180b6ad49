/*
 * Boots the app under Robolectric and inspects its settings screen in one test, start(), whose
 * steps must keep their order. The billing binding and the enabled accessibility service are set
 * up first, so that whatever the app binds to or checks at start-up finds them. Then the launcher
 * activity is built and the main looper is drained. Last, print() walks the preference tree
 * depth-first, and the window's decor view is drawn into a bitmap that is saved as a PNG.
 */
package com.tortefen.gopikapi;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * Starts the app under Robolectric, its host here, which does only Android's part: it hands the
 * store's billing service (the stand-in) to the billing intent, starts MainService and lists it as
 * enabled as the system does once the user turns it on, and starts the manifest's launcher
 * activity. Prints the settings screen's entries and saves its picture as target/settings.png.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());

        Intent bindService = new Intent("android.accessibilityservice.AccessibilityService").setPackage(application.getPackageName());
        // Takes the first service the manifest declares for the accessibility action in this
        // package; with none, get(0) throws IndexOutOfBoundsException.
        ResolveInfo service = application.getPackageManager().queryIntentServices(bindService, 0).get(0);
        // asSubclass throws ClassCastException unless the declared class extends MainService;
        // create() runs only onCreate.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(MainService.class)).create();
        shadowOf((AccessibilityManager) application.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo(service, application)));

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // getLaunchIntentForPackage gives null when there is no launcher activity, and this line
        // then throws; setup() takes the activity through create, start and resume until it is
        // visible.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the work queued on the main looper during start-up before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Assumes the activity put a SettingsFragment into android.R.id.content; otherwise the
        // cast or the call fails.
        PreferenceGroup screen = ((SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
        System.out.println("Settings screen:");
        print(screen, "");

        View decor = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets draw() produce real pixels; a decor view with a width or
        // height of 0 makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory; if the target folder does not exist, the
        // stream throws FileNotFoundException.
        File file = new File("target/settings.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /**
     * Depth-first: a group prints its title and a colon, then its children two spaces deeper. For
     * example, a checked, enabled switch with no summary one level down prints as two spaces, its
     * title and " [on]".
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference entry = group.getPreference(i);
            if (entry instanceof PreferenceGroup) {
                System.out.println(indent + entry.getTitle() + ":");
                print((PreferenceGroup) entry, indent + "  ");
                continue;
            }
            String state = entry instanceof TwoStatePreference ? (((TwoStatePreference) entry).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + entry.getTitle() + state + (entry.isEnabled() ? "" : " (disabled)")
                    + (entry.getSummary() == null ? "" : " - " + entry.getSummary()));
        }
    }
}
