/*
 * Decodes inbound command frames from the Bluetooth peer and builds a few outbound frames.
 * decomposeCmdInd reads the type byte at offset 0, parses the fields that follow, updates call,
 * audio-path and alarm state on the shared BTCom, and reports each result to the BTComListener.
 * Length-prefixed fields go through checkLength and checkOffset before any bytes are copied. One
 * instance holds the collaborators that initialize sets, so initialize must run before frames are
 * decoded. mMissedCalls persists between calls so a missed-call list split over two frames can be
 * joined. The public check methods validate parameters for outbound requests and do not touch
 * decoder state.
 */
package com.prilevio.btrouter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One shared instance holds the BTCom, Context, listener and Handler that every decode and check
 * call uses.
 */
public class CmdFormat
{
    /** singleton */
    private static CmdFormat mCF = new CmdFormat();

    /** listener */
    private BTComListener mListener = null;

    /** BtCom */
    private BTCom mBtCom = null;

    /** Handler */
    private Handler mHandler = null;

    /** Context */
    private Context mContext = null;

    /** MissedCallInfo */
    private ArrayList mMissedCalls = null;

    /**
     * getInstance
     */
    public static CmdFormat getInstance()
    {
        // The instance is created once when the class is initialized, so every caller gets the
        // same object and shares its fields. This method only logs at debug level and returns that
        // object.
        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
        {
            Log.d("BTComS_Pvp", "CmdFormat getInstance");
        }

        return mCF;
    }

    /**
     * initialize
     */
    public void initialize( BTCom cm, Context context, BTComListener listener, Handler handler )
    {
        // Wires in the collaborators that decoding and resource checks depend on.
        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
        {
            Log.d("BTComS_Pvp", "CmdFormat initialize");
        }

        // Each call overwrites all four fields, so a later call changes the collaborators for
        // every user of the singleton.
        mContext = context;
        mBtCom = cm;
        mListener = listener;
        mHandler = handler;
    }

    /**
     * Returns true when offset is no greater than dataSize, so an offset equal to dataSize counts
     * as valid. For example, dataSize 4 with offset 4 passes and offset 5 fails.
     */
    private boolean checkOffset( int dataSize, int offset )
    {
        boolean strRet = true;

        if (offset>dataSize)
        {
            strRet = false;
            String msg = "checkLength offset=" + offset + " length=" + dataSize + " error";
            if (Log.isLoggable( "BTComS_Pvp", Log.ERROR ))
            {
                Log.e("BTComS_Pvp", msg);
            }            
        }

        return strRet;
    }

    /**
     * Returns true only when addlength is non-negative and the field ends within dataSize. For
     * example, dataSize 10 with offset 3 passes for addlength 7 (ends at 10) and fails for 8.
     * Length bytes are read as signed Java bytes, so a prefix of 0x80–0xFF arrives here as a
     * negative value and fails.
     */
    private boolean checkLength( int dataSize, int offset, int addlength )
    {
        boolean strRet = true;

        if (addlength<0 || (offset+addlength)>dataSize)
        {
            strRet = false;
            String msg = "checkLength offset=" + offset + " add=" + addlength + " length=" + dataSize + " error";
            if (Log.isLoggable( "BTComS_Pvp", Log.ERROR ))
            {
                Log.e("BTComS_Pvp", msg);
            }            
        }

        return strRet;
    }

    /**
     * dataSize counts the valid bytes of msg, including the type byte at index 0. cmdSeqNo is used
     * only for packet logging. For most types a size that differs from the expected value is only
     * logged, and parsing continues. Cases with variable fields stop quietly, with no state change
     * and no listener call, when checkLength fails.
     */
    public int decomposeCmdInd( int cmdSeqNo, int dataSize, byte[] msg )
    {

        // メッセージの先頭から順にフィールドを取得します
        int posi = 0;
        // The type byte selects the case below, and posi then points at the first payload byte,
        // offset 1.
        byte dataType = msg[posi];
        posi++;

        // リスナが取得できていない場合、何もせずに終了します。
        if (mListener==null)
        {
            // With no listener the method returns before logging or dispatch, so frames that
            // arrive before initialize are dropped.
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "decomposeCmdInd mListener is null");
            }

            return 0;
        }
        
        // Passes the type, the sequence number and msg[2] as an unsigned value (via
        // DebugFlags.toUnsigned) to the receive log.
        PacketLog.logRx( dataType, cmdSeqNo, DebugFlags.toUnsigned(msg[2]) );

        // command typeによって処理を振り分けます
        switch (dataType)
        {
            // VER_REQ: the length check only logs. procVerReq always runs, replies, and checks the
            // peer's major version.
            case (byte)0x81:
                if (dataSize != 11)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "VER_REQ length error " + dataSize);
                    }
                }
                procVerReq(msg);
                break;

            // VER_RSP: handed to procVerRsp, which only logs.
            case (byte)0x82:
                if (dataSize != 11)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "VER_RSP length error " + dataSize);
                    }
                }
                procVerRsp(msg);
                break;

            // TEST_INFO_RPT: a 2-byte big-endian length, then that many text bytes.
            case (byte)0xD4:
                if (dataSize < 3)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "TEST_INFO_RPT length error " + dataSize);
                    }
                }
                if (!checkLength(dataSize,posi,2))
                {
                    break;
                }
                // 16-bit length, both bytes unsigned
                int length = ((msg[posi] & 0xff)<<8)|(msg[posi+1] & 0xff);
                // The text starts at offset 3. For example, length bytes 0x00 0x05 give 5, so the
                // text occupies msg[3..7] and dataSize must be at least 8.
                posi += 2;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                // The String(byte[], int, int) constructor decodes with the platform default
                // charset, and every string field in this class is read the same way.
                String test_info = new String( msg, posi, length );
                mListener.reportUiTestInfo(test_info);
                break;

            // L2_ACK: only the size is checked and logged, and no state changes.
            case (byte)0xFF:
                if (dataSize != 3)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "L2_ACK length error " + dataSize);
                    }
                }
                break;                

            // ORIGINATION_RSP: no payload is read, and the listener is told the origination was
            // answered.
            case (byte)0x91:
                if (dataSize != 1)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "ORIGINATION_RSP length error " + dataSize);
                    }
                }
                mListener.responseUiOrigination();
                break;

            // TERM_CALL: three fields, each a 1-byte length followed by its text (calling number,
            // calling pad, called number), then one pi byte. For example, lengths 3, 0 and 2 need
            // 1+1+3+1+0+1+2+1 = 10 bytes. Each prefix and each body is bounds-checked before it is
            // read.
            case (byte)0x94:
                if (dataSize < 4)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "TERM_CALL length error " + dataSize);
                    }
                }
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                // The single length byte is signed, so prefixes of 0x80 and above become negative
                // and fail the next checkLength.
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String cgNum = new String( msg, posi, length );
                posi += length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String cgNumPad = new String( msg, posi, length );
                posi += length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String ctNum = new String( msg, posi, length );
                posi += length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                byte pi = msg[posi];
                posi++;
                // State changes happen only after every field has parsed. The call state becomes
                // 3, both release-in-progress flags and mute are cleared, and the uplink, downlink
                // and alarm are re-initialized before the UI is told.
                mBtCom.setCallState( (byte)3 );
                mBtCom.setRelReqFromSMPInProgress( false );
                mBtCom.setRelReqFromBTRInProgress( false );
                mBtCom.setMuteState( false );
                mBtCom.getBTConn().initUpLink();
                mBtCom.getBTConn().initDownLink();
                mBtCom.getBTConn().initAlarm();
                mListener.indicateUiTermCall(cgNum, cgNumPad, ctNum, pi);
                break;

            // CONNECTED: the effect depends on the call state when the frame arrives. State 1
            // moves to 2 and opens paths, state 3 moves to 4, and any other state only notifies
            // the listener.
            case (byte)0x93:
                if (dataSize != 1)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "CONNECTED length error " + dataSize);
                    }
                }
                // In state 1 the state always moves to 2, even if the path work below is skipped
                // because a release from the SMP side is in progress.
                if (mBtCom.getCallState()==1)
                {
                    mBtCom.setCallState((byte)2);
                    // The downward path opens only if it is closed and no SMP-side release is in
                    // progress. Otherwise the skip is logged at debug level.
                    if (!mBtCom.getBTConn().isDownwardOpen())
                    {
                        if (!mBtCom.getRelReqFromSMPInProgress())
                        {
                            mBtCom.getBTConn().openDownwardPath();
                        }
                        else
                        {
                            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
                            {
                                Log.d("BTComS_Pvp", "open down : rel in progress");
                            }
                        }
                    }
                    // While an SMP-side release is in progress, opening the upward path, unmuting
                    // and clearing both transmit blocks are all skipped together.
                    if (!mBtCom.getRelReqFromSMPInProgress())
                    {
                        if (!mBtCom.getBTConn().isUpwardOpen())
                        {
                            mBtCom.getBTConn().openUpwardPath();
                        }

                        mBtCom.getBTConn().unmute();

                        // This clears TxSendBlocked, which PROGRESS (0xB2) sets when it opens the
                        // upward path early in call state 1.
                        if (mBtCom.getBTConn().getUpwardPath().isTxSendBlocked())
                        {
                            mBtCom.getBTConn().getUpwardPath().setTxSendBlocked(false);
                        }

                        if (mBtCom.getBTConn().getUpwardPath().isTxBlocked())
                        {
                            mBtCom.getBTConn().getUpwardPath().setTxBlocked(false);
                        }
                    }
                    else
                    {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
                        {
                            Log.d("BTComS_Pvp", "open up : release in progress");
                        }           
                    }
                }
                else if (mBtCom.getCallState()==3)
                {
                    // In state 3 the move to state 4 and all path opening depend on no SMP-side
                    // release being in progress. If one is, the state stays 3.
                    if (!mBtCom.getRelReqFromSMPInProgress())
                    {
                        mBtCom.setCallState( (byte)4 );

                        if (!mBtCom.getBTConn().isUpwardOpen())
                        {
                            mBtCom.getBTConn().openUpwardPath();
                        }

                        // Once the upward path is open, its TxBlocked flag is cleared so it can
                        // transmit.
                        if (mBtCom.getBTConn().getUpwardPath().isTxBlocked())
                        {
                            mBtCom.getBTConn().getUpwardPath().setTxBlocked(false);
                        }

                        if (mBtCom.getBTConn().getUpwardPath().isTxBlocked())
                        {
                            mBtCom.getBTConn().getUpwardPath().setTxBlocked(false);
                        }

                        // The downward path opens last, after the upward path has been prepared.
                        if (!mBtCom.getBTConn().isDownwardOpen())
                        {
                            mBtCom.getBTConn().openDownwardPath();
                        }
                    }
                    else
                    {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
                        {
                            Log.d("BTComS_Pvp", "open up&down : rel in progress");
                        }           
                    }

                }
                // The listener is told of the connection in every call state, including those
                // where no state change happened.
                mListener.indicateUiConnected();
                break;

            // RELEASE_RSP: releases audio, blocks BT alarms and resets the call state to 0, then
            // posts a Handler message and notifies the listener. mHandler must have been set by
            // initialize.
            case (byte)0x96:
                if (dataSize != 1)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "RELEASE_RSP length error " + dataSize);
                    }
                }
                mBtCom.getBTMain().releaseAudio();
                mBtCom.setBTAlarmBlockFlag( true );
                mBtCom.setCallState( (byte)0 );
                // obtainMessage(what, arg1, arg2) builds what 4, arg1 1, arg2 0. procVerReq posts
                // the same what with arg1 3.
                Message msgRelRsp = mHandler.obtainMessage(4, 1, 0);
                mHandler.sendMessage(msgRelRsp);
                mListener.responseUiRelease();
                break;

            // RELEASE_REQ: reads the release cause at offset 1 and the progress-indicator byte at
            // offset 2 directly, with no checkLength. Any nonzero indicator counts as true.
            case (byte)0x95:
                if (dataSize < 3)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "RELEASE_REQ length error " + dataSize);
                    }
                }
                byte relCause = msg[posi];
                posi++;
                byte progIndV = msg[posi];
                boolean progInd = true;
                if (progIndV==0)
                {
                    progInd = false;
                }
                if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE)) 
                {
                    String s = "progInd=" + progInd + "," + mBtCom.getRelReqWithProgIndTrue();
                    Log.v("BTComS_Pvp", s);
                }

                // The BT-side release is marked in progress and alarms are blocked before any path
                // changes.
                mBtCom.setRelReqFromBTRInProgress( true );
                mBtCom.setBTAlarmBlockFlag( true );

                // In both branches below, the upward path is closed first if it is open.
                if (mBtCom.getBTConn().isUpwardOpen())
                {
                    mBtCom.getBTConn().closeUpwardPath();
                }

                if (progInd)
                {
                    // Records that this release carried a progress indicator, so a later
                    // RELEASE_REQ without one also releases audio.
                    mBtCom.setRelReqWithProgIndTrue(true);
                    // With a progress indicator, the downward path is opened or kept open,
                    // presumably so in-band progress audio can still reach the user.
                    if (!mBtCom.getBTConn().isDownwardOpen())
                    {
                        mBtCom.getBTConn().openDownwardPath();
                    }
                    else
                    {
                        if (mBtCom.getBTConn().isUpwardOpen())
                        {
                            mBtCom.getBTConn().closeUpwardPath();
                        }
                    }
                    // Tells BTMain that a progress indicator is active.
                    mBtCom.getBTMain().setProgInd( true );
                }
                else 
                {
                    // Without a progress indicator, the alarm is stopped and the progress
                    // indicator is cleared on BTMain. Both paths are closed, and audio is released
                    // only if an earlier release had set the progress-indicator flag.
                    mBtCom.getBTMain().stopAlarm();
                    if (mBtCom.getRelReqWithProgIndTrue())
                    {
                        mBtCom.getBTMain().releaseAudio();
                    }
                    mBtCom.getBTMain().setProgInd( false );
                    mBtCom.getBTConn().closeDownwardPath();
                    mBtCom.getBTConn().closeUpwardPath();
                }
                // The listener receives the cause and the parsed flag in both branches.
                mListener.requestUiRelease(relCause, progInd);
                break;

            // OVERLAP_CALL: the same field layout as TERM_CALL (three length-prefixed strings,
            // then one pi byte), but only the listener is notified and no BTCom state changes.
            case (byte)0xB1:
                if (dataSize < 4)
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "OVERLAP_CALL length error " + dataSize);
                    }
                }                          
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                // A signed length byte of 0x80 or above becomes negative and fails the next
                // checkLength.
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String ocgNum = new String( msg, posi, length );                    
                posi += length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String ocgNumPad = new String( msg, posi, length );
                posi += length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String octNum = new String( msg, posi, length );
                posi += length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                byte opi = msg[posi];
                posi++;
                mListener.indicateUiOverlapCall(ocgNum, ocgNumPad, octNum, opi);
                break;

            // ALERTING: no payload is read, and the listener is told the far end is alerting.
            case (byte)0x92:
                if (dataSize != 1)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "ALERTING length error " + dataSize);
                    }
                }
                mListener.indicateUiAlerting();
                break;

            // PROGRESS: paths change only in call state 1, and every state notifies the listener.
            case (byte)0xB2:
                if (dataSize != 1)
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "PROGRESS length error " + dataSize);
                    }
                }
                if (mBtCom.getCallState()==1)
                {
                    if (!mBtCom.getBTConn().isUpwardOpen())
                    {
                        // When PROGRESS opens the upward path, it clears TxBlocked but sets
                        // TxSendBlocked. The state-1 branch of CONNECTED clears TxSendBlocked
                        // later.
                        mBtCom.getBTConn().openUpwardPath();

                        if (mBtCom.getBTConn().getUpwardPath().isTxBlocked())
                        {
                            mBtCom.getBTConn().getUpwardPath().setTxBlocked(false);
                        }

                        mBtCom.getBTConn().getUpwardPath().setTxSendBlocked(true);
                    }
                    // The downward path is opened in state 1 whether or not the upward path was
                    // already open.
                    if (!mBtCom.getBTConn().isDownwardOpen())
                    {
                        mBtCom.getBTConn().openDownwardPath();
                    }
                }
                mListener.indicateUiProgress();
                break;

            // CONF_SYNC_RSP: parseConfSync returns null when any field runs past dataSize. That
            // case is logged as a length error, and the listener is not called.
            case (byte)0xD3:
                ConfSyncInfo ci = parseConfSync( msg, dataSize );
                if (ci == null)
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    {
                        Log.e("BTComS_Pvp", "CONF_SYNC_RSP length error " + dataSize);
                    }
                }
                else
                {
                    mListener.responseUiConfSync(ci);
                }
                break;

            // MISSED_CALL: offset 1 holds curSeqNo and offset 2 holds maxSeqNo. parseMissedCalls
            // reads the entry count at offset 3 and the entries from offset 4. A maxSeqNo of 1
            // means the whole list is in one frame, and 2 means it is split into part 1 and part
            // 2.
            case (byte)0xB3:
                if (dataSize < 4)
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    {
                        Log.e("BTComS_Pvp", "MISSED_CALL length error " + dataSize);
                    }
                }
                // This checks only the two sequence bytes. The count byte at offset 3 is checked
                // inside parseMissedCalls.
                if (!checkLength(dataSize,posi,2))
                {
                    break;
                }

                byte curSeqNo = msg[posi];
                posi++;
                byte maxSeqNo = msg[posi];
                posi++;
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                {
                    Log.d("BTComS_Pvp", "missed_call curSeqNo=" + curSeqNo + " maxSeqNo=" + maxSeqNo);
                }

                // Single frame: any earlier list is dropped and a fresh one is parsed. The
                // listener gets the list only if the parse returned 0 or more and the size is
                // between 1 and HALF_MISSED_CALL.
                if ( maxSeqNo==1 )
                {
                    // 不在通知情報有り分割なし
                    if (mMissedCalls!=null)
                    {
                        // The same list object was handed to indicateUiMissedCall earlier, so
                        // clearing it here also empties the list the listener received.
                        mMissedCalls.clear();
                        mMissedCalls = null;
                    }
                    mMissedCalls = new ArrayList();

                    int ret = parseMissedCalls( mMissedCalls, msg, dataSize );
                    if (ret<0 || mMissedCalls.size()<=0 || mMissedCalls.size()>CommonDefine.HALF_MISSED_CALL )
                    {
                        if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                        {
                            int mSize = -1;
                            if (mMissedCalls!=null)
                            {
                                mSize = mMissedCalls.size();
                            }
                            Log.e("BTComS_Pvp", "makeMissedCallInfo1 returned wrong listSz=" + mSize + " or ret=" + ret);
                        }
                    }
                    else
                    {
                        mListener.indicateUiMissedCall( mMissedCalls );
                    }
                }
                else if( maxSeqNo==2 )
                {
                    // Part 1 always starts a fresh list and never calls the listener. The entries
                    // stay in mMissedCalls for part 2 to append to.
                    if( curSeqNo==1 )
                    {
                        // 不在通知情報分割データ1
                        if (mMissedCalls!=null)
                        {
                            mMissedCalls.clear();
                            mMissedCalls = null;
                        }
                        mMissedCalls = new ArrayList();
                        int ret = parseMissedCalls( mMissedCalls, msg, dataSize );
                        if (ret<0 || mMissedCalls.size()<=0 || mMissedCalls.size()>CommonDefine.HALF_MISSED_CALL )
                        {
                            if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                            {
                                int mSize = -1;
                                if (mMissedCalls!=null)
                                {
                                    mSize = mMissedCalls.size();
                                }
                                Log.e("BTComS_Pvp", "makeMissedCallInfo2 returned wrong listSz=" + mSize + " or ret=" + ret);
                            }
                            // On failure the part-1 list is emptied, so a following part 2 starts
                            // from an empty list.
                            mMissedCalls.clear();
                        }
                    }
                    else if( curSeqNo==2 )
                    {
                        // 不在通知情報分割データ2
                        if (mMissedCalls==null)
                        {
                            // If part 1 never arrived, part 2 starts its own list and can still be
                            // delivered alone.
                            mMissedCalls = new ArrayList();
                        }
                        // Part 2 appends to the entries left by part 1. The combined size is
                        // checked against MAX_MISSED_CALL rather than HALF_MISSED_CALL.
                        int ret = parseMissedCalls( mMissedCalls, msg, dataSize );
                        if (ret<0 || mMissedCalls.size()<=0 || mMissedCalls.size()>CommonDefine.MAX_MISSED_CALL )
                        {
                            if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                            {
                                int mSize = -1;
                                if (mMissedCalls!=null)
                                {
                                    mSize = mMissedCalls.size();
                                }
                                Log.e("BTComS_Pvp", "makeMissedCallInfo3 returned wrong listSz=" + mSize + " or ret=" + ret);
                            }
                            mMissedCalls.clear();
                        }
                        else
                        {
                            // The listener receives the joined list only after part 2 parses
                            // successfully.
                            mListener.indicateUiMissedCall( mMissedCalls );
                        }
                    }
                    else 
                    {
                        // Any curSeqNo other than 1 or 2 is logged, and the pending list is left
                        // unchanged.
                        if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                        {
                            Log.e("BTComS_Pvp", "CMD_RS_MISSED_CALL curSeqNo error " + curSeqNo);
                        }
                    }
                } 
                else
                {
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    {
                        Log.e("BTComS_Pvp", "CMD_RS_MISSED_CALL maxSeqNo error " + maxSeqNo);
                    }
                }
                break;

            // CENTER_VM: one flag byte at offset 1, where any nonzero value means true.
            case (byte)0xA1:
                if (dataSize != 2)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "CENTER_VM length error " + dataSize);
                    }
                }
                boolean centerVmFlag = true;
                byte cvmf = msg[posi];
                posi++;
                if (cvmf==0)
                {
                    centerVmFlag = false;
                }
                mListener.indicateUiCenterVm(centerVmFlag);
                break;

            // RESET_IND: no payload is read, and the listener is told of the reset.
            case (byte)0xD5:
                if (dataSize != 1)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "RESET_IND length error " + dataSize);
                    }
                }
                mListener.indicateUiReset();
                break;

            // RS_FOTA_QUERY_RSP: a result flag, a length-prefixed model, a length-prefixed
            // version, then a mode byte. The first checkLength of 2 covers both the flag and the
            // model's length byte.
            case (byte)0xC1:
                if (dataSize < 5)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "RS_FOTA_QUERY_RSP length error " + dataSize);
                    }
                }

                if (!checkLength(dataSize,posi,2))
                {
                    break;
                }
                byte rsltFlag = msg[posi];
                posi++;
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String model = new String( msg, posi, length );
                posi+=length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String version = new String( msg, posi, length );
                posi+=length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                // The mode byte is read after its 1-byte check, and posi is not advanced because
                // nothing follows.
                byte mode = msg[posi];
                mListener.responseUiFotaQuery( rsltFlag, model, version, mode );
                break;

            // FOTA_DLOAD_RSP: a single result byte at offset 1, passed straight to the listener.
            case (byte)0xC2:
                if (dataSize < 2)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "FOTA_DLOAD_RSP length error " + dataSize);
                    }
                }

                byte fotaDlResult = msg[posi];
                posi++;
                mListener.responseUiFotaDownload( fotaDlResult );
                break;

            // PHS_STATUS_RSP: three consecutive bytes at offsets 1–3 (result, signal strength,
            // antenna), read without checkLength.
            case (byte)0xD1:
                if (dataSize != 4)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "PHS_STATUS_RSP length error " + dataSize);
                    }
                }

                byte result4 = msg[posi];
                posi++;
                byte sigStr = msg[posi];
                posi++;
                byte ant = msg[posi];
                mListener.responseUiPhsStatus( result4, sigStr, ant );
                break;

            // ROM_CONF_RSP: a single result byte at offset 1.
            case (byte)0xD6:
                if (dataSize != 2)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "ROM_CONF_RSP length error " + dataSize);
                    }
                }

                byte romConfResult = msg[posi];
                mListener.responseUiRomConf( romConfResult );
                break;

            // LOC_CONF_RSP: a single result byte at offset 1.
            case (byte)0xDA:
                if (dataSize != 2)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "LOC_CONF_RSP length error " + dataSize);
                    }
                }

                byte locConfResult = msg[posi];
                mListener.responseUiLocConf( locConfResult );
                break;

            // TELNUM_REG_RSP: result, mode and model length are covered by one 3-byte check,
            // followed by the model text, then a length-prefixed number.
            case (byte)0xD9:
                if (dataSize < 5)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "TELNUM_REG_RSP length error " + dataSize);
                    }
                }

                if (!checkLength(dataSize,posi,3))
                {
                    break;
                }
                byte result8 = msg[posi];
                posi++;
                byte mode2 = msg[posi];
                posi++;
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String model2 = new String( msg, posi, length );
                posi+=length;
                if (!checkLength(dataSize,posi,1))
                {
                    break;
                }
                length = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,length))
                {
                    break;
                }
                String number2 = new String( msg, posi, length );
                posi+=length;
                // The listener takes mode before result, which is the reverse of their order on
                // the wire.
                mListener.responseUiTelNumReg( mode2, result8, model2, number2 );
                break;

            // ROM_CONF_RPT: no payload is read, and the listener is notified.
            case (byte)0xD7:
                if (dataSize != 1)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "ROM_CONF_RPT length error " + dataSize);
                    }
                }

                mListener.reportUiRomConf();
                break;

            // LOW_BAT_IND: the flag at offset 1 is true for any nonzero value.
            case (byte)0xD8:
                if (dataSize != 2)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "LOW_BAT_IND length error " + dataSize);
                    }
                }

                byte lowBatFlag = msg[posi];
                boolean lowBat = true;
                if (lowBatFlag == 0)
                {
                    lowBat = false;
                }
                mListener.indicateUiLowBat( lowBat);
                break;

            // PHS_QUAL_RPT: the flag at offset 1 is true for any nonzero value.
            case (byte)0xDB:
                if (dataSize != 2)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "PHS_QUAL_RPT length error " + dataSize);
                    }
                }

                byte phsQualFlag = msg[posi];
                boolean phsQual = true;
                if (phsQualFlag == 0)
                {
                    phsQual = false;
                }
                mListener.reportUiPhsQuality(phsQual);
                break;

            // PHS_STATUS_RPT: the same three-byte layout as 0xD1, but it is routed to
            // reportUiPhsStatus.
            case (byte)0xD2:
                if (dataSize != 4)
                { 
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", "PHS_STATUS_RPT length error " + dataSize);
                    }
                }

                byte result9 = msg[posi];
                posi++;
                byte sigStr2 = msg[posi];
                posi++;
                byte ant2 = msg[posi];
                mListener.reportUiPhsStatus( result9, sigStr2, ant2 );
                break;

            default:
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                {
                    // The type is concatenated as a signed byte, so a type of 0xE0 is logged as
                    // -32.
                    Log.e("BTComS_Pvp", "unknown Command Type:" + dataType + " Len:" + dataSize);
                }
                break;
        }

        // Every path returns 0, including unknown types and parse failures, so callers cannot tell
        // from the return value whether a frame was handled.
        return 0;

    }

    /**
     * Appends parsed entries to missedCalls and returns 0 on success. It returns -1 when dataSize
     * is under 4, so the count byte is missing, and -2 to -9 for the entry field that ran past
     * dataSize. Entries added before a failure stay in the list. Each entry holds three
     * length-prefixed strings, a pi byte and 7 date/time bytes.
     */
    private int parseMissedCalls( ArrayList missedCalls, byte[] msg, int dataSize )
    {
        int ret = -1;

        // checkOffset(dataSize, 4) passes only when dataSize is at least 4, so the count byte at
        // index 3 exists.
        if (checkOffset(dataSize,4))
        {
            // The count is signed, so a count byte of 0x80 or above is negative. The loop then
            // adds nothing, returns 0, and the caller rejects the empty list.
            int count = msg[3];
            ret = 0;
            // Counts above HALF_MISSED_CALL are logged and clamped, so one frame never adds more
            // than that many entries.
            if (count>CommonDefine.HALF_MISSED_CALL)
            {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                {
                    Log.e("BTComS_Pvp", "makeMissedCallInfo listCnt error " + count);
                }
                count = CommonDefine.HALF_MISSED_CALL;
            }

            int posi = 4;
            for( int ii=0 ; ii<count ; ii++ )
            {
                // Each entry is read in a fixed order: number length and text, pad length and
                // text, called-number length and text, the pi byte, then the date and time.
                if (!checkLength(dataSize,posi,1))
                {
                    ret = -2;
                    break;
                }
                int length = msg[posi];
                posi++;

                if (!checkLength(dataSize,posi,length))
                {
                    ret = -3;
                    break;
                }
                String cgNum = new String( msg, posi, length );                    
                posi += length;

                if (!checkLength(dataSize,posi,1))
                {
                    ret = -4;
                    break;
                }
                int stLen = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,stLen))
                {
                    ret = -5;
                    break;
                }
                String cgNumPad = new String( msg, posi, stLen );
                posi += stLen;
                
                if (!checkLength(dataSize,posi,1))
                {
                    ret = -6;
                    break;
                }
                int ctLen = msg[posi];
                posi++;
                if (!checkLength(dataSize,posi,ctLen))
                {
                    ret = -7;
                    break;
                }
                String ctNum = new String( msg, posi, ctLen );
                posi += ctLen;
                
                if (!checkLength(dataSize,posi,1))
                {
                    ret = -8;
                    break;
                }
                byte pi = msg[posi];
                posi++;
                
                // All seven date/time bytes are checked at once: a 2-byte year, then month, day,
                // hour, minute and second.
                if (!checkLength(dataSize,posi,7))
                {
                    ret = -9;
                    break;
                }
                // The year is big-endian. The high byte is shifted into place and the low byte is
                // made unsigned by adding 256 when negative. For example, 0x01 0x90 gives 256 +
                // 144 = 400.
                short yy = (short)(msg[posi]<<8);
                posi++;
                if (msg[posi] <0){
                    yy += msg[posi]+256;
                }else{
                    yy += msg[posi];
                }
                posi++;
                byte mm = msg[posi];
                posi++;
                byte dd = msg[posi];
                posi++;
                byte hh = msg[posi];
                posi++;
                byte mi = msg[posi];
                posi++;
                byte ss = msg[posi];
                posi++;
                MissedCallInfo mci = new MissedCallInfo(cgNum,cgNumPad,ctNum,pi,yy,mm,dd,hh,mi,ss);
                // Each entry copies the current DebugFlags settings, each as true when the static
                // value is above 0.
                mci.setDebugFlags( DebugFlags.rxDebug>0, DebugFlags.txDebug>0, DebugFlags.detailDebug>0 );
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                {
                    Log.d("BTComS_Pvp", mci.toString() );
                }
                missedCalls.add( mci );
            }
        }

        return ret;
    }

    /**
     * Layout from offset 1: a pseudoWhit byte, then length-prefixed version, tel and model, then
     * six status bytes, then a length-prefixed af string. Returns null as soon as any field would
     * pass dataSize, including when dataSize is under 2.
     */
    private ConfSyncInfo parseConfSync( byte[] msg, int dataSize )
    {
        int posi = 1;
        ConfSyncInfo ci = null;

        if (
           checkLength(dataSize,posi,1)
           )
        {
            byte pseudoWhit = msg[posi];
            posi++;

            if (!checkLength(dataSize,posi,1))
            {
                return null;
            }
            // The item lengths are signed bytes, so values of 0x80 and above fail checkLength and
            // give null.
            int itemLength = msg[posi];
            posi++;
            if (!checkLength(dataSize,posi,itemLength))
            {
                return null;
            }
            String version = new String(msg, posi, itemLength);
            posi += itemLength;                   

            if (!checkLength(dataSize,posi,1))
            {
                return null;
            }
            int telLen = msg[posi];
            posi++;
            if (!checkLength(dataSize,posi,telLen))
            {
                return null;
            }
            String tel = new String(msg, posi, telLen);
            posi += telLen;                   

            if (!checkLength(dataSize,posi,1))
            {
                return null;
            }
            itemLength = msg[posi];
            posi++;
            if (!checkLength(dataSize,posi,itemLength))
            {
                return null;
            }
            String model = new String(msg, posi, itemLength);
            posi += itemLength;                   

            // The 7 bytes are the six status bytes plus the af length byte, so the 1-byte check
            // before the af length always passes.
            if (!checkLength(dataSize,posi,7))
            {
                return null;
            }
            byte ant = msg[posi];
            posi++;
            byte bat = msg[posi];
            posi++;
            byte fwu = msg[posi];
            posi++;
            byte irm = msg[posi];
            posi++;
            byte air = msg[posi];
            posi++;
            byte test = msg[posi];
            posi++;

            if (!checkLength(dataSize,posi,1))
            {
                return null;
            }
            itemLength = msg[posi];
            posi++;
            if (!checkLength(dataSize,posi,itemLength))
            {
                return null;
            }
            // af is the last field, so posi is not advanced afterwards.
            String af = new String(msg, posi, itemLength);

            // The constructor takes test before irm and air, while the wire order is irm, air,
            // test.
            ci = new ConfSyncInfo(
                            pseudoWhit,
                            version,
                            tel,
                            model,
                            ant,
                            bat,
                            fwu,
                            test,
                            irm,
                            air,
                            af
                            );
            ci.setDebugFlags( DebugFlags.rxDebug>0, DebugFlags.txDebug>0, DebugFlags.detailDebug>0 );
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
            {
                Log.d("BTComS_Pvp", ci.toString() );
            }
        }

        return ci;
    }

    /**
     * Writes command 0x11 (length-prefixed number and two flags) into cmd, returns its length.
     */
    public int makeOriginationReq( byte[] cmd, String number, boolean flag, boolean subFlag )
    {
        // Layout: type 0x11, the number's length, one byte per character, then flag and subFlag as
        // 0 or 1. For example, "123" with true and false writes 11 03 '1' '2' '3' 01 00 and
        // returns 7. cmd must hold at least number.length() + 4 bytes.
        cmd[0] = 0x11;
        // The length and each character are cast to byte, so only the low 8 bits of each are kept.
        cmd[1] = (byte)number.length();
        int posi = 2;
        for (int idx=0; idx<number.length(); idx++)
        {
            cmd[posi] = (byte)number.charAt(idx);
            posi++;
        }
        cmd[posi] = flag ? (byte)1 : (byte)0;
        posi++;
        cmd[posi] = subFlag ? (byte)1 : (byte)0;
        posi++;
        return posi;
    }

    /**
     * Writes command 0x42 (flag and date/time, year big-endian) into cmd, returns its length.
     */
    public int makeDateTimeCmd( byte[] cmd, boolean flag, short year, byte month, byte day, byte hour, byte minute, byte second )
    {
        // Always writes exactly 9 bytes, so cmd must hold at least 9. For example, year 400 is
        // written as 0x01 0x90 in bytes 2 and 3.
        cmd[0] = 0x42;
        cmd[1] = flag ? (byte)1 : (byte)0;
        cmd[2] = (byte)(year >>> 8);
        cmd[3] = (byte)(year & 0xff);
        cmd[4] = month;
        cmd[5] = day;
        cmd[6] = hour;
        cmd[7] = minute;
        cmd[8] = second;
        return 9;
    }

    /**
     * VER_REQ処理 
     */
    public void procVerReq(byte[] msg)
    {
        // The version response is sent before the peer's version or the collaborators are
        // examined, so the peer always gets a reply. The peer's major and minor versions are at
        // offsets 1 and 2.
        sendVerRsp();
        byte verMajor = msg[1];
        byte verMinor = msg[2];
        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
        {
            Log.d("BTComS_Pvp", "version bt-coms:3.2 bt-comt:"+verMajor+"."+verMinor);
        }
        if (mBtCom==null)
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "procVerReq: BtCom = null");
            }
        }
        else if (mBtCom.getBTConn()==null)
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "procVerReq: BtConn = null");
            }
            
        }
        else
        {
            // onVersionReq runs for every request. Then a major version other than 3 posts a
            // version-error message, and 3 calls onVersionMatch.
            mBtCom.getBTConn().onVersionReq();
            if (verMajor!=3)
            {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                {
                    Log.e("BTComS_Pvp", "version mismatch 3," + verMajor);
                }

                // what 4 with arg1 3 goes to mHandler, which must have been set by initialize.
                Message msgVersionError = mHandler.obtainMessage(4, 3, 0);
                msgVersionError.sendToTarget();
            }
            else
            {
                mBtCom.getBTConn().onVersionMatch();    
            }
        }
    }

    /**
     * VER_RSP処理 
     */
    public void procVerRsp(byte[] msg)
    {
        // The response is only logged, and no state changes.
        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) 
        {
            Log.d("BTComS_Pvp", "rx ver rsp : TBD");
        }
    }

    // VER_RSP送信
    public void sendVerRsp()
    {
        // Builds an 11-byte frame in a 20-byte buffer: byte 0 is 2, bytes 1 and 2 are 3 and 2 (the
        // 3.2 logged by procVerReq), byte 3 is the auto-connect state, and the rest are 0. Only
        // the first dataSize bytes are handed to sendControlTx.
        int dataSize = 11;
        byte[] btresData = new byte[20];

        btresData[ 0 ] = 2;
        btresData[ 1 ] = 3;
        btresData[ 2 ] = 2;
        // getBtMainState returns 1 when BTMain is in auto-connect and 0 otherwise.
        btresData[ 3 ] = getBtMainState();
        btresData[ 4 ] = 0;
        btresData[ 5 ] = 0;
        btresData[ 6 ] = 0;
        byte romLabelFlag = 0;
        btresData[ 7 ] = romLabelFlag;
        btresData[ 8 ] = 0;
        btresData[ 9 ] = 0;
        btresData[ 10 ] = 0;
        if (mBtCom==null)
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "sendVerRsp: BtCom = null");
            }            
        }
        else if (mBtCom.getBTMain()==null)
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "sendVerRsp: BtMain = null");
            }
            
        }
        else
        {
            // The frame is sent only when both mBtCom and its BTMain are present. Otherwise the
            // reason is logged and nothing is sent.
            mBtCom.getBTMain().sendControlTx( dataSize, btresData );
        }
    }


    /**
     * The result depends only on arg_buffSize being no more than MAX_TEST_PARA_LEN.
     */
    public boolean checkTestCommitReq( byte arg_testnum, int arg_buffSize ){
        boolean strRet = true;

        // data length:
        if(arg_buffSize > CommonDefine.MAX_TEST_PARA_LEN){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkTestCommitReq: length error" + arg_buffSize);
            }
        }
        return strRet;
    }

    /**
     * Every field is checked and any out-of-range value makes the result false. All values go into
     * one error log. The day is accepted up to 31 for any month, so month 2 with day 31 passes,
     * while month 13 fails.
     */
    public boolean checkConfSyncReq( short arg_year, byte arg_month, byte arg_day, byte arg_hour, byte arg_minute, byte arg_second )
    {
        boolean strRet = true;
  
        // year:
        if(arg_year < 0 || arg_year > 9999){
            strRet = false;
        }
  
        // month:
        if(arg_month < 1 || arg_month > 12){
            strRet = false;
        }
  
        // day:
        if(arg_day < 1 || arg_day > 31){
            strRet = false;
        }

        // hour:
        if(arg_hour < 0 || arg_hour > 23){
            strRet = false;
        }
  
        // minute:
        if(arg_minute < 0 || arg_minute > 59){
            strRet = false;
        }

        // second:
        if(arg_second < 0 || arg_second > 59){
            strRet = false;
        }

        if( !strRet )
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                String err = "checkConfSyncReq: error"
                           +" year="+arg_year
                           +" month="+arg_month
                           +" date="+arg_day
                           +" hour="+arg_hour
                           +" minute="+arg_minute
                           +" second="+arg_second
                           ;
                Log.e("BTComS_Pvp", err );
            }
        }
        return strRet;
    }



    /**
     * Returns true only when recordType is RECORD_MEMO or RECORD_VOICEMAIL and the file name is no
     * longer than MAX_VOC_REC_FNAME. Each failure is logged with its reason.
     */
    public boolean checkVmVoiceRecStartReq( byte recordType, String fnString ){
        boolean strRet = false;

        if (recordType == CommonDefine.RECORD_MEMO || recordType == CommonDefine.RECORD_VOICEMAIL)
        {
            if(fnString.length() > CommonDefine.MAX_VOC_REC_FNAME){
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                {
                    Log.e("BTComS_Pvp", "checkVmVoiceRecStartReq: error fnLength=" + fnString.length() );
                }
            }else{
                strRet = true;
            }
        }
        else
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkVmVoiceRecStartReq: error recordType=" + recordType );
            }            
        }
        return strRet;
    }

    /**
     * A resId of 0 is rejected without a lookup. Any other value must open as a raw resource
     * through checkResource.
     */
    public boolean checkVmGreetStartReq( int resId ){
        boolean strRet = false;

        if (resId == 0)
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkVmGreetStartReq: error resId=0");
            }            
        }
        else
        {
            if (checkResource(resId))
            {
                strRet = true;
            }
            else
            {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                {
                    Log.e("BTComS_Pvp", "checkVmGreetStartReq resId not found");
                }
            }
        }
        return strRet;
    }

    public boolean checkBtAddress( String address )
    {
        // Delegates to the platform's Bluetooth address-format check, so only the string's form is
        // tested, not whether the device exists.
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    /**
     * Passes when the string is no longer than maxLength and holds only digits, '*' and '#'. For
     * example, "12a" fails at idx 2, "12#4" with maxLength 3 fails on length, and an empty string
     * passes.
     */
    public boolean checkCgCdNumber( String cgcdInfo, int maxLength )
    {
        String tag = "checkCgCdNumber: ";
        boolean retVal = false;

        int strLength = cgcdInfo.length();
        if(strLength <= maxLength)
        {
            for(int idx=0; idx<strLength; ++idx)
            {
                char cgcdNum = cgcdInfo.charAt(idx);
                if( ( (cgcdNum >= '0') && (cgcdNum <= '9') ) 
                    || cgcdNum == '*' 
                    || cgcdNum == '#' ){
                }
                else
                {
                    
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
                    {
                        Log.e("BTComS_Pvp", tag + "error at idx="+idx+" ["+cgcdNum+"]");
                    }
                    return retVal;
                }
            }
            retVal = true;
        }
        else
        {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", tag + "error len=" + strLength);
            }
        }
        return retVal;
    }

    /**
     * Uses the digit, '*' and '#' rule with a limit of 32.
     */
    public boolean checkString32( String strparam ){
        return checkCgCdNumber( strparam, 32);
    }

    /**
     * Uses the same digit, '*' and '#' rule as checkString32, with a limit of 32.
     */
    public boolean checkLabel32( String strparam ){
        return checkCgCdNumber( strparam, 32);
    }

    /**
     * Passes when the length is no more than maxLength. A failure logs the whole string.
     */
    public boolean checkStringLength( String strparam, int maxLength ){
        boolean strRet = false;

        if(strparam.length() <= maxLength){
            strRet = true;
        }else{
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "str length error (" + strparam.length() + ">" + maxLength + "):" + strparam);
            }
        }

        return strRet;
    }

    /**
     * Accepts every value without inspecting it, and so do the three checks that follow.
     */
    public boolean checkCallParam( byte arg_param ){
        return true;
    }

    public boolean checkStateParam( byte arg_param ){
        return true;
    }

    public boolean checkReservedParam( byte arg_param ){
        return true;
    }

    public boolean checkShortParam( short arg_param ){
        return true;
    }

    public boolean checkCallHoldReq( byte arg_entity ){
        boolean strRet = true;
        // Only ENTITY_SMARTPHONE and ENTITY_BT_ROUTER are accepted.
        if( arg_entity == CommonDefine.ENTITY_SMARTPHONE || arg_entity == CommonDefine.ENTITY_BT_ROUTER ){
            
        }else{
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkCallHoldReq: error entity=" + arg_entity);
            }
            
            strRet = false;
        }
        return strRet;
    }

    public boolean checkStartAlarmReq( byte arg_alarmType ){
        boolean strRet = true;
        // The range is inclusive at both ends, from ALARM_BATTERY to ALARM_OVERLAP_CALL.
        if( arg_alarmType>=CommonDefine.ALARM_BATTERY && arg_alarmType<=CommonDefine.ALARM_OVERLAP_CALL){
            
        }else{
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkStartAlarmReq: error alarmType=" + arg_alarmType);
            }
            
            strRet = false;
        }
        return strRet;
    }

    /**
     * Opens the raw resource and closes it at once. A NotFoundException gives false. An
     * IOException can only come from close after the open succeeded, so it still counts as found.
     * mContext must have been set by initialize.
     */
    public boolean checkResource( int res_id ){
        boolean strRet = false;

        try{
            Resources res = mContext.getResources();
            res.openRawResource( res_id ).close();
            strRet = true;
        }catch(Resources.NotFoundException nfe){
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkResource not found res:"+res_id, nfe);
            }
        }catch(IOException e){
            // Only the close failed, so the resource is there.
            strRet = true;
        }
        return strRet;
    }

    public byte getBtMainState()
    {
        byte retValue = 0;
        // Reads the auto-connect setting from BTMain. sendVerRsp uses the result as byte 3 of the
        // version response.
        if (
               mBtCom.getBTMain().isAutoConnect() 
        )
        {
            retValue = 1;
        }

        return retValue;
    }

    /**
     * Checks run in three stages, and the first failure ends the check: all six resource ids in
     * args must be nonzero, each must open through checkResource, and the voice-mail then
     * voice-memo file locations must fit MAX_FILE_LOC_LEN. The result depends only on args and
     * arg_locs.
     */
    public boolean checkBcInitialize(int[] args, String[] arg_locs, float[] volumes, float[] gains, float[] levels){
        
        boolean strRet = true;

        if(args[0]==0 || args[1]==0 || args[2]==0 || args[3]==0 || args[4]==0 || args[5]==0){
            // Later zero checks overwrite ri, so only the highest zero index is logged. For
            // example, with args[1] and args[4] both 0 the log names overlapCallNotiRscId.
            String ri = "";
            if(args[0]==0){
                ri = "callHoldToneRscId";
            }
            if(args[1]==0){
                ri = "btQualityAlarmRscId";
            }
            if(args[2]==0){
                ri = "phsQualityAlarmRscId";
            }
            if(args[3]==0){
                ri = "lowBatteryAlarmRscId";
            }
            if(args[4]==0){
                ri = "overlapCallNotiRscId";
            }
            if(args[5]==0){
                ri = "vmGreetingRscId";
            }
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize: error " + ri + "=0");
            }
        }else if(!checkResource(args[0])){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize callHoldToneRscId not found");
            }
        }else if(!checkResource(args[1])){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize btQualityAlarmRscId not found");
            }
        }else if(!checkResource(args[2])){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize phsQualityAlarmRscId not found");
            }
        }else if(!checkResource(args[3])){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize lowBatteryAlarmRscId not found");
            }
        }else if(!checkResource(args[4])){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize overlapCallNotiRscId not found");
            }
        }else if(!checkResource(args[5])){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize vmGreetingRscId not found");
            }
        }else if(!checkStringLength( arg_locs[CommonDefine.FLOC_IDX_VOC_MAIL], CommonDefine.MAX_FILE_LOC_LEN )){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize: error vmailLoc");
            }
        }else if(!checkStringLength( arg_locs[CommonDefine.FLOC_IDX_VOC_MEMO], CommonDefine.MAX_FILE_LOC_LEN )){
            strRet = false;
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) 
            {
                Log.e("BTComS_Pvp", "checkBcInitialize: error vmemoLoc");
            }
        }

        return strRet;
    }
}
