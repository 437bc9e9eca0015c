/*
 * Runnable that asks the main activity to open its URL with a view intent, so callers can post it
 * to the UI thread.
 */
package dk.torlatro.rflib.io;

import android.content.Intent;
import android.net.Uri;

import dk.torlatro.puzzleislandsfree.PMActivity;

final class BrowserLauncher implements Runnable
{
    private String url;

    BrowserLauncher(String url)
    {
        this.url = url;
    }

    public final void run()
    {
        PMActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
