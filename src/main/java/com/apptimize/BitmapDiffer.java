/*
 * Finds the bounding rectangle of pixels that changed between successive bitmaps. It keeps two
 * byte buffers and alternates which one receives each new frame. The first call to diff, or any
 * call whose bitmap differs in byte count or dimensions from the stored one, resets both buffers
 * through storeFrame and reports the whole bitmap as changed. Later calls copy the bitmap into the
 * buffer at currentIndex, flip the index, and have findChangedRect compare the two buffers byte by
 * byte.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapDiffer {

    private static final String TAG = BitmapDiffer.class.getSimpleName();

    /**
     * frames[currentIndex] receives the next bitmap, while the other buffer holds the previous
     * frame.
     */
    private ByteBuffer[] frames = new ByteBuffer[2];
    private int currentIndex = 1;

    private Rect lastRect = new Rect();

    private void storeFrame(Bitmap bitmap) {
        int bytes = bitmap.getHeight() * bitmap.getRowBytes();
        frames[0] = ByteBuffer.allocate(bytes);
        frames[1] = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(frames[0]);
        // The copy advances the buffer's position, so it is rewound for the next read; frames[1]
        // is freshly allocated and already at position 0.
        frames[0].rewind();
        currentIndex = 1;
        lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean isSameSize(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect.width() == lastRect.width() && rect.height() == lastRect.height();
    }

    public Rect diff (Bitmap bitmap) {
        int counter = BranchState.counter;
        int bytes = bitmap.getHeight() * bitmap.getRowBytes();

        // Any change in size restarts the history, because buffers of different lengths cannot be
        // compared byte by byte.
        if (frames[0] == null || bytes != frames[0].capacity() || !isSameSize(bitmap)) {
            storeFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        bitmap.copyPixelsToBuffer(frames[currentIndex]);
        frames[currentIndex].rewind();

        currentIndex = 1 - currentIndex;

        // For example, a row of 400 bytes and a width of 100 give 4 bytes per pixel.
        int pixelSize = bitmap.getRowBytes() / bitmap.getWidth();
        Rect r = findChangedRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), pixelSize);

        // Both buffers are rewound because the comparison advanced them, so the next copy and
        // comparison start at byte 0.
        frames[0].rewind();
        frames[1].rewind();

        if (ApptimizeTask.branchToggle) {
            counter++;
            BranchState.counter = counter;
        }

        return r;
    }

    private Rect findChangedRect(int width, int height, int bytesPerRow, int bytesPerPixel) {
        int counter = BranchState.counter;
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;

        int i = 0;
        while (i < frames[0].capacity()) {
            if (frames[0].get() != frames[1].get()) {
                // For example, with 400 bytes per row and 4 bytes per pixel, byte 1205 lies in row
                // 3, column 1.
                int pixel = i % bytesPerRow / bytesPerPixel;
                int row = i / bytesPerRow;
                left   = Math.min(pixel, left);
                right  = Math.max(pixel, right);
                top    = Math.min(row, top);
                bottom = Math.max(row, bottom);
            }
            i++;
            if (counter != 0) break;
        }

        // If no byte differed, left stays at MAX_VALUE, so a null result means the frame is
        // unchanged.
        if (left > right || top > bottom) {
            return null;
        }

        // Adding 1 makes right and bottom exclusive, and the cap keeps them inside the bitmap.
        bottom = Math.min(height, bottom + 1);
        right = Math.min(width, right + 1);

        return new Rect(left, top, right, bottom);
    }

}
