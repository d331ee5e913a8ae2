/*
 * Reacts to volume, Bluetooth adapter and SCO audio broadcasts by calling into the shared
 * BTCom.controller or posting messages to BTCom.handler. Every broadcast first resolves an audio
 * route. During a call in communication mode on a connected, downward-open link, that route
 * updates the device type; if the downward track is missing, the broadcast is dropped at that
 * point. The adapter turning off posts what 6, and an SCO loss schedules the handler's re-enable
 * timer (arg1 5) 400 ms later after resetting its counter.
 */
package com.prilevio.btrouter;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.util.Log;

// Broadcast receiver for bluetooth and audio events
public class BTComReceiver extends BroadcastReceiver
{
    /**
     * The owning service; its context supplies the AudioManager and its counter is reset on
     * SCO loss.
     */
    final BTCom btCom;

    public BTComReceiver(BTCom service)
    {
        super();
        btCom = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AudioManager am = (AudioManager)btCom.context.getSystemService(Context.AUDIO_SERVICE);
        // The route is resolved for every broadcast, whatever its action, before the action is
        // checked.
        int newOutputId = btCom.resolveAudioRoute(intent);


        // if device in use (headset) -> update device id
        if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION && BTCom.controller != null
            && BTCom.controller.getBtConn() != null
            && BTCom.controller.getBtConn().getState() == 3
            && BTCom.controller.getBtConn().isDownwardOpen())
        {
            // Applies only inside a call in communication mode with the connection in state 3 and
            // its downward path open.
            if (BTCom.controller.getBtConn().getDownwardTrack() != null)
            {
                BTCom.controller.getMsgProc().setDeviceType(newOutputId);
            }
            else
            {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "device in use(headset): downward = null");
                // Returning here skips the volume, adapter and SCO handling below for this
                // broadcast.
                return;
            }
        }

        String action = intent.getAction();
        if(action.equals("android.media.VOLUME_CHANGED_ACTION"))
        {
            // The stream type comes from the broadcast's extras as an Integer.
            int streamType =
                (Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_TYPE");

            // if device in use (headset) and the voice call volume changed
            if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION
                && streamType == AudioManager.STREAM_VOICE_CALL && BTCom.controller != null
                && BTCom.controller.getBtConn() != null
                && BTCom.controller.getBtConn().getState() == 3
                && BTCom.controller.getBtConn().isDownwardOpen()
                && BTCom.controller.getBtConn().getDownwardTrack() != null)
            {
                // Both the maximum and the current voice call volume are passed rather than a
                // ratio, so a stream with maximum 7 at level 5 gives applyGainLevel(7, 5).
                int maxVol = am.getStreamMaxVolume(streamType);
                int curVol = am.getStreamVolume(streamType);

                BTCom.controller.getMsgProc().applyGainLevel(maxVol, curVol);
            }
        }

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // A missing extra yields ERROR, which falls into the default and does nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state)
            {
            case BluetoothAdapter.STATE_OFF:
                // Message 6 makes the handler release the link, but only if its linkState is not
                // already 0.
                BTCom.handler.obtainMessage(6, 0, 0).sendToTarget();
                break;
            default:
                break;
            }
        }

        // If SCO is connected, phone call MIC/Speaker will be routed to bluetooth.
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            // -1 when the extra is absent, which matches neither branch below.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
            {
                if (am.isBluetoothScoOn())
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                        Log.d("BTComS_Pvp", "bt sco connected");
                }
            }
            else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
            {
                // Re-enabling is scheduled only when SCO reads as off and the downward path is
                // still open.
                if (!am.isBluetoothScoOn() && BTCom.controller != null
                    && BTCom.controller.getBtConn() != null
                    && BTCom.controller.getBtConn().isDownwardOpen())
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                        Log.d("BTComS_Pvp", "bt sco disconnected");
                    // The counter is reset before the first attempt so the handler's timer arg1 5
                    // runs its two re-enable steps again, the first 400 ms from now.
                    btCom.scoReenableCount = 0;

                    Message msg =
                        BTCom.handler.obtainMessage(100, 5,
                            0);
                    // schedule re-enable
                    BTCom.handler.sendMessageDelayed(msg, 400);
                }
            }
        }
    }
}
