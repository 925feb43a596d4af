// Stand-in for the asin ad SDK: no network; the answer to App.start.
package asin.acos;

public interface RequestListener {
    void onFinish(int code, String response);
}
