// Stand-in for the web runtime's application class; the real runtime is not rebuilt here.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
