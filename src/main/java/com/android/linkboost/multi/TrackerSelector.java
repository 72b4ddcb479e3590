/*
 * Picks one of three trackers by a numeric code and forwards startTest and stopTest to it. Until
 * selectTracker receives 1, 2 or 3, there is no current tracker and both calls do nothing.
 */
package com.android.linkboost.multi;

public class TrackerSelector {

    public BaseTracker currentTracker;

    /**
     * All three trackers are created with the selector and kept, so switching back reuses the same
     * instance, including its started flag.
     */
    public BaseTracker cellularTracker = new MobileTracker();
    public BaseTracker wifiTracker = new WifiTracker();
    public BaseTracker accTracker = new AccTracker();

    public BaseTracker getCurrentTracker() {
        return currentTracker;
    }

    /**
     * 1 selects cellular, 2 Wi-Fi and 3 acceleration. Any other value leaves the current choice
     * unchanged; for example, 0 after 2 keeps the Wi-Fi tracker.
     */
    public void selectTracker(int tracker) {
        switch (tracker) {
            case 1:
                currentTracker = cellularTracker;
                break;
            case 2:
                currentTracker = wifiTracker;
                break;
            case 3:
                currentTracker = accTracker;
                break;
        }
    }

    public void startTest(MeasureConfig config) {
        if (currentTracker != null) {
            currentTracker.startTest(config);
        }
    }

    public void stopTest() {
        if (currentTracker != null) {
            currentTracker.stopTest();
        }
    }

}
