package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;

/**
 * quality holds reportUiPhsQuality's isPoor, so true means poor quality.
 */
class PhsQualityRunnable implements Runnable {
    private final boolean quality;
    final BTConnManager owner;
    PhsQualityRunnable(BTConnManager owner, boolean quality) {
        this.owner = owner ;
        this.quality = quality ;
    }

    @Override
    public void run() {
        BtAlarmController.getInstance().setLowPhsState(quality);
    }
}
