/*
 * Stand-in for the on-device OCR engine (Paddle OCR with its native models), which cannot be had here. It
 * hands the recognition on to Debian's Tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim and
 * tesseract-ocr-eng): its command line reads the image with the chi_sim+eng models and prints the text.
 */
package com.velretix.contacts.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class PaddleOcrEngine {

    private PaddleOcrEngine() {
    }

    /** The text in the image file; throws when the engine cannot run or cannot read the image. */
    public static String recognize(String imagePath) throws IOException {
        Process process = new ProcessBuilder("tesseract", imagePath, "stdout", "-l", "chi_sim+eng").start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException(errors.trim());
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        return text;
    }
}
