/*
 * Three open or close choices, each with an int code from getValue. The codes do not follow the
 * order of declaration, since OPEN_EVERY_TIME_ASK is 0.
 */
package com.selvero.xyxpos.dms.bean;

public enum OpenStatus {
  /**
   * 一直开启
   */
  OPEN_ALWAYS(1),
  /**
   * 一直关闭
   */
  CLOSE_ALWAYS(2),


  /**
   * 每次打开时再次询问
   */
  OPEN_EVERY_TIME_ASK(0);
  private final int value;

  OpenStatus(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
