/*
 * Runs an adapter validation from the main screen. The user picks Bluetooth, Wi-Fi or USB, a
 * device is connected through ConnectionManager, and a thread started by startRun sends every AT
 * command and then every protocol selection, recording each answer in a TestCommand. Engine events
 * arrive as Messages on the main-looper handler, and onMessage dispatches them, moves the state
 * field and updates the views. That thread and the main thread meet on responseLock: sendCommand
 * arms a timeout, and either a reply message or the timeout sets responseStatus and wakes the
 * waiting sendCommands. When the run ends, finishCommands disconnects, builds the text report and
 * enables View and Save, and saveResults can write that report to the app's documents folder.
 */
package com.elmscansoft.adaptervalidator;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothClass;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elmscansoft.elmscanadaptervalidator.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.AdapterInitRunnable;
import app.adapter.BluetoothCallbacks;
import app.adapter.ConnectionModeFragment;
import app.adapter.ConnectionTypeDialog;
import app.adapter.DataViewDialog;
import app.adapter.DeviceCallbacks;
import app.adapter.DeviceSelectionFragment;
import app.adapter.MultiActionClickListener;
import app.adapter.MainFragmentPermissionListener;
import app.adapter.NetworkAddressDialog;
import app.adapter.SaveFileDialog;
import app.adapter.UsbDeviceSelectDialog;
import app.adapter.UsbDialogClickListener;
import app.snackbar.SnackbarAccessibilityDelegate;
import obd.link.Connection;
import obd.link.ConnectionManager;

/**
 * The main screen and the validation run. state: 0 idle, 2 connecting, 3 connected and testing AT
 * commands, 4 testing protocols, 6 run finished, 7 aborted, 8 connection lost during the run.
 */
public final class MainFragment extends Fragment
{
    /**
     * One command of a run with what the adapter answered. result: 0 not supported ("?"), 1
     * supported, 2 no answer; for protocols 0 no vehicle, 1 a vehicle answered 0100.
     */
    public static final class TestCommand
    {
        /**
         * For AT commands this holds the chip version, which buildReport matches against VERSIONS;
         * for protocol tests it holds the protocol's name.
         */
        public final String label;
        /**
         * The text is sent without its trailing carriage return, which sendCommands appends.
         */
        public final String command;
        /**
         * The reply stays empty and the result stays 2 (no answer) until sendCommands records
         * something, so commands a run never reached show as no answer in the report.
         */
        public String reply = "";
        public int result = 2;

        public TestCommand(String label, String command)
        {
            this.label = label;
            this.command = command;
        }
    }

    // The chip versions in order; each brought the AT commands listed with it.
    public static final String[] VERSIONS = {"1.0", "1.1", "1.2", "1.3", "1.4", "1.4b", "2.0"};

    // Version and command, in harmless forms; a switch is sent to its default last.
    public static final String[][] STANDARD_COMMANDS = {
            {"1.0", "AT@1"}, {"1.0", "ATI"}, {"1.0", "ATAL"}, {"1.0", "ATNL"}, {"1.0", "ATCAF0"}, {"1.0", "ATCAF1"},
            {"1.0", "ATCF7E8"}, {"1.0", "ATCM7F8"}, {"1.0", "ATCFC0"}, {"1.0", "ATCFC1"}, {"1.0", "ATCP18"},
            {"1.0", "ATCS"}, {"1.0", "ATDP"}, {"1.0", "ATDPN"}, {"1.0", "ATE0"}, {"1.0", "ATE1"}, {"1.0", "ATH1"},
            {"1.0", "ATH0"}, {"1.0", "ATIB96"}, {"1.4", "ATIB48"}, {"1.0", "ATIB10"}, {"1.0", "ATL1"}, {"1.0", "ATL0"},
            {"1.0", "ATM0"}, {"1.0", "ATM1"}, {"1.0", "ATPC"}, {"1.0", "ATR0"}, {"1.0", "ATR1"}, {"1.0", "ATRV"},
            {"1.0", "ATSH7DF"}, {"1.0", "ATSP0"}, {"1.0", "ATST32"}, {"1.0", "ATSW92"}, {"1.0", "ATTP0"},
            {"1.1", "ATFCSH7E0"}, {"1.1", "ATFCSD300000"}, {"1.1", "ATFCSM0"}, {"1.1", "ATPPS"},
            {"1.2", "ATSRF1"}, {"1.2", "ATAR"}, {"1.2", "ATAT0"}, {"1.2", "ATAT2"}, {"1.2", "ATAT1"},
            {"1.2", "ATIFR0"}, {"1.2", "ATIFR2"}, {"1.2", "ATIFRH"}, {"1.2", "ATIFRS"}, {"1.2", "ATIFR1"},
            {"1.2", "ATIIA33"}, {"1.2", "ATKW0"}, {"1.2", "ATKW1"},
            {"1.3", "ATCRA7E8"}, {"1.3", "ATCRA"}, {"1.3", "ATD1"}, {"1.3", "ATD0"}, {"1.3", "ATJS"}, {"1.3", "ATJE"},
            {"1.3", "ATS0"}, {"1.3", "ATS1"},
            {"1.4", "ATCEA00"}, {"1.4", "ATCEA"}, {"1.4", "ATFE"}, {"1.4", "ATIGN"}, {"1.4", "ATKW"},
            {"1.4", "ATPBE001"}, {"1.4", "ATRD"}, {"1.4", "ATSS"}, {"1.4", "ATTAF1"}, {"1.4", "ATV1"}, {"1.4", "ATV0"},
            {"1.4", "ATJHF0"}, {"1.4", "ATJHF1"}, {"1.4", "ATJTM5"}, {"1.4", "ATJTM1"}, {"1.4", "ATCV0000"}};
    /**
     * These are sent after the standard list and merged with it in the report, so their versions
     * 1.4b and 2.0 count in the support table like any other.
     */
    public static final String[][] EXTENDED_COMMANDS = {
            {"1.4b", "ATCSM0"}, {"1.4b", "ATCSM1"}, {"2.0", "ATAMC"}, {"2.0", "ATAMT20"}};
    /**
     * The first character of each name is the protocol's code, and startRun builds the selection
     * from it: "6 ISO 15765-4 ..." gives ATSP6, and "A SAE J1939 ..." gives ATSPA.
     */
    public static final String[] PROTOCOLS = {"1 SAE J1850 PWM", "2 SAE J1850 VPW", "3 ISO 9141-2",
            "4 ISO 14230-4 KWP (5 baud init)", "5 ISO 14230-4 KWP (fast init)", "6 ISO 15765-4 CAN (11 bit, 500 kbaud)",
            "7 ISO 15765-4 CAN (29 bit, 500 kbaud)", "8 ISO 15765-4 CAN (11 bit, 250 kbaud)",
            "9 ISO 15765-4 CAN (29 bit, 250 kbaud)", "A SAE J1939 CAN (29 bit, 250 kbaud)", "B USER1 CAN", "C USER2 CAN"};

    // Milliseconds to wait for an AT reply, and for a vehicle to answer 0100.
    public static final int COMMAND_TIMEOUT = 1000;
    public static final int PROTOCOL_TIMEOUT = 5000;

    /**
     * Static and shared between threads. The handler, the timeout and endRun write it under
     * responseLock, and sendCommands reads it after waking while holding that lock.
     */
    public static String lastResponse = "";

    /**
     * Bound to the main looper, so every engine message and every posted runnable, responseTimeout
     * included, runs on the UI thread where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            onMessage(msg);
        }
    };
    /**
     * Guards responseStatus and lastResponse, and is the monitor that sendCommands waits on.
     */
    public final Object responseLock = new Object();
    public final Runnable responseTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (responseLock)
            {
                // Acts only while still waiting, so a timeout that fires after a reply has set
                // status 1 cannot overwrite it.
                if (responseStatus == 0)
                {
                    responseStatus = 2;
                    // Cleared so that a reply left over from an earlier command is not read as
                    // this one's.
                    lastResponse = "";
                    responseLock.notifyAll();
                }
            }
        }
    };
    // 0 waiting for a reply, 1 reply received, 2 no reply in time
    public volatile int responseStatus;
    /**
     * Volatile because sendCommands reads it on the command thread while the main thread changes
     * it.
     */
    public volatile int state;

    public ConnectionManager engine;
    public String deviceName = "";
    public String deviceInfo = "";
    public int bluetoothMode;
    public String autoSaveName = "";
    public String pendingText = "";
    public String report = "";

    public ArrayList<TestCommand> standardCommands = new ArrayList<>();
    public ArrayList<TestCommand> extendedCommands = new ArrayList<>();
    public ArrayList<TestCommand> protocolTestCommands = new ArrayList<>();
    /**
     * Counts the commands that got an answer or timed out, across all three lists; updateProgress
     * divides it by their combined size.
     */
    public int commandsDone;

    public final DataViewDialog helpDialog = new DataViewDialog();
    public final ConnectionModeFragment connectionModeDialog = new ConnectionModeFragment(new DeviceCallbacks(this, 1));
    /**
     * The launchers are created as field initializers because the Activity Result API requires
     * registration before the fragment is started.
     */
    public final ActivityResultLauncher<String> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new DeviceCallbacks(this, 1));
    public final ActivityResultLauncher<String[]> bluetoothPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new BluetoothCallbacks(this));
    public final ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new DeviceCallbacks(this, 3));

    public TextView statusText, deviceText, identityText;
    public ProgressBar progressBar;
    public Button connectButton, abortButton, viewButton, saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The engine reports back through the handler, so onMessage receives every one of its
        // events.
        engine = new ConnectionManager(requireContext(), handler);
        helpDialog.dataText = getString(R.string.help_text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        statusText = view.findViewById(R.id.statusText);
        deviceText = view.findViewById(R.id.deviceText);
        identityText = view.findViewById(R.id.identityText);
        progressBar = view.findViewById(R.id.progressBar);
        connectButton = view.findViewById(R.id.connectButton);
        abortButton = view.findViewById(R.id.abortButton);
        viewButton = view.findViewById(R.id.viewButton);
        saveButton = view.findViewById(R.id.saveButton);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each press builds a new dialog with a new callbacks object bound to this
                // fragment.
                showDialog(new ConnectionTypeDialog(new DeviceCallbacks(MainFragment.this, 0)));
            }
        });
        abortButton.setOnClickListener(new UsbDialogClickListener(1, this));
        viewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new dialog on each press shows the report as it stands at that moment.
                DataViewDialog dialog = new DataViewDialog();
                dialog.dataText = report;
                showDialog(dialog);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SaveFileDialog dialog = new SaveFileDialog(new BluetoothCallbacks(MainFragment.this));
                // Offers the timestamped name set by finishCommands and the app's documents folder
                // as the path.
                dialog.fileName = autoSaveName;
                dialog.savePath = documentsFolder().getPath();
                showDialog(dialog);
            }
        });
        view.findViewById(R.id.helpButton).setOnClickListener(new MultiActionClickListener(3, this));
        // Sets the starting enabled states: with state 0 and an empty report, only Connect is
        // enabled.
        updateButtons();
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Pushes retryCount past maxRetries before disconnecting, as finishCommands does, so the
        // link is closed without retries when the fragment goes away.
        engine.retryCount = engine.maxRetries + 1;
        engine.connection.disconnect();
        super.onDestroy();
    }

    public void showDialog(DialogFragment dialog)
    {
        // Shown on the activity's fragment manager and tagged with the dialog's class name;
        // MainActivity looks for dialogs there after it is recreated.
        dialog.show(requireActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    public boolean isGranted(String permission)
    {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Goes on with the connection type the user picked: "BT", "WIFI", "WIFIPERM" (Wi-Fi without
     * access to the access point's name) or "USB".
     */
    public void chooseConnection(String type)
    {
        switch (type)
        {
            case "BT":
                // From SDK 31 both runtime Bluetooth permissions are needed. When either is
                // missing, both are requested and this call returns, leaving the outcome to the
                // launcher's callbacks.
                if (Build.VERSION.SDK_INT >= 31 && !(isGranted(Manifest.permission.BLUETOOTH_CONNECT)
                        && isGranted(Manifest.permission.BLUETOOTH_SCAN)))
                {
                    bluetoothPermissionLauncher.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN});
                    return;
                }
                // A result of 2 from connect is shown as no Bluetooth here; the USB case reads the
                // same code as no USB device.
                if (engine.connect(Connection.TYPE_BLUETOOTH) == 2)
                {
                    showSnackbar(getString(R.string.no_bluetooth), Snackbar.LENGTH_LONG);
                    return;
                }
                DeviceSelectionFragment devices = new DeviceSelectionFragment(new BluetoothCallbacks(this));
                // Every listed device goes into the full list and only matching ones into the
                // compatible list, so the dialog can show either list.
                for (Connection.DeviceInfo device : engine.connection.listDevices())
                {
                    devices.allDevices.add(device);
                    // Adapters report themselves as miscellaneous or uncategorized devices.
                    if (device.vendorId == BluetoothClass.Device.Major.MISC
                            || device.vendorId == BluetoothClass.Device.Major.UNCATEGORIZED)
                        devices.compatibleDevices.add(device);
                }
                showDialog(devices);
                break;
            case "WIFI":
                // The access point's name can only be read with fine location access.
                if (Build.VERSION.SDK_INT >= 23 && !isGranted(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    // If the user has declined the request before, an explanation dialog comes
                    // first and its OK button goes to MainFragmentPermissionListener; otherwise
                    // the system request opens directly. In both paths the connection waits for
                    // the permission result.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(R.string.location_permission_title);
                        builder.setMessage(R.string.location_permission_message);
                        builder.setPositiveButton(android.R.string.ok, new MainFragmentPermissionListener(this));
                        builder.show();
                    }
                    else
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                    return;
                }
            // When the permission is held, or below SDK 23, the WIFI case falls through to here,
            // since it has no break, and connects the same way as WIFIPERM.
            case "WIFIPERM":
                engine.connect(Connection.TYPE_WIFI);
                // The adapter's network address comes from this dialog rather than from a device
                // list.
                showDialog(new NetworkAddressDialog(new BluetoothCallbacks(this)));
                break;
            case "USB":
                if (engine.connect(Connection.TYPE_USB) == 2)
                {
                    showSnackbar(getString(R.string.no_usb_device), Snackbar.LENGTH_LONG);
                    return;
                }
                UsbDeviceSelectDialog usbDevices = new UsbDeviceSelectDialog(new DeviceCallbacks(this, 1));
                usbDevices.devices = engine.connection.listDevices();
                showDialog(usbDevices);
                break;
        }
    }

    public void connectDevice(String address)
    {
        // State 2 disables Connect and enables Abort through updateButtons; clearing the report
        // also disables View and Save until the new run ends.
        state = 2;
        report = "";
        engine.deviceAddress = address;
        // Resets the retry count that finishCommands or onDestroy pushed past the limit.
        engine.retryCount = 0;
        updateButtons();
        engine.connection.connectTo(address);
    }

    public void onMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                // arg1 3 starts a run only while connecting, so a repeated connected event cannot
                // start a second run.
                if (msg.arg1 == 3 && state == 2)
                {
                    state = 3;
                    statusText.setText(R.string.connected);
                    startRun();
                }
                else if (msg.arg1 == 2)
                    statusText.setText(getString(R.string.connecting, msg.arg2 % 256, msg.arg2 / 256));
                else if (msg.arg1 == 5)
                {
                    state = 0;
                    showSnackbar(getString(R.string.no_usb_access), Snackbar.LENGTH_LONG);
                }
                else if (msg.arg1 == 0)
                {
                    // A drop while connecting counts as a failed connect, and a drop during a run
                    // ends the run with state 8.
                    if (state == 2)
                    {
                        state = 0;
                        showSnackbar(getString(R.string.connect_failed), Snackbar.LENGTH_LONG);
                    }
                    else if (state == 3 || state == 4)
                        endRun();
                    // The end states 6, 7 and 8 keep the status text set by finishCommands.
                    if (state != 6 && state != 7 && state != 8)
                        statusText.setText(R.string.not_connected);
                }
                break;
            case 2:
                // Under the lock, the timeout is cancelled and the reply stored before the waiting
                // thread wakes, so that thread always sees status 1 together with its text.
                // Because sendCommands holds the lock until it waits, a reply cannot be handled
                // before the thread is waiting.
                synchronized (responseLock)
                {
                    handler.removeCallbacks(responseTimeout);
                    lastResponse = (String) msg.obj;
                    responseStatus = 1;
                    responseLock.notifyAll();
                }
                break;
            case 4:
                deviceName = msg.getData().getString("device_name");
                deviceText.setText(deviceName);
                break;
            case 5:
                // A notify value of 3 during a run ends it in the same way as a lost connection.
                if (msg.getData().getInt("notify") == 3 && (state == 3 || state == 4))
                    endRun();
                break;
            case 500:
                identityText.setText(pendingText);
                break;
            case 502:
                statusText.setText(R.string.testing_protocols);
                break;
            case 1000:
                // An abort has already finished the run.
                if (state != 7)
                    finishCommands();
                break;
        }
        // Runs for every message, so the button states follow any state change made above.
        updateButtons();
    }

    /**
     * Ends a run whose link was lost, waking the thread that waits for a reply.
     */
    public void endRun()
    {
        // State 8 makes sendCommands return after its wait and keeps finishCommands from replacing
        // it with 6.
        state = 8;
        showSnackbar(getString(R.string.connection_lost), Snackbar.LENGTH_LONG);
        synchronized (responseLock)
        {
            // Marks the wait as over without a reply, so the command thread leaves its wait loop
            // at once.
            responseStatus = 2;
            lastResponse = "";
            responseLock.notifyAll();
        }
    }

    public void startRun()
    {
        // Fresh lists for each run, so no reply or result carries over from the previous run.
        standardCommands = commandList(STANDARD_COMMANDS);
        extendedCommands = commandList(EXTENDED_COMMANDS);
        protocolTestCommands = new ArrayList<>();
        for (String protocol : PROTOCOLS)
            protocolTestCommands.add(new TestCommand(protocol, "ATSP" + protocol.charAt(0)));
        commandsDone = 0;
        pendingText = "";
        identityText.setText("");
        progressBar.setProgress(0);
        // The run continues in a separate thread named AdapterInit, and this method returns to the
        // main thread at once.
        new Thread(new AdapterInitRunnable(this, 1), "AdapterInit").start();
    }

    public static ArrayList<TestCommand> commandList(String[][] commands)
    {
        ArrayList<TestCommand> list = new ArrayList<>();
        for (String[] command : commands)
            list.add(new TestCommand(command[0], command[1]));
        return list;
    }

    /**
     * Writes the command and arms its timeout; the reply or the timeout wakes responseLock.
     */
    public void sendCommand(String command, int timeoutMs)
    {
        // The status is reset and the timeout armed before the write, so a fast reply or a timeout
        // belongs to this command. Any pending timeout is removed first, so only one is ever
        // queued.
        responseStatus = 0;
        handler.removeCallbacks(responseTimeout);
        handler.postDelayed(responseTimeout, timeoutMs);
        engine.connection.write(command.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Sends each command and records the adapter's answer; with atCommands false each command
     * selects a protocol and the answer to 0100 on it is recorded. Called holding responseLock.
     *
     * @return 0, or the state that ended the run (7 aborted, 8 connection lost)
     */
    public int sendCommands(ArrayList<TestCommand> commands, boolean atCommands) throws InterruptedException
    {
        for (TestCommand command : commands)
        {
            String request = command.command;
            sendCommand(request + "\r", COMMAND_TIMEOUT);
            // Loops in case of spurious wakeups. The reply message, the timeout, endRun and
            // finishCommands each set a non-zero status.
            while (responseStatus == 0)
                responseLock.wait();
            // After a protocol is selected, 0100 asks for a vehicle answer under the longer
            // PROTOCOL_TIMEOUT. If the selection timed out or the state is not 4, the selection's
            // own reply is recorded instead.
            if (!atCommands && responseStatus == 1 && state == 4)
            {
                // The request becomes 0100 so that extractField strips that echo.
                request = "0100";
                sendCommand(request + "\r", PROTOCOL_TIMEOUT);
                while (responseStatus == 0)
                    responseLock.wait();
            }
            // Checked after the wait, because an abort or a lost link wakes the thread with status
            // 2. Returning here leaves this command and the later ones unrecorded.
            if (state == 7 || state == 8)
                return state;
            command.reply = responseStatus == 2 ? "" : extractField(lastResponse, request);
            if (responseStatus == 2)
                command.result = 2;
            else if (atCommands)
                command.result = command.reply.contains("?") ? 0 : 1;
            else
                command.result = command.reply.replace(" ", "").contains("4100") ? 1 : 0;
            commandsDone++;
            // Posted to the main thread, since this loop does not touch views itself.
            handler.post(new AdapterInitRunnable(this, 0));
        }
        return 0;
    }

    /**
     * Returns the reply without the echoed command, the prompt and blank lines, its lines joined
     * by spaces.
     */
    public static String extractField(String reply, String command)
    {
        StringBuilder field = new StringBuilder();
        boolean echo = true;
        // Example: the reply "ATRV\r12.3V\r\r>" with the command "ATRV" loses its ">" and splits
        // into "ATRV" and "12.3V". The echo is skipped, and the result is "12.3V".
        for (String line : reply.replace(">", "").split("[\r\n]+"))
        {
            line = line.trim();
            if (line.isEmpty())
                continue;
            // Only the first non-blank line is checked for the echo; the same text on a later line
            // is kept.
            if (echo && line.equalsIgnoreCase(command))
            {
                echo = false;
                continue;
            }
            echo = false;
            if (field.length() > 0)
                field.append(' ');
            field.append(line);
        }
        return field.toString();
    }

    public void updateProgress()
    {
        int total = standardCommands.size() + extendedCommands.size() + protocolTestCommands.size();
        // With 30 of 90 commands done, the bar shows 33 because of integer division; a total of 0
        // gives 0 instead of dividing by zero.
        progressBar.setProgress(total == 0 ? 0 : commandsDone * 100 / total);
        if (state == 3)
            statusText.setText(getString(R.string.testing_commands, commandsDone,
                    standardCommands.size() + extendedCommands.size()));
    }

    /**
     * Ends the run (finished, aborted with state 7 or lost with state 8): disconnects without
     * retries and builds the report for View and Save.
     */
    public void finishCommands()
    {
        // Aborted and lost runs keep 7 or 8, so the status text and the report show how the run
        // ended.
        if (state != 7 && state != 8)
            state = 6;
        handler.removeCallbacks(responseTimeout);
        engine.retryCount = engine.maxRetries + 1;
        engine.connection.disconnect();
        // Wakes a thread that may still be waiting, so it can leave its wait loop.
        synchronized (responseLock)
        {
            responseStatus = 2;
            responseLock.notifyAll();
        }
        statusText.setText(state == 6 ? R.string.run_finished : state == 7 ? R.string.run_aborted : R.string.run_failed);
        report = buildReport();
        // The name carries the date and time the run ended; the save dialog and saveResults both
        // use it.
        autoSaveName = new SimpleDateFormat("'adapter_report_'yyyyMMdd_HHmmss'.txt'", Locale.US).format(new Date());
        updateButtons();
    }

    public String buildReport()
    {
        StringBuilder text = new StringBuilder("ELM327 adapter validation report\n");
        text.append("Date: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        // Any type other than Bluetooth or Wi-Fi is reported as USB.
        int type = engine.connectionType;
        text.append("Connection: ").append(getString(type == Connection.TYPE_BLUETOOTH ? R.string.bluetooth
                : type == Connection.TYPE_WIFI ? R.string.wifi : R.string.usb)).append(' ').append(deviceInfo).append('\n');
        text.append("Device: ").append(deviceName).append('\n');
        text.append("Adapter: ").append(pendingText.isEmpty() ? "no answer to ATZ/ATI" : pendingText).append('\n');
        if (state != 6)
            text.append("Run: ").append(getString(state == 7 ? R.string.run_aborted : R.string.run_failed)).append('\n');

        ArrayList<TestCommand> atCommands = new ArrayList<>(standardCommands);
        atCommands.addAll(extendedCommands);
        text.append("\nAT commands:\n");
        for (TestCommand command : atCommands)
            text.append(String.format(Locale.US, "%-5s %-13s %-9s %s\n", command.label, command.command,
                    command.result == 1 ? "supported" : command.result == 0 ? "no" : "no answer", command.reply));

        text.append("\nSupport by version:\n");
        String highest = "none";
        boolean complete = true;
        for (String version : VERSIONS)
        {
            int total = 0, answered = 0;
            for (TestCommand command : atCommands)
            {
                if (command.label.equals(version))
                {
                    total++;
                    if (command.result == 1)
                        answered++;
                }
            }
            text.append(String.format(Locale.US, "%-5s %d of %d\n", version, answered, total));
            // Once one version lacks anything, complete stays false, so highest is the last
            // version of an unbroken complete run from 1.0. With 1.0 and 1.1 complete and 1.2
            // missing one command, it is 1.1 even if 1.3 is complete. A version with no commands
            // also breaks the run.
            complete &= total > 0 && answered == total;
            if (complete)
                highest = version;
        }
        // Takes the first "v" followed by a version, so "ELM327 v1.4b" gives 1.4b; with no match
        // the report says unknown.
        Matcher claimed = Pattern.compile("v(\\d+\\.\\d+\\w?)").matcher(pendingText);
        text.append("Claimed version: ").append(claimed.find() ? claimed.group(1) : "unknown").append('\n');
        text.append("Highest fully supported version: ").append(highest).append('\n');

        text.append("\nProtocols:\n");
        for (TestCommand command : protocolTestCommands)
            text.append(command.label).append(": ").append(command.result == 1 ? "vehicle found" : "no vehicle")
                    .append(command.reply.isEmpty() ? "" : " (" + command.reply + ")").append('\n');
        return text.toString();
    }

    public File documentsFolder()
    {
        return requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * Writes the report into the app's documents folder under autoSaveName; below SDK 29 the
     * storage permissions are asked for first.
     */
    public void saveResults()
    {
        // Below SDK 29, writing needs the storage permission. When it is missing, both storage
        // permissions are requested, nothing is written now, and the launcher's callbacks handle
        // the answer.
        if (Build.VERSION.SDK_INT < 29 && !isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            storagePermissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE});
            return;
        }
        File file = new File(documentsFolder(), autoSaveName);
        // FileOutputStream replaces an existing file of the same name, and try-with-resources
        // closes the stream even when the write fails.
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(report.getBytes(StandardCharsets.UTF_8));
            showSnackbar(getString(R.string.file_saved, file.getPath()), Snackbar.LENGTH_LONG);
        }
        catch (IOException e)
        {
            showSnackbar(getString(R.string.save_file_error), Snackbar.LENGTH_LONG);
        }
    }

    public void showSnackbar(String text, int duration)
    {
        Snackbar snackbar = Snackbar.make(requireView(), text, duration);
        // The accessibility delegate is attached before show.
        ViewCompat.setAccessibilityDelegate(snackbar.getView(), new SnackbarAccessibilityDelegate(snackbar));
        snackbar.show();
    }

    public void updateButtons()
    {
        // States 2 to 4 cover connecting and both test phases; only then is Abort enabled.
        boolean running = state >= 2 && state <= 4;
        connectButton.setEnabled(!running);
        abortButton.setEnabled(running);
        viewButton.setEnabled(!report.isEmpty());
        saveButton.setEnabled(!report.isEmpty());
    }
}
