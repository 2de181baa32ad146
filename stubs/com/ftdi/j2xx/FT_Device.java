/*
 * Stand-in for FTDI's D2XX device handle, connected to the simulated LED display of
 * D2xxManager. The display takes frames of the five header bytes CA 00 00 00 N followed by N
 * bytes, and answers each whole frame with OK! when the port is set to 9600 baud, 8 data bits,
 * 1 stop bit and no parity and the frame ends with the end-of-block code 04, and with ER!
 * otherwise. Only the members the app calls are here.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class FT_Device {

    private static final int HEADER_LENGTH = 5;

    private final ByteArrayOutputStream m_displayReceived;
    private final ByteArrayOutputStream m_frame = new ByteArrayOutputStream();
    private final ByteArrayOutputStream m_replies = new ByteArrayOutputStream();
    private volatile boolean m_isOpen = true;

    private int m_baudRate;
    private byte m_dataBits, m_stopBits, m_parity;

    FT_Device(ByteArrayOutputStream displayReceived) {
        m_displayReceived = displayReceived;
    }

    public boolean isOpen() {
        return m_isOpen;
    }

    public synchronized void close() {
        m_isOpen = false;
        m_frame.reset();
        m_replies.reset();
    }

    /**
     * Mask and mode are ignored in this stub, which only reports whether the port is open, unlike
     * the library, which sends the bit mode to the chip.
     */
    public boolean setBitMode(byte mask, byte bitMode) {
        return m_isOpen;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        m_baudRate = baudRate;
        return m_isOpen;
    }

    /** stopBits 0 is one stop bit, 2 is two; parity 0 is none. */
    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        m_dataBits = dataBits;
        m_stopBits = stopBits;
        m_parity = parity;
        return m_isOpen;
    }

    /**
     * Flow control and xon/xoff are ignored here and only the open state is reported, unlike the
     * library, which sets them on the chip.
     */
    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return m_isOpen;
    }

    /**
     * The latency is ignored in this stub, unlike the library, which sets it on the chip.
     */
    public boolean setLatencyTimer(byte latency) {
        return m_isOpen;
    }

    /** FT_PURGE_RX drops the replies not read yet, FT_PURGE_TX the part of a frame not yet whole. */
    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) {
            m_replies.reset();
        }
        if ((flags & D2xxManager.FT_PURGE_TX) != 0) {
            m_frame.reset();
        }
        return m_isOpen;
    }

    /** Replies are queued as soon as the display sends them, so there is no read task to restart. */
    public void restartInTask() {
    }

    public synchronized int write(byte[] data, int length) {
        if (!m_isOpen) {
            return -1;
        }
        m_displayReceived.write(data, 0, length);
        for (int i = 0; i < length; i++) {
            // A byte that can't start a frame is dropped.
            if (m_frame.size() == 0 && data[i] != (byte) 0xCA) {
                continue;
            }
            m_frame.write(data[i]);
            byte[] frame = m_frame.toByteArray();
            if (frame.length >= HEADER_LENGTH && frame.length == HEADER_LENGTH + (frame[4] & 0xFF)) {
                boolean portSet = m_baudRate == 9600 && m_dataBits == 8 && m_stopBits == 0 && m_parity == 0;
                String reply = portSet && frame[frame.length - 1] == 0x04 ? "OK!" : "ER!";
                m_replies.write(reply.getBytes(StandardCharsets.US_ASCII), 0, reply.length());
                m_frame.reset();
            }
        }
        return length;
    }

    public synchronized int getQueueStatus() {
        return m_isOpen ? m_replies.size() : -1;
    }

    public synchronized int read(byte[] data, int length) {
        if (!m_isOpen) {
            return -1;
        }
        byte[] replies = m_replies.toByteArray();
        int count = Math.min(length, replies.length);
        System.arraycopy(replies, 0, data, 0, count);
        m_replies.reset();
        m_replies.write(replies, count, replies.length - count);
        return count;
    }
}
