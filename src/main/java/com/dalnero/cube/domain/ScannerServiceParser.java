package com.dalnero.cube.domain;

import java.util.UUID;

/**
 * Class to parse the advertisement data for the device's scanner service
 */
public class ScannerServiceParser {
  private final String TAG = ScannerServiceParser .class.getSimpleName();
  //device adv data types
  private static final int SERVICES_MORE_AVAILABLE_16_BIT = 2;
  private static final int SERVICES_COMPLETE_LIST_16_BIT = 3;
  private static final int SERVICES_MORE_AVAILABLE_32_BIT = 4;
  private static final int SERVICES_COMPLETE_LIST_32_BIT = 5;
  private static final int SERVICES_MORE_AVAILABLE_128_BIT = 6;
  private static final int SERVICES_COMPLETE_LIST_128_BIT = 7;

  //state variables
  private int packetLength = 0;
  /**
   * Lazy singleton; decodeDeviceAdvData changes shared fields, so concurrent callers of one parser
   * overwrite each other's result.
   */
  private static ScannerServiceParser mParserInstance = null;
  //required service
  private String mRequiredUUID = null;
  //is valid sensor
  private boolean mIsValidSensor = false;

  /**
   * Constructor for parser class
   */
  public ScannerServiceParser() {
  }

  /**
   * Returns an instance of the parser
   *
   * @return
   */
  public static synchronized ScannerServiceParser getParser() {
    if (null == mParserInstance) {
      mParserInstance = new ScannerServiceParser();
    }
    return mParserInstance;
  }


  public boolean isValidSensor() {
    return mIsValidSensor;
  }

  /**
   * Decodes the advertisement data, comparing advertised service UUIDs with
   * the service UUID provided
   *
   * @param data
   * @param srvc_uuid
   * @throws Exception
   */
  public void decodeDeviceAdvData(byte[] data, UUID srvc_uuid) throws Exception {
    int index = 0;
    int element_len = 0;
    byte type = 0;
    mIsValidSensor = false;
    mRequiredUUID = srvc_uuid.toString();
    //return if data is not good to continue decoding
    if (null == data) {
      return;
    }
    packetLength = data.length;
    while (index < packetLength) {
      element_len = data[index++] & 0xff;
      // A zero length marks padding at the end of a record, so decoding stops there.
      if (element_len == 0 || index >= packetLength) {
        break;
      }
      type = data[index];
      switch (type) {
        case SERVICES_COMPLETE_LIST_16_BIT:
        case SERVICES_MORE_AVAILABLE_16_BIT:
          // Element length counts the type byte, so UUIDs occupy index+1 up to index+element_len.
          for (int i = index + 1; i < index + element_len - 1; i += 2) {
            decodeService16BitUUID(data, i, 2);
          }
          break;

        case SERVICES_COMPLETE_LIST_32_BIT:
        case SERVICES_MORE_AVAILABLE_32_BIT:
          for (int i = index + 1; i < index + element_len - 1; i += 4) {
            decodeService32BitUUID(data, i, 4);
          }
          break;

        case SERVICES_COMPLETE_LIST_128_BIT:
        case SERVICES_MORE_AVAILABLE_128_BIT:
          for (int i = index + 1; i < index + element_len - 1; i += 16) {
            decodeService128BitUUID(data, i, 16);
          }
          break;

        default:
          break;
      }
      index += element_len;
    }
  }


  /**
   * Compares a 16 bit advertised service UUID with the service uuid provided
   *
   * @param data
   * @param offset
   * @param len
   * @throws Exception
   */
  private void decodeService16BitUUID(byte[] data, int offset, int len) throws Exception {
    if (offset + 1 >= data.length) {
      return;
    }
    // Padded to four hex digits, e.g. 0x0A1B -> "0a1b", to equal the four-digit part taken from
    // the UUID.
    String s = String.format("%04x", decodeUuid16(data, offset));
    String u = mRequiredUUID.substring(4, 8);

    if (s.equals(u)) {
      mIsValidSensor = true;

		}

  }


  /**
   * Compares the 16 bit part of a 32 bit advertised service UUID with the
   * service uuid provided
   *
   * @param data
   * @param offset
   * @param len
   * @throws Exception
   */
  private void decodeService32BitUUID(byte[] data, int offset, int len) throws Exception {
    if (offset + len - 3 >= data.length) {
      return;
    }

    // Reads bytes offset and offset+1 of the little-endian UUID (len-4 is 0 here).
    String s = String.format("%04x", decodeUuid16(data, offset + len - 4));

    String u = mRequiredUUID.substring(4, 8);
    if (s.equals(u)) {
      mIsValidSensor = true;
    }

  }

  /**
   * Compares the 16 bit part of a 128 bit advertised service UUID with the
   * service uuid provided
   *
   * @param data
   * @param offset
   * @param len
   * @throws Exception
   */
  private void decodeService128BitUUID(byte[] data, int offset, int len) throws Exception {
    if (offset + len - 3 >= data.length) {
      return;
    }
    // The 16-bit part of a 128-bit UUID sits at bytes 12-13 of the little-endian value, which is
    // offset+len-4.
    String s = String.format("%04x", decodeUuid16(data, offset + len - 4));

    String u = mRequiredUUID.substring(4, 8);
    if (s.equals(u)) {
      mIsValidSensor = true;
    }
  }

  /**
   * Decodes a 16 bit advertised service UUID
   *
   * @param data
   * @param pos
   * @return
   */
  private static int decodeUuid16(byte[] data, int pos) {
    int uuid16_val;
    // Little-endian: low byte first. E.g. bytes 0x0D,0x18 -> 0x180D.
    uuid16_val = (data[pos + 0] & 0x0ff);
    uuid16_val |= (data[pos + 1] & 0x0ff) << 8;
    return uuid16_val;
  }

}
