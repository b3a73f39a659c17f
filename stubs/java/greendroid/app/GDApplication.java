/*
 * Stand-in for GreenDroid's GDApplication, which no registry serves: the app's Application
 * extends it and uses nothing of its own.
 */
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
