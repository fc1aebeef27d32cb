/*
 * An empty marker type with no fields, so only its type tells receivers anything.
 */
package com.selvero.xyxpos.dms.bean;

public class ApkInstallStatusCheckEvent {
}
