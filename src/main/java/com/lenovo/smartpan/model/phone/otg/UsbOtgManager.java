/*
 * Singleton that finds USB mass storage devices through libaums, asks for USB permission, mounts
 * the first partition and keeps its root directory in cFolder, and copies USB directory trees to
 * local storage. setContext must be called before registerOtgDiskReceiver or redOtgDiskList, since
 * both use mContext. Permission answers arrive later as broadcasts that UsbIntentReceiver turns
 * into UsbStatusChangeEvent posts. getUsbMass then maps the granted UsbDevice back to a device
 * from the last scan. Copy progress is counted in the static mIndex shared by every copy call.
 */
package com.lenovo.smartpan.model.phone.otg;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.partition.Partition;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;

public class UsbOtgManager {
    private static final String TAG = UsbOtgManager.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static UsbOtgManager mInstance;
    private Context mContext;
    //USB权限申请广播
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    //USB广播
    private UsbIntentReceiver mOtgReceiver;
    /**
     * Root directory of the last device that readDevice fully mounted; redOtgDiskList puts back
     * the earlier value when a read fails.
     */
    public UsbFile cFolder;

    public Handler mHandler = null;
    /**
     * Cleared at the start of each scan and set only when a device was read.
     */
    private boolean mOtgDiskOk = false;

    /**
     * Null until redOtgDiskList runs; getUsbMass iterates it, so a scan must come first.
     */
    public UsbMassStorageDevice[] storageDevices;

    /**
     * Lazy creation under the class lock; the constructor is public, so other instances can exist
     * and they share none of this state.
     */
    public static synchronized UsbOtgManager getInstance() {
        if (null == mInstance) {
            mInstance = new UsbOtgManager();
        }
        return mInstance;
    }

    public UsbOtgManager() {

    }

    /**
     * 功能: 设置句柄
     *
     * @param mHandler 用于跟界面进行消息通信
     */
    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * 注册U盘读取广播
     */
    public void registerOtgDiskReceiver() {
        // A new receiver replaces the reference each time, and unRegisterOtgDiskReceiver removes
        // only the latest one, so registration and unregistration must be paired.
        mOtgReceiver = new UsbIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mOtgReceiver, filter);
    }

    /**
     * 注销U盘读取广播
     */
    public void unRegisterOtgDiskReceiver() {
        // Android throws IllegalArgumentException if this receiver is not currently registered.
        mContext.unregisterReceiver(mOtgReceiver);
    }

    /**
     * 获取设备列表,检查板子挂载的设备
     */
    public boolean redOtgDiskList() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        storageDevices = UsbMassStorageDevice.getMassStorageDevices(mContext);
        // The system adds the device and grant extras to this broadcast, and UsbIntentReceiver
        // reads them.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mOtgDiskOk = false;

        // Devices with permission are read now; the rest only get a request, and the later grant
        // does not call readDevice from here.
        for (UsbMassStorageDevice device : storageDevices) {
            if (usbManager.hasPermission(device.getUsbDevice())) {
                ToastHelper.showToast("有手机USB设备权限！");
                // usb has got permission
                UsbFile previous = cFolder;
                // readDevice assigns cFolder as its last step, so a non-null value here means this
                // read finished. Example: the first device reads and the second throws, so cFolder
                // goes back to the first root and the method still returns true.
                cFolder = null;
                readDevice(device);
                if (cFolder != null) {
                    mOtgDiskOk = true;
                } else {
                    cFolder = previous;
                }
            } else {
                ToastHelper.showToast("没有手机USB设备权限，进行申请！");
                // request permission, this will trigger a dialog
                usbManager.requestPermission(device.getUsbDevice(), mPermissionIntent);
            }
        }

        // mOtgDiskOk is cleared at the start of each scan, so it is true only when this scan read
        // a device.
        if(storageDevices.length == 0) {
            ToastHelper.showToast("请插入可用的手机USB设备！");
            // With an empty array the loop never runs, so the flag is already false; this line
            // only restates it.
            mOtgDiskOk = false;
        }

        Log.d(TAG, mOtgDiskOk ? "获取到手机USB设备读写权限！" : "未获取到手机USB设备读写权限！");

        // Also false when devices are present but none had permission yet; the caller then has to
        // wait for the permission broadcast.
        return mOtgDiskOk;
    }

    /**
     * Throws if the device has no partitions or cannot be opened; every exception is printed and
     * swallowed, leaving cFolder unchanged. EventMsgManager is posted before cFolder is set, so a
     * subscriber that runs during the post still sees the earlier value.
     */
    public void readDevice(UsbMassStorageDevice device) {
        try {
            device.init();//初始化
            //set the first partition
            Partition partition = device.getPartitions().get(0);

            //初始化文件系统
            FileSystem currentFs = partition.getFileSystem();
            //卷标，就是磁盘名称
            currentFs.getVolumeLabel();

            //通过FileSystem可以获取当前U盘的一些存储信息，包括剩余空间大小，容量等等
            Log.i(TAG, "读取手机USB设备信息====:");
            Log.i("Capacity: ", currentFs.getCapacity() + "");
            Log.i("Occupied Space: ", currentFs.getOccupiedSpace() + "");
            Log.i("Free Space: ", currentFs.getFreeSpace() + "");
            Log.i("Chunk size: ", currentFs.getChunkSize() + "");

            Log.i(TAG, "发送结束界面===:");
            EventBus.getDefault().post(new EventMsgManager());
            cFolder = currentFs.getRootDirectory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and recreates an otgUsb folder in external storage, then copies only the top-level
     * entries of cFolder that are named otgUsb into it.
     */
    private void CopyFile(UsbFile cFolder) throws Throwable {
        //在sd卡上创建一个备份文件夹
        File otgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "otgUsb");
        if (otgFile.exists()) {
            deleteFile(otgFile);
        }
        otgFile.mkdir();

        try {
            UsbFile[] pfile = cFolder.listFiles();
            for (UsbFile file : pfile) {
                //过滤需要备份的文件夹
                if ("otgUsb".equals(file.getName())) {
                    // Resets the total that getUsbFileLength adds to before this copy starts.
                    progressValue = 0L;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    //这里开始备份工作
                    copy(file, otgFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            //这里发生异常，文件备份失败
        } catch (Exception e) {
            e.printStackTrace();
            //其他异常情况
        }
    }

    /**
     * 删除文件、文件夹
     */
    private void deleteFile(File bfile) {
        // Deletes depth-first, so each directory is already empty when its own delete runs.
        if (bfile.isDirectory()) {
            File[] childFiles = bfile.listFiles();
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
            bfile.delete();
        } else if (bfile.exists()) {
            Log.i(TAG, "文件大小::" + bfile.length());
            bfile.delete();
        }
    }

    /**
     * Set to the entry count of the most recently listed directory and lowered once per copied
     * file. For a root holding a.txt, d/ with two files, and b.txt, the count goes 3, 2, then 2
     * again for d, 0, and finally -1.
     */
    private static int mIndex;

    /**
     * Returns false only for a null source; if listing fails, only the destination folder is
     * created.
     */
    public static boolean copy(UsbFile beForeCopyFile, String mUsbPath) throws Throwable {
        if (beForeCopyFile == null) {
            return false;
        }
        // 获得列表文件及文件夹
        UsbFile[] files = new UsbFile[0];
        try {
            files = beForeCopyFile.listFiles();
            mIndex = files.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        File f = new File(mUsbPath);
        if (f.exists()) {
            // File.delete does not remove a non-empty directory, so old contents stay and
            // same-named files are overwritten.
            f.delete();
        }
        f.mkdirs();
        // 遍历文件夹子项目
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // 获得文件夹名
                String str = files[i].getName();
                // 递归调用，将该文件夹下的文件拷贝到指定文件夹
                String destFilePath = mUsbPath + "/" + str + "/";
                // Recursion copies each subdirectory into a folder of the same name under the
                // destination.
                copy(files[i], destFilePath);
            } else {
                // 拷贝文件
                String destFilePath = mUsbPath + "/" + files[i].getName();
                CopySdcardFile(files[i], destFilePath);
            }
        }
        return true;
    }

    /**
     * Streams in 10 KiB chunks. On any exception it closes both streams and returns false, so a
     * partial file can remain at desFile.
     */
    public static boolean CopySdcardFile(UsbFile beForeCopyFile, String desFile) throws Throwable {
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new UsbFileInputStream(beForeCopyFile);
            fosto = new FileOutputStream(desFile);
            byte bt[] = new byte[1024 * 10];
            int c;
            while ((c = fosfrom.read(bt)) != -1) {
                fosto.write(bt, 0, c);
            }
            // The counter drops only after the whole file has been written.
            mIndex = mIndex - 1;
            Log.i(TAG, " 完成拷贝==:" + mIndex);
            if (mIndex <= 0) {
                Log.i(TAG, " 最终完成拷贝==:");
                //最终备份完成
            }

            fosto.flush();
            fosfrom.close();
            fosto.close();
            return true;
        } catch (Exception ex) {
            closeQuietly(fosfrom);
            closeQuietly(fosto);
            return false;
        }
    }

    /**
     * Close errors are printed and ignored, so cleanup never masks the original failure.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Running total shared by getUsbFileLength and its recursive calls.
     */
    private long progressValue = 0;

    //获取USB文件总的大小
    public long getUsbFileLength(UsbFile usbFile) {
        // Sums file lengths into progressValue and returns that running total; recursive calls add
        // to the same field, so their return values are ignored. The field is not reset here, so
        // walking a 5-byte tree twice returns 5, then 10.
        if (usbFile == null) {
            return 0;
        }
        UsbFile[] children = new UsbFile[0];

        try {
            children = usbFile.listFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i].isDirectory()) {
                getUsbFileLength(children[i]);
            } else {
                progressValue += children[i].getLength();
            }
        }
        return progressValue;
    }

    /**
     * Matches on UsbDevice.equals against the last scan and returns null when the device is not in
     * it.
     */
    public UsbMassStorageDevice getUsbMass(UsbDevice device) {
        for (UsbMassStorageDevice massDevice : storageDevices) {
            if (device.equals(massDevice.getUsbDevice())){
                return massDevice;
            }
        }

        return null;
    }
}
