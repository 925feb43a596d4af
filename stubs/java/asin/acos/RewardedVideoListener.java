// Stand-in for the asin ad SDK: no network; rewarded video events.
package asin.acos;

public interface RewardedVideoListener {
    void onRewarded();

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(String adName);

    void onVideoCloseWithOutRewarded();
}
