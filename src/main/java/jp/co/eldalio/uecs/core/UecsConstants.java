/*
 * Holds protocol-wide constants: ports, packet limits, the charset, version strings,
 * sender/receiver and level codes, and the bit layout of the status int. The status word is split
 * into masked areas: user bits 0-11, extension 12-15, mode 16-19, attention 20-25 and alert 26-30.
 */
package jp.co.eldalio.uecs.core;

public class UecsConstants {

  /**
   * The private constructor keeps this holder from being instantiated.
   */
  private UecsConstants() {
  }

  // ポート番号規程

  public static final int DATA_PORT = 16520;

  public static final int SEARCH_PORT = 16521;

  public static final int E10S_PORT = 16525;

  public static final int SCAN_PORT = 16529;

  // 通信関連

  public static final int UDP_PACKET_SIZE = 512;

  public static final int MAX_CCM_SIZE = 480;

  /**
   * ISO-8859-1 maps each byte to exactly one char.
   */
  public static final String DEFAULT_CHARSET = "iso-8859-1";

  // バージョン

  public static final String E10_VERSION = "1.00-E10";

  public static final String E10s_VERSION = "1.00-E10s";

  public static final String DEFAULT_VERSION = E10_VERSION;

  // 送信/受信種別

  public static final char SENDER = 'S';

  public static final char RECEIVER = 'R';

  // 通信種別

  public static final char LEVEL_A = 'A';

  public static final char LEVEL_B = 'B';

  public static final char LEVEL_S = 'S';

  // ステータス関連

  public static final int STATUS_AREA_ALL = 0xffffffff;

  public static final int STATUS_AREA_USER = 0x00000fff;

  public static final int STATUS_AREA_EXTENSION = 0x0000f000;

  public static final int STATUS_AREA_MODE = 0x000f0000;

  public static final int STATUS_AREA_ATTENTION = 0x03f00000;

  public static final int STATUS_AREA_ALERT = 0x7c000000;

  // UECSモード

  public static final int MODE_rcA = 0x00010000;

  public static final int MODE_WEB = 0x00020000;

  public static final int MODE_rcM = 0x00030000;

  public static final int MODE_INTERLOCK = 0x00040000;

  public static final int MODE_OUTAGE = 0x00050000;

  public static final int MODE_STANDALONE = 0x00060000;

  /**
   * Autonomy is mode value zero, so a status with no mode bits set reads as autonomy.
   */
  public static final int MODE_AUTONOMY = 0x00000000;

  // UECSステータス

  public static final int STATUS_NORMAL = 0x00000000;

  /**
   * The attention flags are single bits 20, 21 and 22 inside STATUS_AREA_ATTENTION, so they can be
   * combined.
   */
  public static final int STATUS_ATTENTION_CCM_RECV_ERROR = 0x00100000;

  public static final int STATUS_ATTENTION_CCM_SEND_ERROR = 0x00200000;

  public static final int STATUS_ATTENTION_DEVICE_ERROR = 0x00400000;

  /**
   * The alert flags are bits 26 and 27 inside STATUS_AREA_ALERT.
   */
  public static final int STATUS_ALART_INIT_FAILED = 0x04000000;

  public static final int STATUS_ARERT_DEVICE_ERROR = 0x08000000;
}
