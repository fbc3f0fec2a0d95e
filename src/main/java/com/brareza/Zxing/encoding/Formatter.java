package com.brareza.Zxing.encoding;

/**
 * This interface will provide a formatter for the encoding information for the QR-Code
 */
interface Formatter {
    /**
     * Format the text to be used in QR-Code
     * @param content Input Content
     * @return Formatted Content
     */
    String format(String content);
}
