/*
 * Copies a screen capture Image from its first plane into an ARGB_8888 Bitmap, removing row and
 * pixel padding. copy reads the plane's strides and buffer and hands them to copyRgba, which
 * checks the layout and packs the four bytes of each pixel contiguously.
 */
package com.selvero.xyxpos.dms.util;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public final class ScreenImageUtils {
    private ScreenImageUtils() {
    }

    public static Bitmap copy(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        return copyRgba(
                image.getWidth(),
                image.getHeight(),
                plane.getRowStride(),
                plane.getPixelStride(),
                plane.getBuffer());
    }

    static Bitmap copyRgba(int width, int height, int rowStride, int pixelStride,
                           ByteBuffer source) {
        long bytesPerRow = (long) width * pixelStride;
        // The last row needs only its own pixels, not a full stride: width 2, height 2, rowStride
        // 16 and pixelStride 4 require 16 + 4 + 4 = 24 bytes.
        long requiredSource = (long) (height - 1) * rowStride
                + (long) (width - 1) * pixelStride + 4;
        // Computed as a long so that the check below can reject sizes too large for
        // allocateDirect's int capacity.
        long outputBytes = (long) width * height * 4L;
        if (width <= 0 || height <= 0 || pixelStride < 4 || rowStride < bytesPerRow
                || requiredSource > source.limit() || outputBytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("屏幕像素数据无效");
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect((int) outputBytes);
        // A duplicate is moved instead of source, so the caller's buffer position and limit stay
        // untouched.
        ByteBuffer row = source.duplicate();
        for (int y = 0; y < height; y++) {
            int offset = y * rowStride;
            if (pixelStride == 4) {
                // clear resets the limit first, because setting a position past the previous row's
                // limit would throw.
                row.clear();
                row.position(offset);
                row.limit(offset + width * 4);
                pixels.put(row);
            } else {
                // Wider pixels are read with absolute gets of their first four bytes, dropping the
                // padding.
                for (int x = 0; x < width; x++) {
                    int pixelOffset = offset + x * pixelStride;
                    for (int channel = 0; channel < 4; channel++) {
                        pixels.put(source.get(pixelOffset + channel));
                    }
                }
            }
        }
        // flip rewinds to the start so that copyPixelsFromBuffer reads every written pixel.
        pixels.flip();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
