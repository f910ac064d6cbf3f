// Stand-in for the web runtime's launcher activity: a plain Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
