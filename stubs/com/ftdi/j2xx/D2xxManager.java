/*
 * Stand-in for FTDI's D2XX driver for Android, which no registry serves, with a simulated LED
 * display as the one device that can be plugged in. Only the members the app calls are here.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

public class D2xxManager {

    public static final byte FT_BITMODE_RESET = 0x00;
    public static final byte FT_PURGE_RX = 0x01;
    public static final byte FT_PURGE_TX = 0x02;

    private static final int FTDI_VENDOR_ID = 0x0403;
    private static final int[] FTDI_PRODUCT_IDS = {0x6001, 0x6010, 0x6011, 0x6014, 0x6015};

    private static D2xxManager s_instance;

    // The simulated display: its USB ids while it is plugged in, everything it has received
    // since then, and the connection opened to it.
    private static boolean s_displayPlugged;
    private static int s_displayVendorId, s_displayProductId;
    private static ByteArrayOutputStream s_displayReceived = new ByteArrayOutputStream();
    private static FT_Device s_connection;

    // Each known pair of USB ids as vendor id << 16 | product id.
    private final Set<Integer> m_knownIds = new HashSet<>();
    private int m_listedCount;

    public static class D2xxException extends Exception {
    }

    /**
     * This stub's node carries no fields, unlike FTDI's D2XX library, whose nodes carry each
     * device's description, serial number and ids.
     */
    public static class FtDeviceInfoListNode {
    }

    private D2xxManager() {
        for (int productId : FTDI_PRODUCT_IDS) {
            m_knownIds.add(FTDI_VENDOR_ID << 16 | productId);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (s_instance == null) {
            s_instance = new D2xxManager();
        }
        return s_instance;
    }

    /**
     * Plugs the simulated display in under the given USB ids, or pulls it out when plugged is
     * false, which ends any connection to it.
     */
    public static synchronized void plugDisplay(boolean plugged, int vendorId, int productId) {
        if (s_connection != null) {
            s_connection.close();
            s_connection = null;
        }
        s_displayPlugged = plugged;
        s_displayVendorId = vendorId;
        s_displayProductId = productId;
        s_displayReceived = new ByteArrayOutputStream();
    }

    /** All bytes the display has received since it was plugged in. */
    public static synchronized byte[] receivedByDisplay() {
        return s_displayReceived.toByteArray();
    }

    public boolean setVIDPID(int vendorId, int productId) {
        synchronized (D2xxManager.class) {
            m_knownIds.add(vendorId << 16 | productId);
            return true;
        }
    }

    /** Counts the devices plugged in whose ids the driver knows: the display, or none. */
    public int createDeviceInfoList(Context context) {
        synchronized (D2xxManager.class) {
            boolean known = m_knownIds.contains(s_displayVendorId << 16 | s_displayProductId);
            m_listedCount = s_displayPlugged && known ? 1 : 0;
            return m_listedCount;
        }
    }

    public int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] deviceList) {
        int count = Math.min(numDevs, m_listedCount);
        for (int i = 0; i < count; i++) {
            // Nodes are filled with empty objects, so the caller learns only how many devices
            // there are, not which.
            deviceList[i] = new FtDeviceInfoListNode();
        }
        return count;
    }

    /** Opens the listed device at the index, or gives null when there is none. */
    public FT_Device openByIndex(Context context, int index) {
        synchronized (D2xxManager.class) {
            if (index < 0 || index >= m_listedCount || !s_displayPlugged) {
                return null;
            }
            if (s_connection != null) {
                s_connection.close();
            }
            s_connection = new FT_Device(s_displayReceived);
            return s_connection;
        }
    }
}
