/*
 * Dispatches messages posted to this Handler onto a BTCom that it holds weakly: link state changes
 * (what 1), received commands (2), status and report events (3 to 7), and timers (100 to 103). The
 * shared state lives in BTCom fields such as linkState, callState, relReady, relCount and
 * scoReenableCount, and in the static BTCom.controller and BTCom.handler. Timer cases keep
 * themselves running by posting a new message through BTCom.handler with sendMessageDelayed. Each
 * loop lasts until a flag is set, a counter hits its limit or a check fails. A link drop clears
 * counters, the layer2 buffer and the command filter, then reports the drop, then reacts to the
 * call state.
 */
package com.prilevio.btrouter;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

// Handler for BTCom message exchange
class BTComHandler extends Handler
{

    /**
     * Weak, so this handler does not keep the service reachable; get() returns null once the BTCom
     * has been collected.
     */
    private final WeakReference<BTCom> btComRef;
    /**
     * Last arg2 of a state change or status report, narrowed to a byte and passed on as the
     * reason; values above 127 wrap, so 200 becomes -56.
     */
    byte extraArg;
    /**
     * Sequence number and length of the last received command, copied from arg1 and arg2 of a read
     * message.
     */
    int cmdSeqNo;
    int payloadLength;

    BTComHandler(BTCom service)
    {
        btComRef = new WeakReference<BTCom>(service);
    }

    @Override
    public void handleMessage(Message msg)
    {
        BTCom btCom = btComRef.get();

        switch (msg.what)
        {
        case 1: // state change
            extraArg = (byte) msg.arg2;
            // Read before arg1 changes linkState, so case 0 can tell whether the link was connected.
            byte oldStatus = btCom.linkState;
            // arg1 is the new link state: 3, 2 and 0 are stored in linkState and reported, while 1
            // only logs and leaves linkState as it was.
            switch (msg.arg1)
            {
            case 3: // connected
                if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "BT: CONNECTED");
                btCom.linkState = 3;
                if ((oldStatus != 3)
                    && (btCom.callState != 2))
                {
                    byte currentMode = btCom.callState;
                }
                // Timer arg1 4 below calls startAudioModeCheck again each time it runs while
                // audioModeCheckStopped is false.
                if (BtConfig.audioModeCheckEnabled)
                    btCom.startAudioModeCheck();
                btCom.reportBtStatus(CommonDefine.BT_S_CONNECTED, extraArg);
                break;
            case 2: // connecting
                btCom.linkState = 2;
                if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "BT: CONNECTING");
                // A new connection attempt starts from zeroed packet counters and an empty layer2
                // transmit and receive buffer, so frames queued for an earlier link are not
                // carried over.
                PacketStats.resetAllCounters();
                BTCom.controller.layer2Buffer.reset();// tx and rx reset
                btCom.reportBtStatus(CommonDefine.BT_S_CONNECTING, extraArg);
                break;
            case 0: // none
                if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "BT: NONE");

                // linkState goes to 0 first, so a later Bluetooth-off message (what 6) no longer
                // requests a release; unlike connecting, this path also clears the command filter.
                btCom.linkState = 0;
                PacketStats.resetAllCounters();
                BTCom.controller.layer2Buffer.reset();// tx and rx reset
                BTCom.controller.commandFilter.clearAll();

                if (BtConfig.audioModeCheckEnabled)
                    btCom.stopAudioModeCheck();
                btCom.reportBtStatus(CommonDefine.BT_S_DISCONNECTED, extraArg);
                // Only a drop from connected reacts to the call, so going from connecting (2) to
                // none leaves it alone. callState 2 or 4 is handled as a drop during conversation,
                // 1 or 3 as a drop while waiting to connect, and any other value, such as 0, gets
                // no call handling.
                if ((oldStatus == 3))
                {
                    if (btCom.callState == 2 || btCom.callState == 4)
                    {
                        btCom.onDisconnectDuringConversation();
                    }
                    else if (btCom.callState == 1 || btCom.callState == 3)
                    {
                        btCom.onDisconnectDuringWaitConnect();
                    }
                }
                break;
            case 1: // listen
                if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "BT: LISTEN");
                break;
            default:
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                {
                    Log.e("BTComS_Pvp", "MESSAGE_STATE_CHANGE unknown arg1=" + msg.arg1);
                }
                break;
            }
            break;
        case 2: // read
            // arg1 carries the command sequence number, arg2 its length and obj the bytes.
            byte[] buffer = (byte[]) msg.obj;
            // get sequence number
            cmdSeqNo = msg.arg1;
            payloadLength = msg.arg2;
            // The raw bytes go to indicateCmd together with the sequence number and length; the
            // buffer is not copied here.
            btCom.indicateCmd(cmdSeqNo, payloadLength, buffer);
            break;
        case 3: // status report
            // arg1 is the status and arg2 the reason, both narrowed to bytes before
            // responseBtStatus.
            byte status = (byte) msg.arg1;
            extraArg = (byte) msg.arg2;
            btCom.responseBtStatus(status, extraArg);
            break;
        case 4: // report
            // arg1 picks the report: 1 release response, 2 vmgreet finish, 3 version check, 4
            // Bluetooth quality.
            switch (msg.arg1)
            {
            case 1:
                if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "rx bt-router rel rsp");
                // Setting relReady stops the release response check (timer arg1 2) at its next
                // run, and relCount is reset so a later check counts from zero.
                btCom.relReady = true;
                btCom.relCount = 0;
                btCom.setCallState((byte) 0);
                break;
            case 2:
                if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "rx vmgreet finish");
                btCom.indicateVmGreetFinish();
                break;
            case 3:
                // Only arg2 0 is treated as a mismatch and logged; other values are ignored.
                if ((msg.arg2 == 0))
                {
                    if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.ERROR))
                        Log.e("BTComS_Pvp", "rx ver req but version mismatch");
                }
                break;
            case 4:
                // arg2 1 is bad and 0 good; only good quality also calls setCallMode on the
                // connection. indicateLowBtLevel gets true for 1 and false for every other value,
                // including ones that matched neither branch.
                if (msg.arg2 == 1)
                {
                    if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                        Log.d("BTComS_Pvp", "bt quality - bad");
                }
                else if (msg.arg2 == 0)
                {
                    if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                        Log.d("BTComS_Pvp", "bt quality - good");
                    if (BTCom.controller != null && BTCom.controller.getBtConn() != null)
                    {
                        BTCom.controller.getBtConn().setCallMode();
                    }
                }
                btCom.indicateLowBtLevel(msg.arg2 == 1);
                break;
            default:
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "MESSAGE_REPORT unknown arg1=" + msg.arg1);
                break;
            }
            break;
        case 5: // smartphone status
            // Any non-zero arg1 is passed as true.
            btCom.responseMicStatus(msg.arg1 != 0);
            break;
        case 6: // bluetooth powered off
            // Nothing is released when linkState is already 0.
            if (btCom.linkState != 0)
            {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "bt turned off -> disconnect bt link");
                btCom.requestBcBTConRelease((byte) 2);
            }
            break;
        case 7: // force disconnect
            // obj must be the reason String; the cast fails for any other type.
            btCom.forceBTConnRelease((String) msg.obj);
            break;
        case 100: // timer
            // arg1 selects the timer: 1 link check, 2 release response check, 4 audio mode check,
            // 5 SCO re-enable; 3 has no case and is logged as unknown.
            switch (msg.arg1)
            {
            case 1: // link check
                // Checks the link, then re-arms every 100 ms until statsStopped is set.
                if (!btCom.statsStopped)
                {
                    btCom.reportTestStats();
                    Message scheduledmsg = BTCom.handler.obtainMessage(100,
                        1, 0);
                    BTCom.handler.sendMessageDelayed(scheduledmsg, 100);
                }
                break;
            case 2: // release response check
                // Polls once a second for the release response. Starting from relCount 0, runs one
                // to four re-arm; the fifth unanswered run brings relCount to 5, gives up and sets
                // callState 0, about four seconds after the first run. A response in between sets
                // relReady and ends the loop.
                if (!btCom.relReady)
                {
                    btCom.relCount++;
                    if (btCom.relCount < 5)
                    {
                        Message msgx = BTCom.handler.obtainMessage(100,
                            2, 0);
                        BTCom.handler.sendMessageDelayed(msgx, 1000);
                    }
                    else
                    {
                        if (BtConfig.logEnabled && Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "bt-coms: timeout - rel rsp by bt-router");
                        btCom.setCallState((byte) 0);
                    }
                }
                break;
            case 4: // audio mode check
                if (!btCom.audioModeCheckStopped)
                {
                    // Compares the current AudioManager mode with the static BTCom.lastAudioMode,
                    // logs and stores any change, then re-arms; setting audioModeCheckStopped ends
                    // the loop at its next run.
                    AudioManager am = (AudioManager) btCom.context
                        .getSystemService(Context.AUDIO_SERVICE);
                    int currentmode = am.getMode();
                    if (BTCom.lastAudioMode != currentmode)
                    {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "AM.MODE CHANGE " + BTCom.lastAudioMode + " -> "
                                + am.getMode());
                        BTCom.lastAudioMode = currentmode;
                    }
                    btCom.startAudioModeCheck();
                }
                break;
            case 5: // re-enable bt sco
                // Allows two re-enable steps per SCO loss: with the count reset to 0 by the
                // receiver, the runs at 400 and 800 ms each raise it and call
                // setDiscardBthFrames(20), and the run at 1200 ms finds 2, resets it to 0 and
                // stops.
                if (btCom.scoReenableCount < 2)
                {
                    btCom.scoReenableCount++;

                    if (BTCom.controller != null && BTCom.controller.getMsgProc() != null)
                    {
                        BTCom.controller.getMsgProc().setDiscardBthFrames(20);
                    }
                    Message msgx = BTCom.handler.obtainMessage(100,
                        5, 0);
                    BTCom.handler.sendMessageDelayed(msgx, 400);
                }
                else
                {
                    btCom.scoReenableCount = 0;
                }
                break;
            default:
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "MESSAGE_TIMER unknown arg1=" + msg.arg1);
                break;
            }
            break;
        case 101: // layer2 retransmission timer
            // Looks only at the head of the layer2 buffer; an empty buffer makes this timer do
            // nothing.
            RetxFrame l2Pdu = BTCom.controller.layer2Buffer.peek();
            if (l2Pdu != null)
            {
                byte l2Cmd = l2Pdu.getType();
                byte l2Seq = l2Pdu.getSeq();
                // The head frame's tag serves as its send count and decides between resending and
                // giving up.
                int cnt = l2Pdu.getTag();

                // A message with arg1 1 acts only on a head frame whose tag is still 0; with any
                // other arg1 the frame is handled whatever its tag.
                if (msg.arg1 == 1 && cnt != 0)
                {
                    break;
                }

                // Tags 0 to 8 lead to another retransmit; at 9 or more the head frame is dropped
                // and the link is forced down.
                if (cnt < 9)
                    BTCom.controller.retransmit();
                else
                {
                    String msgprt = String.format("        l2: tout cmd=%d seq=%d cnt=%d",
                        DebugFlags.toUnsigned(l2Cmd), DebugFlags.toUnsigned(l2Seq), cnt);
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                        Log.v("BTComS_Pvp", msgprt);
                    BTCom.controller.layer2Buffer.discardHead();
                    btCom.forceBTConnRelease("Layer2 Retransmission Timeout");
                }
            }
            break;
        case 102: // bt monitor
            // Runs only while the message processor exists and isReady; it records the total
            // received byte count and arms the next check, and does not post itself again here.
            if (BTCom.controller.getMsgProc() != null && BTCom.controller.getMsgProc().isReady())
            {
                BTCom.controller.getMsgProc().recordRssi(PacketStats.getTotalRxBytes());
                BTCom.controller.getMsgProc().armBtCheck();
            }
            break;
        case 103: // link monitor timeout
            // Repeats every second while the processor isActive: no activity resets its state and
            // forces a release, otherwise the check is posted again in 1000 ms.
            if (BTCom.controller.getMsgProc() != null && BTCom.controller.getMsgProc().isActive())
            {
                if (!BTCom.controller.getMsgProc().checkBtActivity())
                {
                    BTCom.controller.getMsgProc().resetState();

                    // re-establish
                    btCom.forceBTConnRelease("NO Data From BT-Router");
                }
                else
                {
                    Message scheduledmsg = BTCom.handler.obtainMessage(103, 0, 0);
                    BTCom.handler.sendMessageDelayed(scheduledmsg, 1000);
                }
            }
            break;
        default:
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                Log.e("BTComS_Pvp", "Handle: unknown timer=" + msg.what);
            break;
        }
    }
}
