/*
 * Stand-in for AndroidAutoSize (not served by the registries here): the marker of an activity that
 * AutoSize leaves unadapted.
 */
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
