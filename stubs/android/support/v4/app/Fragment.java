// Stand-in for the old support-library Fragment (android.support.v4.app), not on this build's class
// path: AndPermission 1.1.2's classes have overloads that take it, and javac must see the type to
// compile the app's calls to that library. Nothing in the app uses it.
package android.support.v4.app;

public class Fragment {
}
