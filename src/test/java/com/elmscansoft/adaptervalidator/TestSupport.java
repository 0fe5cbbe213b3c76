package com.elmscansoft.adaptervalidator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.Elm327StandIn;

/**
 * Starts the app as the launcher does and drives its screens and dialogs.
 */
final class TestSupport {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainFragment mainFragment(MainActivity activity) {
        return find(activity, MainFragment.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return (T) fragment;
        }
        return null;
    }

    /** Lays the list out, so that its rows exist. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    /** Lays the list out and clicks the row at the position. */
    static void clickRow(RecyclerView list, int position) {
        layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The texts the list shows, row by row. */
    static List<String> rows(RecyclerView list) {
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)).replaceAll("\\s+", " "));
        return rows;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        return text.toString().trim();
    }

    /** Runs the main looper until the fragment is in the state, and returns the snackbar's text. */
    static String awaitState(MainFragment fragment, int state) {
        for (int i = 0; fragment.state != state && i < 10000; i++) {
            idle();
            sleep(1);
        }
        return texts(ScreenTest.findSnackbar(fragment.requireActivity().getWindow().getDecorView()));
    }

    /** Runs the main looper until the run has ended (state 6, 7 or 8) and its report is built. */
    static void awaitRun(MainFragment fragment) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if ((fragment.state == 6 || fragment.state == 7 || fragment.state == 8) && !fragment.report.isEmpty())
                return;
            Thread.sleep(1);
        }
        throw new AssertionError("run did not end, state " + fragment.state);
    }

    /**
     * Serves the adapter on the link's streams on a thread of its own. The shadows' pipes wake a
     * waiting reader only once a second, so the app's bytes are polled for; the thread ends when
     * none come for ten seconds.
     */
    static Thread serve(Elm327StandIn adapter, InputStream in, OutputStream out) {
        InputStream polled = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < 10000 && in.available() == 0; i++)
                    sleep(1);
                return in.available() == 0 ? -1 : in.read(b, off, len);
            }
        };
        Thread thread = new Thread(() -> {
            try {
                adapter.serve(polled, out);
            } catch (IOException ignored) {
            }
        }, "adapter");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
