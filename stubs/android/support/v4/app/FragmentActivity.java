// Stand-in for the old support library's FragmentActivity (android.support.v4.app, not served by
// Maven Central): AndPermission 1.1.2's classes name it, so the type must exist when they load.
// Nothing in the app uses it.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
