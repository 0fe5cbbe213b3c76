/*
 * Robolectric tests that drive MainActivity through its screens: the saved theme at start, the
 * Connect dialog across a recreate, dismissing a snackbar by accessibility, the help dialog,
 * aborting a Wi-Fi run and viewing and saving a report. They build on TestSupport, whose find
 * idles the main looper before searching the fragments, so dialogs shown by a click are found. The
 * Wi-Fi and USB steps reuse chooseType, connectWifi and wifiRun from WifiUsbTest, so the row order
 * of the type list (0 Bluetooth, 1 Wi-Fi, 2 USB) is shared by both classes.
 */
package com.elmscansoft.adaptervalidator;

import static com.elmscansoft.adaptervalidator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.elmscansoft.elmscanadaptervalidator.R;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import app.adapter.ConnectionTypeDialog;
import app.adapter.DataViewDialog;
import app.adapter.NetworkAddressDialog;
import app.adapter.SaveFileDialog;
import standin.Elm327StandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void startAppliesTheSavedTheme() {
        // commit writes synchronously, so "dark" is stored before start creates the activity and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", "dark").commit();
        MainActivity activity = start();
        // Only the night bits of uiMode are compared, so other bits of the configuration cannot
        // fail the check.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(activity.getString(R.string.not_connected),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
    }

    @Test
    public void connectOffersTheThreeTypesAndWifiAsksForTheAddress() {
        // The controller is kept, not just the activity, so that the test can recreate the
        // activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.connectButton).performClick();
        // Idling lets the dialog transaction run, so the dialog is really open when the activity
        // is recreated.
        idle();
        // Recreated with the dialog open, the activity closes the dialog and works on.
        controller.recreate();
        MainActivity activity = controller.get();
        assertNull(find(activity, ConnectionTypeDialog.class));
        // The permission is granted before the second click; connectWifi grants the same
        // permission before it picks Wi-Fi.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.connectButton).performClick();
        ConnectionTypeDialog types = find(activity, ConnectionTypeDialog.class);
        // rows lays the list out and collapses whitespace in each row's text; this order gives the
        // row indices that chooseType relies on.
        assertEquals(Arrays.asList("Bluetooth", "Wi-Fi", "USB"), rows(types.requireView().findViewById(R.id.list)));

        clickRow(types.requireView().findViewById(R.id.list), 1);
        assertNull(find(activity, ConnectionTypeDialog.class));
        NetworkAddressDialog address = find(activity, NetworkAddressDialog.class);
        // The port field starts at 35000, the same port Elm327StandIn.main listens on when it is
        // given no port.
        assertEquals("35000", ((EditText) address.requireView().findViewById(R.id.portEdit)).getText().toString());
    }

    /**
     * Depth-first search for the first Snackbar.SnackbarLayout under the view; a view that is not
     * a ViewGroup has no children to visit, and null means no snackbar is shown.
     */
    static View findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findSnackbar(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void snackbarIsDismissedByItsAccessibilityAction() {
        MainActivity activity = start();
        // Row 2 picks USB; no USB device has been added here, so the snackbar shows the
        // no_usb_device text.
        WifiUsbTest.chooseType(activity, 2);
        View snackbar = findSnackbar(activity.getWindow().getDecorView());
        assertEquals(activity.getString(R.string.no_usb_device), texts(snackbar).trim());
        AccessibilityNodeInfo info = snackbar.createAccessibilityNodeInfo();
        assertTrue(info.isDismissable());

        assertTrue(ViewCompat.performAccessibilityAction(snackbar, AccessibilityNodeInfo.ACTION_DISMISS, null));
        // Advances the main looper's clock by a second, so that delayed work posted by the
        // dismissal runs before the snackbar's absence is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(findSnackbar(activity.getWindow().getDecorView()));
    }

    @Test
    public void helpOpensAndCloses() {
        MainActivity activity = start();
        activity.findViewById(R.id.helpButton).performClick();
        DataViewDialog help = find(activity, DataViewDialog.class);
        assertEquals(activity.getString(R.string.help_text),
                ((TextView) help.requireView().findViewById(R.id.dataViewText)).getText().toString());
        help.requireView().findViewById(R.id.OKButton).performClick();
        assertNull(find(activity, DataViewDialog.class));
    }

    @Test
    public void abortEndsTheRunAndKeepsItAborted() throws Exception {
        MainActivity activity = start();
        // Port 0 takes any free port on loopback; the server accepts the app but never answers, so
        // the run stays waiting.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainFragment fragment = WifiUsbTest.connectWifi(activity, silent.getLocalPort());
            try (Socket client = silent.accept()) {
                InputStream in = client.getInputStream();
                // Polls until the app has written its first bytes, at most 5000 rounds of idle and
                // a 1 ms sleep.
                for (int i = 0; in.available() == 0 && i < 5000; i++) {
                    idle();
                    sleep(1);
                }
                assertEquals(3, fragment.state);
                assertTrue(activity.findViewById(R.id.abortButton).isEnabled());

                activity.findViewById(R.id.abortButton).performClick();
                // awaitRun returns once the state is 6, 7 or 8 and the report is not empty; the
                // short sleep and idle let later UI updates land before the buttons are checked.
                awaitRun(fragment);
                sleep(100);
                idle();
                assertEquals(7, fragment.state);
                // The report is the assertion message, so a failure shows the whole report.
                assertTrue(fragment.report, fragment.report.contains("Run: Run aborted"));
                assertFalse(activity.findViewById(R.id.abortButton).isEnabled());
            }
        }
    }

    @Test
    public void viewAndSaveTheReport() throws Exception {
        MainActivity activity = start();
        // Runs a full Wi-Fi run against a default Elm327StandIn, so a report exists to view and
        // save.
        MainFragment fragment = WifiUsbTest.wifiRun(activity, new Elm327StandIn());

        activity.findViewById(R.id.viewButton).performClick();
        DataViewDialog view = find(activity, DataViewDialog.class);
        assertEquals(fragment.report, ((TextView) view.requireView().findViewById(R.id.dataViewText)).getText().toString());
        view.requireView().findViewById(R.id.OKButton).performClick();

        activity.findViewById(R.id.saveButton).performClick();
        SaveFileDialog save = find(activity, SaveFileDialog.class);
        EditText name = save.requireView().findViewById(R.id.filenameEdit);
        // The default name is "adapter_report_", 8 digits, "_", 6 digits and ".txt", for example
        // adapter_report_12345678_123456.txt.
        assertTrue(name.getText().toString().matches("adapter_report_\\d{8}_\\d{6}\\.txt"));
        assertTrue(((TextView) save.requireView().findViewById(R.id.dialogText)).getText().toString()
                .endsWith(fragment.documentsFolder().getPath()));
        name.setText("my_adapter.txt");
        save.requireView().findViewById(R.id.OKButton).performClick();

        // The saved file, read back as UTF-8, must equal the report exactly.
        File file = new File(fragment.documentsFolder(), "my_adapter.txt");
        assertEquals(fragment.report, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Idling lets the snackbar posted after the save appear before its text is read.
        idle();
        assertEquals(activity.getString(R.string.file_saved, file.getPath()), texts(findSnackbar(activity.getWindow().getDecorView())));
    }
}
