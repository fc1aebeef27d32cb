package com.selvero.xyxpos.deviceprovidor;

/**
 * One peripheral (printer, second screen and the like) in the peripheral report. The app itself
 * sets no fields; it passes on the beans it is given.
 */
public class PrinterReportBean {
}
