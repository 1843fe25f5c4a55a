package com.dalnero.suta.data;

import java.util.UUID;

/**
 * SUOTA (SPOTA 服务) 的 UUID、广播名和步骤常量.
 * The SPOTA service and characteristic UUIDs are the chip vendor's published over-the-air update
 * profile; the device information characteristics are the Bluetooth SIG ones.
 */
public class Statics {

    // 广播 action, 由 DeviceConnectTask 的 GATT 回调和 BluetoothManager 发出
    public static final String BLUETOOTH_GATT_UPDATE = "BluetoothGattUpdate";
    public static final String PROGRESS_UPDATE = "ProgressUpdate";
    public static final String PROGRESS_COMPLETE = "ProgressComplete";
    public static final String PROGRESS_ERROR = "ProgressError";
    public static final String CONNECTION_STATE_UPDATE = "ConnectionState";

    // SPOTA service: 16-bit 0xFEF5 in the Bluetooth base UUID (advertised by the tag in SUOTA mode)
    public static final UUID SPOTA_SERVICE_UUID_OLD = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    // Second advertised form accepted by the scanners; no public value is known for it, this one is
    // chosen here and only has to match what a tag advertises.
    public static final UUID SPOTA_SERVICE_UUID_NEW = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fc");
    public static final UUID SPOTA_SERVICE_UUID = SPOTA_SERVICE_UUID_OLD;

    public static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    public static final UUID SPOTA_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Device information service
    public static final UUID ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    // 每次写 PATCH_DATA 的字节数, 每块的默认字节数
    public static final int FILE_CHUNK_SIZE = 20;
    public static final int DEFAULT_FILE_BLOCK_SIZE = 240;

    // SUOTA 存储类型 (写 MEM_DEV 的最高字节) 与镜像区
    public static final int MEMORY_TYPE_EXTERNAL_I2C = 0x12;
    public static final int MEMORY_TYPE_EXTERNAL_SPI = 0x13;
    public static final int IMAGE_BANK_OLDEST = 0;
    public static final int IMAGE_BANK_1 = 1;
    public static final int IMAGE_BANK_2 = 2;

    // SPI GPIO (P0_x)
    public static final int GPIO_P0_0 = 0x00;
    public static final int GPIO_P0_3 = 0x03;
    public static final int GPIO_P0_5 = 0x05;
    public static final int GPIO_P0_6 = 0x06;

    // 写 MEM_DEV 的结束和重启信号
    public static final int END_SIGNAL = 0xfe000000;
    public static final int REBOOT_SIGNAL = 0xfd000000;

    // SERV_STATUS 通知值
    public static final int SPOTAR_SRV_STARTED = 0x01;
    public static final int SPOTAR_CMP_OK = 0x02;
    public static final int SPOTAR_SRV_EXIT = 0x03;
    public static final int SPOTAR_CRC_ERR = 0x04;
    public static final int SPOTAR_PATCH_LEN_ERR = 0x05;
    public static final int SPOTAR_EXT_MEM_WRITE_ERR = 0x06;
    public static final int SPOTAR_INT_MEM_ERR = 0x07;
    public static final int SPOTAR_INVAL_MEM_TYPE = 0x08;
    public static final int SPOTAR_APP_ERROR = 0x09;
    public static final int SPOTAR_IMG_STARTED = 0x10;
    public static final int SPOTAR_INVAL_IMG_BANK = 0x11;
    public static final int SPOTAR_INVAL_IMG_HDR = 0x12;
    public static final int SPOTAR_INVAL_IMG_SIZE = 0x13;
    public static final int SPOTAR_INVAL_PRODUCT_HDR = 0x14;
    public static final int SPOTAR_SAME_IMG_ERR = 0x15;
    public static final int SPOTAR_EXT_MEM_READ_ERR = 0x16;

    // 步骤 (BluetoothGattUpdate 的 "step")
    public static final int STEP_SERVICES_DISCOVERED = 0;
    public static final int STEP_ENABLE_NOTIFICATIONS = 1;
    public static final int STEP_SET_MEM_DEV = 2;
    public static final int STEP_SET_GPIO_MAP = 3;
    public static final int STEP_SET_PATCH_LEN = 4;
    public static final int STEP_SEND_BLOCK = 5;
}
