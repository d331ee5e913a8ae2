/*
 * Carries the event type and result code from responseUiBTStatus into the same handleBtEvent that
 * reports use, so both paths act alike.
 */
package jp.ne.talsalin.phs.dialer;

class BtStatusResponseRunnable implements Runnable {
    private final byte status;
    private final byte level;
    final BTConnManager owner;
    BtStatusResponseRunnable(BTConnManager owner, byte status, byte level) {
        this.owner = owner;
        this.status = status;
        this.level = level;
    }

    @Override
    public void run() {
        owner.handleBtEvent(status, level);
    }
}
