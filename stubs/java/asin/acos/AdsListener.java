// Stand-in for the asin ad SDK: no network; placement ad events.
package asin.acos;

public interface AdsListener {
    void onLoaded(String adName);

    void onDismissed(String adName);

    void onError(String adName, String error);
}
