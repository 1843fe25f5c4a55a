/*
 * Drives a SUOTA firmware upload over the shared GATT connection, one step per broadcast.
 * processSuotaStep reads the step, error or chunk flag from each intent and issues the next GATT
 * write, whose callback produces the next broadcast. The image is loaded from a raw resource with
 * a trailing XOR byte. It is sent in blocks of fileBlockSize bytes, each split into
 * FILE_CHUNK_SIZE writes to PATCH_DATA. The counters and flags are instance state shared across
 * calls, so one manager serves one upload, and every failure funnels into onError, which reports
 * once.
 */
package com.dalnero.suta.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.suta.data.Statics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * 固件升级的步骤机: 页面把 "BluetoothGattUpdate" 广播交给 processStep, 这里按步骤写 SPOTA 服务的特征值.
 * 0 服务已发现 -> 页面 initMainScreen; 1 打开 SERV_STATUS 通知; 2 写 MEM_DEV (存储类型/镜像区);
 * 3 写 GPIO_MAP; 4 写 PATCH_LEN (块大小); 5 每块 N 个 20 字节写 PATCH_DATA, 最后写结束信号和重启信号.
 * 进度用 "ProgressUpdate" ("progess" 0..100, "address") 报告, 失败用 "ProgressComplete" 和 "ProgressError".
 */
public abstract class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    /** 通讯失败 (写特征值返回失败) 时 "error" 的值 */
    public static final int ERROR_COMMUNICATION = 0xffff;
    /** App 自带镜像 (R.raw.suota_image, initParameterSettings 载入) 的固件版本; 标签报告的版本比它旧就可以升级 */
    public static final String IMAGE_VERSION = "1.3.0";

    protected Activity activity;
    protected String hardware;
    protected String productType;
    protected int oldVersion;
    protected BluetoothDevice device;

    /**
     * Characteristics the page queues for reading. They are taken one at a time, because each
     * read's callback broadcast triggers the next read.
     */
    public Queue<BluetoothGattCharacteristic> characteristicsQueue = new ArrayDeque<>();

    // 镜像 (末尾加了一个 XOR 校验字节)
    protected byte[] image;
    protected int fileBlockSize = Statics.DEFAULT_FILE_BLOCK_SIZE;
    protected int memoryType = Statics.MEMORY_TYPE_EXTERNAL_SPI;
    protected int imageBank = Statics.IMAGE_BANK_OLDEST;
    protected int gpioMiso = Statics.GPIO_P0_5;
    protected int gpioMosi = Statics.GPIO_P0_6;
    protected int gpioCs = Statics.GPIO_P0_3;
    protected int gpioSck = Statics.GPIO_P0_0;

    /**
     * Index of the block being sent and of the next 20-byte chunk within it. chunkCounter is -1
     * between blocks.
     */
    protected int blockCounter = 0;
    protected int chunkCounter = -1;
    /**
     * Set once PATCH_LEN has been written for the shorter final block, or when the whole image
     * fits in one block, so that write happens only once.
     */
    protected boolean preparedForLastBlock = false;
    protected boolean lastBlockSent = false;
    protected boolean endSignalSent = false;
    protected boolean rebootsignalSent = false;
    /**
     * Raised only by sendRebootSignal and read back through isRefreshPending. Only
     * setRefreshPending clears it.
     */
    protected boolean refreshPending = false;
    /**
     * Latched by onError. After that, step broadcasts are ignored and no further error is
     * reported, and this class never resets it.
     */
    protected boolean hasError = false;

    public BluetoothManager(Activity activity, String hardware) {
        this.activity = activity;
        this.hardware = hardware;
    }

    public abstract void processStep(Intent intent);

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public boolean isRebootsignalSent() {
        return rebootsignalSent;
    }

    /**
     * 按硬件设置存储参数并载入镜像. 所有型号用外部 SPI flash, 最旧的镜像区, 240 字节一块.
     */
    public void initParameterSettings(String hardware, String productType, int oldVersion) {
        this.hardware = hardware;
        this.productType = productType;
        this.oldVersion = oldVersion;
        // These three settings are reset on every call whatever the hardware, product type or
        // version. Those arguments are only stored and logged.
        memoryType = Statics.MEMORY_TYPE_EXTERNAL_SPI;
        imageBank = Statics.IMAGE_BANK_OLDEST;
        fileBlockSize = Statics.DEFAULT_FILE_BLOCK_SIZE;
        // image is null if the resource cannot be read, and step 4 then reports
        // SPOTAR_INVAL_IMG_SIZE.
        image = loadImage(R.raw.suota_image);
        LogUtils.i(TAG, "initParameterSettings " + hardware + " " + productType + " " + oldVersion
                + " image=" + (image == null ? -1 : image.length));
    }

    protected byte[] loadImage(int resId) {
        try (InputStream in = activity.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The loop stops on end of stream (-1), and a read of 0 would also stop it.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] raw = out.toByteArray();
            // 镜像后加一个 XOR 校验字节, 设备收到结束信号时核对
            byte crc = 0;
            // Example: the bytes 0x01, 0x02, 0x04 XOR to 0x07, which is appended as a fourth byte.
            // This extra byte counts toward the length that is sent in blocks.
            for (byte b : raw) {
                crc ^= b;
            }
            byte[] withCrc = Arrays.copyOf(raw, raw.length + 1);
            withCrc[raw.length] = crc;
            return withCrc;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读队列里的下一个特征值 (设备信息等); 读完的回调再发广播, processStep 收到后接着读.
     */
    public void readNextCharacteristic() {
        // Without a connection the queue is left untouched. An empty queue ends the chain of reads
        // quietly.
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * 刷新系统缓存的 GATT 服务 (隐藏方法 BluetoothGatt.refresh).
     */
    public static boolean refresh(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            // Looked up by name at run time because refresh is not part of the public
            // BluetoothGatt API. Any failure, including a missing method, yields false.
            Method localMethod = gatt.getClass().getMethod("refresh");
            return (Boolean) localMethod.invoke(gatt);
        } catch (Exception e) {
            LogUtils.i(TAG, "refresh failed " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------- SUOTA steps

    /**
     * 一次广播对应的处理, SuotaManager 和 GPSSuotaManager 共用.
     */
    protected void processSuotaStep(Intent intent) {
        int step = intent.getIntExtra("step", -1);
        int error = intent.getIntExtra("error", -1);
        int memDevValue = intent.getIntExtra("memDevValue", -1);
        // The error is checked first, so an intent carrying an error is never treated as a step.
        // Both ERROR_COMMUNICATION and device status codes arrive here.
        if (error != -1) {
            onError(error);
            return;
        }
        // Read results only continue the read chain and never advance the upload.
        if (intent.hasExtra("characteristic")) {
            LogUtils.i(TAG, "read " + intent.getStringExtra("characteristic") + " = " + intent.getStringExtra("value"));
            readNextCharacteristic();
            return;
        }
        if (intent.getBooleanExtra("chunkWritten", false)) {
            // 块内的下一个 20 字节
            if (chunkCounter != -1) {
                sendBlock();
            }
            return;
        }
        if (hasError) {
            return;
        }
        LogUtils.i(TAG, "processStep " + step);
        switch (step) {
            case Statics.STEP_SERVICES_DISCOVERED:
                characteristicsQueue.clear();
                initMainScreen();
                break;
            case Statics.STEP_ENABLE_NOTIFICATIONS:
                enableNotifications();
                break;
            case Statics.STEP_SET_MEM_DEV:
                setSpotaMemDev();
                break;
            case Statics.STEP_SET_GPIO_MAP:
                // Step 3 acts only on the IMG_STARTED notification, which carries memDevValue. A
                // step 3 intent without it does nothing.
                if (memDevValue == Statics.SPOTAR_IMG_STARTED) {
                    setSpotaGpioMap();
                }
                break;
            case Statics.STEP_SET_PATCH_LEN:
                if (image == null) {
                    onError(Statics.SPOTAR_INVAL_IMG_SIZE);
                    return;
                }
                // Example with the 240-byte default block: a 200-byte image writes PATCH_LEN 200
                // here and marks the last block as prepared, so step 5 sends it directly.
                if (image.length <= fileBlockSize) {
                    preparedForLastBlock = true;
                }
                setPatchLength(Math.min(fileBlockSize, image.length));
                break;
            case Statics.STEP_SEND_BLOCK:
                if (image == null) {
                    return;
                }
                // After the data, step 5 arrives twice more: first it sends the end signal, then
                // the reboot signal. endSignalSent must be tested before lastBlockSent, because
                // both are true at the reboot stage.
                if (endSignalSent) {
                    sendRebootSignal();
                } else if (lastBlockSent) {
                    sendEndSignal();
                } else {
                    // Example: a 500-byte image sends the blocks at 0 and 240 in full. At
                    // blockCounter 2, remaining is 20, below 240, so PATCH_LEN is first rewritten
                    // to 20, and that write's callback returns here to send the 20 bytes.
                    int remaining = image.length - blockCounter * fileBlockSize;
                    if (remaining < fileBlockSize && !preparedForLastBlock) {
                        // 最后一块不足一块: 先改 PATCH_LEN, 写完回调再到第 5 步
                        preparedForLastBlock = true;
                        setPatchLength(remaining);
                    } else {
                        sendBlock();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 服务已发现: 调页面的 public initMainScreen() (DeviceListActivity, NewDeviceListActivity,
     * DeviceGPSV2FOTANBActivity 都有), 由页面把要读的特征值放进 characteristicsQueue.
     */
    protected void initMainScreen() {
        try {
            // Found by reflection, so any page with a public no-argument initMainScreen works. A
            // page without one only logs an error.
            Method method = activity.getClass().getMethod("initMainScreen");
            method.invoke(activity);
        } catch (Exception e) {
            LogUtils.e(TAG, "initMainScreen failed " + e);
        }
    }

    protected BluetoothGattCharacteristic getSpotaCharacteristic(java.util.UUID uuid) {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        if (gatt == null) {
            return null;
        }
        // The older service UUID is tried first, then the newer one. A device exposing neither
        // yields null, which callers turn into ERROR_COMMUNICATION.
        BluetoothGattService service = gatt.getService(Statics.SPOTA_SERVICE_UUID_OLD);
        if (service == null) {
            service = gatt.getService(Statics.SPOTA_SERVICE_UUID_NEW);
        }
        return service == null ? null : service.getCharacteristic(uuid);
    }

    protected void enableNotifications() {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        BluetoothGattCharacteristic status = getSpotaCharacteristic(Statics.SPOTA_SERV_STATUS_UUID);
        if (gatt == null || status == null) {
            onError(ERROR_COMMUNICATION);
            return;
        }
        // Enabling notifications locally is not enough: the client configuration descriptor must
        // also be written, and its write callback is what moves the flow to step 2.
        gatt.setCharacteristicNotification(status, true);
        BluetoothGattDescriptor descriptor = status.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID);
        if (descriptor == null) {
            onError(ERROR_COMMUNICATION);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    protected void setSpotaMemDev() {
        // Memory type goes in the top byte and the image bank in the low byte. 0x13 << 24 | 0
        // gives 0x13000000 for external SPI and the oldest bank.
        int memType = (memoryType << 24) | imageBank;
        LogUtils.i(TAG, "setSpotaMemDev " + Integer.toHexString(memType));
        writeInt(Statics.SPOTA_MEM_DEV_UUID, memType, BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    protected void setSpotaGpioMap() {
        // One pin per byte, MISO highest, so 0x05, 0x06, 0x03 and 0x00 give 0x05060300.
        int gpioMap = (gpioMiso << 24) | (gpioMosi << 16) | (gpioCs << 8) | gpioSck;
        LogUtils.i(TAG, "setSpotaGpioMap " + Integer.toHexString(gpioMap));
        writeInt(Statics.SPOTA_GPIO_MAP_UUID, gpioMap, BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    protected void setPatchLength(int length) {
        LogUtils.i(TAG, "setPatchLength " + length);
        // UINT16 limits the length to 65535, well above the 240-byte default block.
        writeInt(Statics.SPOTA_PATCH_LEN_UUID, length, BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    /**
     * 发当前块的下一个 20 字节; 块的最后一包发出后等设备通知 CMP_OK (第 5 步).
     */
    protected void sendBlock() {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        BluetoothGattCharacteristic patchData = getSpotaCharacteristic(Statics.SPOTA_PATCH_DATA_UUID);
        if (gatt == null || patchData == null || image == null) {
            onError(ERROR_COMMUNICATION);
            return;
        }
        // Offsets come from the counters alone. The last block may be shorter than fileBlockSize.
        int blockStart = blockCounter * fileBlockSize;
        int blockLength = Math.min(fileBlockSize, image.length - blockStart);
        if (chunkCounter == -1) {
            chunkCounter = 0;
        }
        int chunkStart = chunkCounter * Statics.FILE_CHUNK_SIZE;
        // Example: a 240-byte block takes chunkCounter 0 through 11 at 20 bytes each, while a
        // 20-byte final block is a single chunk.
        int chunkLength = Math.min(Statics.FILE_CHUNK_SIZE, blockLength - chunkStart);
        byte[] chunk = Arrays.copyOfRange(image, blockStart + chunkStart, blockStart + chunkStart + chunkLength);
        chunkCounter++;
        // After the block's last chunk, the counters move to the next block and progress is
        // reported before this write is queued.
        if (chunkStart + chunkLength >= blockLength) {
            // 块发完
            chunkCounter = -1;
            blockCounter++;
            if (blockCounter * fileBlockSize >= image.length) {
                lastBlockSent = true;
            }
            // Computed in long after the bounded product, so multiplying by 100 cannot overflow.
            // For example, 240 of 500 bytes gives 48.
            int progress = (int) ((long) Math.min(blockCounter * fileBlockSize, image.length) * 100 / image.length);
            // 100 只在发出重启信号后报告
            sendProgress(Math.min(progress, 99));
        }
        // Chunks use write without response, while writeInt sets the default write type for the
        // other characteristics.
        patchData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        patchData.setValue(chunk);
        gatt.writeCharacteristic(patchData);
    }

    protected void sendEndSignal() {
        LogUtils.i(TAG, "sendEndSignal");
        // Set before the write, so the next step 5 sends the reboot signal instead.
        endSignalSent = true;
        writeInt(Statics.SPOTA_MEM_DEV_UUID, Statics.END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    protected void sendRebootSignal() {
        LogUtils.i(TAG, "sendRebootSignal");
        rebootsignalSent = true;
        refreshPending = true;
        writeInt(Statics.SPOTA_MEM_DEV_UUID, Statics.REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32);
        // 100 is reported as soon as the reboot write is queued, without waiting for its callback.
        sendProgress(100);
    }

    protected void writeInt(java.util.UUID uuid, int value, int format) {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        BluetoothGattCharacteristic characteristic = getSpotaCharacteristic(uuid);
        if (gatt == null || characteristic == null) {
            onError(ERROR_COMMUNICATION);
            return;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The integer is stored little-endian from offset 0, so UINT16 240 becomes the bytes F0
        // 00.
        characteristic.setValue(value, format, 0);
        gatt.writeCharacteristic(characteristic);
    }

    protected void sendProgress(int progress) {
        Intent intent = new Intent(Statics.PROGRESS_UPDATE);
        intent.putExtra("progess", progress);
        intent.putExtra("address", getAddress());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * 升级失败: 页面按 "ProgressComplete" 显示失败, 按 "ProgressError" 记录错误.
     */
    protected void onError(int error) {
        // 重启信号发出后设备断开, 之后的状态不算失败
        if (hasError || rebootsignalSent) {
            return;
        }
        // Latched first, so later errors from the same upload are dropped.
        hasError = true;
        LogUtils.i(TAG, "onError " + error);
        Intent complete = new Intent(Statics.PROGRESS_COMPLETE);
        complete.putExtra("address", getAddress());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(complete);
        Intent intent = new Intent(Statics.PROGRESS_ERROR);
        intent.putExtra("title", "SUOTA");
        // The message embeds the raw code, for example "SUOTA error 65535" for
        // ERROR_COMMUNICATION.
        intent.putExtra("msg", "SUOTA error " + error);
        intent.putExtra("device", getAddress());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    protected String getAddress() {
        // Empty when no device was set, so the intents still carry an address.
        return device == null ? "" : device.getAddress();
    }
}
