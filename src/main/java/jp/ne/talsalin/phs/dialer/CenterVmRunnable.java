package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * Carries indicateUiCenterVm's flag, which WidgetController stores as the center voicemail status.
 */
class CenterVmRunnable implements Runnable {
    private final boolean isCenterVm;
    final BTConnManager owner;
    CenterVmRunnable(BTConnManager owner, boolean isCenterVm) {
        this.owner = owner ;
        this.isCenterVm = isCenterVm ;
    }

    @Override
    public void run() {
        WidgetController.getInstance().setCenterVmStatus(isCenterVm);
    }
}
