/*
 * Runs one UDP device scan at a time and relays its events to the caller's listener. start stops
 * any running scan task and launches a new UdpScanDeviceTask. That task's callbacks pass through
 * an internal listener, which forwards them only when a caller listener was given. stop ends the
 * current task if it is still running.
 */
package com.lenovo.smartpan.model.scan;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * 负责扫描设备的管理者
 * 内部使用[UdpScanDeviceTask]进行扫描
 * @see UdpScanDeviceTask
 */
public class ScanDeviceManager {

    private Context context;
    private OnScanDeviceListener mCallback;

    private UdpScanDeviceTask mUdpScanTask;

    /**
     * Handed to each task instead of mCallback, so a null caller listener is tolerated on every
     * event.
     */
    private OnScanDeviceListener mOnScanDeviceListener = new OnScanDeviceListener() {
        @Override
        public void onScanStart() {
            if(mCallback != null){
                mCallback.onScanStart();
            }
        }

        @Override
        public void onScanning(String name, String sn, String ip) {
            if(mCallback != null){
                mCallback.onScanning(name,sn,ip);
            }
        }

        @Override
        public void onScanOver(ArrayList scanList, boolean isTimerFinish, boolean isStop) {
            if(mCallback != null){
                mCallback.onScanOver(scanList,isTimerFinish,isStop);
            }
        }
    };

    public ScanDeviceManager(Context context, OnScanDeviceListener listener){
        this.context = context;
        this.mCallback = listener;
    }

    public void start(){
        startUdpScanDevice();
    }

    public void stop(){
        stopUdpScanDevice();
    }


    private void startUdpScanDevice(){
        // A running earlier task is stopped first, and a new task object is built each time
        // because an AsyncTask can be executed only once.
        stopUdpScanDevice();
        mUdpScanTask = new UdpScanDeviceTask(mOnScanDeviceListener);
        mUdpScanTask.execute();
    }
    private void stopUdpScanDevice(){
        // A task that has finished or has not started yet is left alone.
        if(mUdpScanTask != null
                && mUdpScanTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUdpScanTask.stopScan();
        }
    }
}
