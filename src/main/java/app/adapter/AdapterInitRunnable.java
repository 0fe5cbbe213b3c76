/*
 * Runs one of two jobs for the fragment, picked by kind: kind 0 refreshes progress, and any other
 * kind resets the adapter and probes it through a fixed series of AT commands. For each command,
 * sendCommand is called, then the thread blocks on responseLock until notified, and then it reads
 * the reply from the static lastResponse and the outcome from responseStatus. After identification
 * it posts message 500, runs the standard and extended command lists, sets state 4, posts 502 and
 * runs the protocol tests. It posts 1000 whether it finishes or fails.
 */
package app.adapter;

import com.elmscansoft.adaptervalidator.MainFragment;

public final class AdapterInitRunnable implements Runnable
{
    public final int kind;
    public final MainFragment fragment;

    @Override
    public void run()
    {
        switch (this.kind)
        {
            case 0:
                fragment.updateProgress();
                break;
            default:
                // Resetting and querying information
                synchronized (fragment.responseLock)
                {
                    try
                    {
                        fragment.sendCommand("ATZ\r", 2000);
                        fragment.responseLock.wait();

                        boolean hasError = (fragment.responseStatus == 2);

                        fragment.sendCommand("ATI\r", 1000);
                        fragment.responseLock.wait();

                        hasError |= (fragment.responseStatus == 2);
                        String reply = MainFragment.extractField(MainFragment.lastResponse, "ATI");

                        // Probing goes on only if neither ATZ nor ATI gave status 2 and ATI
                        // yielded non-empty text. Otherwise it goes straight to message 1000 and
                        // leaves state unchanged.
                        if ((!hasError) && (!reply.isEmpty()))
                        {
                            fragment.sendCommand("AT@1\r", 1000);
                            fragment.responseLock.wait();

                            // An empty AT@1 reply, or one containing "?", gives an empty
                            // description.
                            String description = !MainFragment.lastResponse.isEmpty() && !MainFragment.lastResponse.contains("?") ?
                                    MainFragment.extractField(MainFragment.lastResponse, "AT@1") : "";

                            // The trim drops the space left by an empty description, so reply "X"
                            // with no description becomes "X" rather than "X ".
                            fragment.pendingText = String.format("%s %s", reply, description).trim();

                            fragment.handler.obtainMessage(500).sendToTarget();

                            // A non-zero result is raised as InterruptedException so that it
                            // reaches the shared failure path below.
                            if (fragment.sendCommands(fragment.standardCommands, true) != 0)
                                throw new InterruptedException();

                            if (fragment.sendCommands(fragment.extendedCommands, true) != 0)
                                throw new InterruptedException();

                            fragment.state = 4;
                            fragment.handler.obtainMessage(502).sendToTarget();

                            if (fragment.sendCommands(fragment.protocolTestCommands, false) != 0)
                                throw new InterruptedException();
                        }

                        fragment.handler.obtainMessage(1000).sendToTarget();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();

                        // On failure, state 7 is kept and any other state becomes 8.
                        if (fragment.state != 7)
                            fragment.state = 8;

                        fragment.handler.obtainMessage(1000).sendToTarget();
                    }
                }
        }
    }

    public AdapterInitRunnable(MainFragment fragment, int _kind)
    {
        this.kind = _kind;
        this.fragment = fragment;
    }
}
