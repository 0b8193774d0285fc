// Stand-in for the callback interface of the Go tunnel library "golib", which is not available here.
package golib;

public interface Callback {
    void onState(long state, String message);

    String solveCaptcha(String url);
}
