/*
 * Drives a text display attached through an FTDI USB serial link: it opens the first device the
 * D2xx library lists, configures it through SetConfig at 9600 baud with 8 data bits, and sends the
 * typed text as one framed packet. Opening is triggered from onStart, onResume, the Open button,
 * USB-attach broadcasts and new intents. Closing is triggered from onStop, the Exit button and
 * detach broadcasts. Once the device is open, a background Runnable polls its receive queue and
 * hands each chunk to the main-thread Handler, which colours a view green when the chunk contains
 * "OK!" and red otherwise. The volatile flag m_bThreadIsStopped ends that loop and tells
 * openDevice whether a new loop must be started, while m_ftDev serves as the lock between reads,
 * writes and reopening.
 */
package com.dr.livedisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dr.livedisplay.fragments.Instructions1Fragment;
import com.dr.livedisplay.fragments.Instructions2Fragment;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared library handle set in onCreate; it stays null if the library could not be obtained,
     * and openDevice then shows a no-device toast.
     */
    public static D2xxManager m_ftD2xx = null;

    /**
     * Chooses which view the Handler colours for a reply: the display text while true, the Send
     * button once send() has run; setFastMode sets it directly.
     */
    private boolean m_isNotPressedSendButton = true;
    /**
     * Text shown on the display view when a reply arrives; sendToDisplay rebuilds it with a space
     * before each entry, e.g. " AB" for the text AB.
     */
    private String m_strOutput;

    /**
     * Holds the byte[] segments of the packet being sent, in wire order; cleared at the start of
     * each sendToDisplay.
     */
    private ArrayList m_aListOutString;

    private Button m_btSet1, m_btSet2, m_btExit, m_btSend, m_btOpen;
    private TextView m_txtDisplay, m_editFontDisplay, m_txtVersion;
    private CheckBox m_checkBigFont;

    Instructions1Fragment m_fragIns1;
    Instructions2Fragment m_fragIns2;

    private static final String TAG = "MainActivity";

    private FT_Device m_ftDev;

    /**
     * Upper bound for one read; a larger queue is drained over several loop passes.
     */
    static final int m_nREADBUF_SIZE = 256;
    int m_nReadSize = 0;
    /**
     * True while no read loop runs; volatile so the loop thread sees closeDevice or onDestroy
     * setting it. openDevice starts a new loop only while it is true.
     */
    volatile boolean m_bThreadIsStopped = true;

    /**
     * Buffers reused by every read pass; only the loop thread writes them.
     */
    byte[] m_abrbuf = new byte[m_nREADBUF_SIZE];
    char[] m_acrbuf = new char[m_nREADBUF_SIZE];

    /**
     * Opens the device when a USB device is attached and closes it on detach, showing a toast for
     * each; registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver m_recUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(strAction)) {
                Toast.makeText(MainActivity.this, "USB attached", Toast.LENGTH_SHORT).show();
                openDevice();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(strAction)) {
                Toast.makeText(MainActivity.this, "USB detached", Toast.LENGTH_SHORT).show();
                closeDevice();
            }
        }
    };

    /**
     * Runs on the main thread for each chunk the read loop received; each chunk is tested on its
     * own for "OK!", and the display text is refreshed either way.
     */
    Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String stReadString;
            stReadString = (String) msg.obj;
            if (stReadString.indexOf("OK!") != -1) {
                if (m_isNotPressedSendButton)
                    m_txtDisplay.setBackgroundColor(Color.GREEN);
                else
                    m_btSend.setBackgroundColor(Color.GREEN);
            } else {
                if (m_isNotPressedSendButton)
                    m_txtDisplay.setBackgroundColor(Color.RED);
                else
                    m_btSend.setBackgroundColor(Color.RED);
            }
            m_txtDisplay.setText(m_strOutput);
        }
    };

    /**
     * Polls the queue until the stop flag is set; each pass holds the m_ftDev lock, so
     * sendToDisplay's writes and openDevice's reassignment do not interleave with a read.
     */
    private Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            int i;
            int nLength;

            // Marks the loop as running, so later openDevice calls only return while it runs.
            m_bThreadIsStopped = false;

            while (true) {
                if (m_bThreadIsStopped) {
                    break;
                }

                synchronized (m_ftDev) {
                    nLength = m_ftDev.getQueueStatus();
                    if (nLength > 0) {
                        m_nReadSize = nLength;
                        // Caps the read, e.g. with 300 queued bytes it reads 256 now and the
                        // remaining 44 on the next pass.
                        if (m_nReadSize > m_nREADBUF_SIZE) {
                            m_nReadSize = m_nREADBUF_SIZE;
                        }
                        m_ftDev.read(m_abrbuf, m_nReadSize);

                        for (i = 0; i < m_nReadSize; i++) {
                            // Each byte is cast straight to char, so bytes up to 0x7F keep their
                            // ASCII value, while higher ones, being negative as Java bytes, become
                            // chars from 0xFF80 upward.
                            m_acrbuf[i] = (char) m_abrbuf[i];
                        }

                        // The handler gets a copy of the bytes read, so a later read cannot change
                        // them before it runs on the main thread.
                        final String stRead = String.copyValueOf(m_acrbuf, 0, m_nReadSize);
                        // Posts a Runnable that then queues a message carrying the chunk as obj,
                        // so handleMessage receives it a main-loop turn later.
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msgReadData = m_handler.obtainMessage(0, stRead);
                                m_handler.sendMessage(msgReadData);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Covers an attach intent delivered to the already running activity; detach is handled only by
     * the receiver.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String strAction = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(strAction)) {
            openDevice();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // If this fails, the error is only logged, m_ftD2xx stays null and openDevice opens
            // nothing.
            m_ftD2xx = D2xxManager.getInstance(this);
            SetupD2xxLibrary();
        } catch (D2xxManager.D2xxException ex) {
            Log.e(TAG, ex.toString());
        }

        // Listens for attach and detach while the activity exists, from onCreate until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        registerReceiver(m_recUsbReceiver, filter);

        m_btSet1 = findViewById(R.id.btSet1);
        m_btSet2 = findViewById(R.id.btSet2);
        m_btExit = findViewById(R.id.btExit);
        m_btSend = findViewById(R.id.btSend);
        m_editFontDisplay = findViewById(R.id.editFontDisplay);
        m_checkBigFont = findViewById(R.id.checkBigFont);
        m_btOpen = findViewById(R.id.btOpen);
        m_txtDisplay = findViewById(R.id.txtDisplay);

        // Both fragments are created once and reused each time Set1 or Set2 swaps them in.
        m_fragIns1 = new Instructions1Fragment();
        m_fragIns2 = new Instructions2Fragment();
        m_txtVersion = findViewById(R.id.txtVersion);

        setDefaultFragment(m_fragIns1);

        // Exit closes the device before finishing; it is enabled only while connected.
        m_btExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeDevice();
                finish();
            }
        });

        m_btSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });

        m_btSet1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replaceFragment(m_fragIns1);
            }
        });

        m_btSet2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replaceFragment(m_fragIns2);
            }
        });

        m_btOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDevice();
            }
        });

        // Must exist before Send can be pressed; sendToDisplay clears and refills it.
        m_aListOutString = new ArrayList<byte[]>();

        // Starts in the disconnected state: Open enabled, Send and Exit disabled.
        updateView(false);

        setVersion();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Also called from onResume; openDevice only reconfigures and starts a loop while none
        // runs.
        openDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        openDevice();
    }

    @Override
    public void onStop() {
        // Closing here stops the read loop and releases the device whenever the activity stops;
        // onStart opens it again.
        closeDevice();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Sets the loop flag and removes the receiver, so no attach broadcast reaches the
        // destroyed activity.
        m_bThreadIsStopped = true;

        unregisterReceiver(m_recUsbReceiver);
        super.onDestroy();
    }

    /**
     * The loop sees the flag at the start of its next pass; the device is closed right away,
     * without waiting for that pass.
     */
    private void closeDevice() {
        m_bThreadIsStopped = true;
        updateView(false);
        if (null != m_ftDev) {
            m_ftDev.close();
        }
    }

    /**
     * Shows the package's versionName; any failure is only printed and leaves the label as the
     * layout set it.
     */
    private void setVersion() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String currentVersionName = packageInfo.versionName;
            m_txtVersion.setText(currentVersionName);

        } catch (Exception ex)

        {
            ex.printStackTrace();
        }
    }

    private void setDefaultFragment(Fragment fragment) {

        replaceFragment(fragment);
    }

    /**
     * Swaps the fragment shown in fragmentLayout; commit schedules the change rather than applying
     * it at once.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragmentLayout, fragment);
        transaction.commit();
    }

    /**
     * Enables Open only while disconnected and Send and Exit only while connected, and forwards
     * the state to both fragments.
     */
    private void updateView(boolean isConnected) {
        if (isConnected) {
            m_btOpen.setEnabled(false);
            m_fragIns1.updateView(true);
            m_fragIns2.updateView(true);
            m_btSend.setEnabled(true);
            m_btExit.setEnabled(true);
        } else {
            m_btOpen.setEnabled(true);
            m_fragIns1.updateView(false);
            m_fragIns2.updateView(false);
            m_btSend.setEnabled(false);
            m_btExit.setEnabled(false);
        }
    }

    /**
     * Maps caller codes to library values and applies them in order: bit mode reset, baud rate,
     * data characteristics, then flow control. When the device is not open, it only logs.
     */
    public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        byte stop = 0;
        byte par = 0;
        byte databits = 8;
        if (!m_ftDev.isOpen()) {
            Log.e(TAG, "SetConfig: device not open");
            return;
        }
        m_ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
        m_ftDev.setBaudRate(baud);

        // Only 7 and 8 are accepted; any other value falls back to 8.
        switch (dataBits) {
            case 7:
                databits = 7;
                break;
            case 8:
                databits = 8;
                break;
            default:
                databits = 8;
                break;
        }

        // Caller code 1 becomes library value 0 and code 2 stays 2; any other code is treated as
        // 1.
        switch (stopBits) {
            case 1:
                stop = 0;
                break;
            case 2:
                stop = 2;
                break;
            default:
                stop = 0;
                break;
        }

        // Codes 0 to 4 pass through unchanged; others become 0.
        switch (parity) {
            case 0:
                par = 0;
                break;
            case 1:
                par = 1;
                break;
            case 2:
                par = 2;
                break;
            case 3:
                par = 3;
                break;
            case 4:
                par = 4;
                break;
            default:
                par = 0;
                break;
        }

        m_ftDev.setDataCharacteristics(databits, stop, par);

        short flowCtrlSetting;
        // Codes 1, 2 and 3 select the single flag values 0x100, 0x200 and 0x400; 0 and unknown
        // codes give 0.
        switch (flowControl) {
            case 0:
                flowCtrlSetting = 0;
                break;
            case 1:
                flowCtrlSetting = 0x100;
                break;
            case 2:
                flowCtrlSetting = 0x200;
                break;
            case 3:
                flowCtrlSetting = 0x400;
                break;
            default:
                flowCtrlSetting = 0;
                break;
        }

        // XON / XOFF characters
        m_ftDev.setFlowControl(flowCtrlSetting, (byte) 0x0b, (byte) 0x0d);
    }

    /**
     * Has two paths. If m_ftDev is already open, it only sets up while no loop runs. Otherwise it
     * enumerates the devices, opens the first one and does the same setup. Setup order is UI
     * update, configuration, purge of both buffers, restart of the library's input task, then
     * start of the read loop.
     */
    private void openDevice() {
        if (m_ftDev != null) {
            if (m_ftDev.isOpen()) {
                if (m_bThreadIsStopped) {
                    updateView(true);
                    SetConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                    // Clears both transmit and receive buffers so stale bytes are not taken for a
                    // reply.
                    m_ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
                    m_ftDev.restartInTask();
                    new Thread(mLoop).start();
                }
                return;
            }
        }
        if (m_ftD2xx == null) {
            Toast.makeText(this, "No Connected Device", Toast.LENGTH_SHORT).show();
            return;
        }
        int devCount;
        // Enumeration must precede openByIndex; index 0 means the first listed device is the one
        // opened.
        devCount = m_ftD2xx.createDeviceInfoList(this);
        Log.d(TAG, "Device number : " + Integer.toString(devCount));

        D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
        m_ftD2xx.getDeviceInfoList(devCount, deviceList);

        if (devCount <= 0) {
            Toast.makeText(this, "No Connected Device", Toast.LENGTH_SHORT).show();
            return;
        }

        if (m_ftDev == null) {
            m_ftDev = m_ftD2xx.openByIndex(this, 0);
        } else {
            // Locking the current object waits for an in-progress read pass to finish before the
            // field points to the newly opened device.
            synchronized (m_ftDev) {
                m_ftDev = m_ftD2xx.openByIndex(this, 0);
            }
        }
        // If opening failed, no setup runs and the UI stays disconnected.
        if (m_ftDev.isOpen()) {
            if (m_bThreadIsStopped) {
                updateView(true);
                SetConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                m_ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
                m_ftDev.restartInTask();
                new Thread(mLoop).start();
            }
        }
    }

    public void setFastMode(boolean mode) {
        m_isNotPressedSendButton = mode;
    }

    /**
     * Builds one entry for sendToDisplay: index 0 holds the text, 1 the font code, 2 the line
     * code. Empty text returns before any colour change or flag update.
     */
    public void send() {
        String stMessage;
        stMessage = m_editFontDisplay.getText().toString();

        if (stMessage.isEmpty())
            return;
        // Yellow marks a pending send; the Handler turns the button green or red when a reply
        // arrives.
        m_btSend.setBackgroundColor(Color.YELLOW);

        // From now on, replies colour the Send button instead of the display text.
        m_isNotPressedSendButton = false;

        byte[] baNormalFont = {(byte) 0xD6, (byte) '0'};
        byte[] baBigFont = {(byte) 0xD6, (byte) '1'};
        byte[] baLine = {(byte) 0x22};

        // Encodes the text as ISO-8859-7, one byte per character; characters outside that set are
        // replaced by the charset's replacement byte.
        byte[] btArray = m_editFontDisplay.getText().toString().getBytes(Charset.forName("ISO8859_7"));

        ArrayList[] alListTextData = new ArrayList[1];
        alListTextData[0] = new ArrayList<>();
        alListTextData[0].add(btArray);  // text
        // The checkbox selects which two-byte font code is stored after the text.
        if (m_checkBigFont.isChecked())
            alListTextData[0].add(baBigFont);
        else
            alListTextData[0].add(baNormalFont);
        alListTextData[0].add(baLine);

        sendToDisplay(alListTextData);
    }

    /**
     * Frames the entries into one packet: a start marker, then per entry a text marker, index,
     * line code, font code, text and end-of-data byte, then an end marker. Each entry must hold
     * byte[] at indexes 0 to 2, and they are sent in reverse of that order. A null device returns
     * silently.
     */
    public void sendToDisplay(ArrayList[] alListTextData) {
        if (m_ftDev == null) {
            return;
        }

        m_aListOutString.clear();

        m_strOutput = "";
        byte[] baIndex = {0x30};
        byte[] baMoveCode = {0x01, 0x55, (byte) 0xAA, 0x00, (byte) 0xA1};

        byte[] baStartBlock = {0x02};
        byte[] baTextBlock = {0x01};
        byte[] baEndBlock = {0x04};
        byte[] baEndData = {0x00};

        m_aListOutString.add(baStartBlock); // add start data block

        for (int i = 0; i < alListTextData.length; i++) {
            m_aListOutString.add(baTextBlock); // add text block marker
            m_aListOutString.add(baIndex); // add text index

            m_aListOutString.add((byte[]) (alListTextData[i].get(2))); // add line code
            m_aListOutString.add((byte[]) (alListTextData[i].get(1))); // add font size
            m_aListOutString.add((byte[]) (alListTextData[i].get(0))); // add text line to send

            m_aListOutString.add(baEndData); // add end of data
            m_strOutput = m_strOutput + " " + new String((byte[]) (alListTextData[i].get(0)), Charset.forName("ISO8859_7"));
        }

        m_aListOutString.add(baEndBlock); // add end data block


        // Worked example: text "AB" with a font code gives 1 start + 1 marker + 1 index + 1 line +
        // 2 font + 2 text + 1 end-of-data + 1 end = 10 bytes.
        int ilength = 0;
        // Find data length - need for header!
        for (int i = 0; i < m_aListOutString.size(); i++) {
            ilength = ilength + ((byte[]) m_aListOutString.get(i)).length;
        }
        // The last header byte is the move code length plus the data length, 5 + 10 = 15 in the
        // example; the byte cast keeps only the low 8 bits, so 300 would be sent as 44.
        byte[] baStartHeaderCode = {(byte) 0xCA, 0x00, 0x00, 0x00, (byte) (baMoveCode.length + ilength)};

        // The full header is the five start bytes followed by the five move bytes, ten bytes
        // written in one call.
        byte[] baHeaderCode = new byte[baStartHeaderCode.length + baMoveCode.length];
        System.arraycopy(baStartHeaderCode, 0, baHeaderCode, 0, baStartHeaderCode.length);
        System.arraycopy(baMoveCode, 0, baHeaderCode, baStartHeaderCode.length, baMoveCode.length);

        // Holding the device lock keeps the read loop from polling during the whole write
        // sequence, including the pause.
        synchronized (m_ftDev) {
            if (m_ftDev.isOpen()) {
                try {
                    m_ftDev.setLatencyTimer((byte) 16);
                    m_ftDev.write(baHeaderCode, baHeaderCode.length);
                    // The pause separates the header from the body; an interrupt lands in the
                    // catch below, and the body is not sent.
                    Thread.sleep(100);
                    for (int i = 0; i < m_aListOutString.size(); i++) {
                        byte[] baOutText = (byte[]) m_aListOutString.get(i);
                        m_ftDev.write(baOutText, baOutText.length);
                    }
                } catch (Exception ex) {
                    // Write failures are only logged; the Send button keeps its yellow until a
                    // reply arrives.
                    Log.e(TAG, ex.toString());
                }
            } else {
                Toast.makeText(this, "Device is not open", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registers the vendor and product ID pair with the library so it can enumerate this device; a
     * failure is only logged, and onCreate continues.
     */
    private void SetupD2xxLibrary() {
        if (!m_ftD2xx.setVIDPID(0x0403, 0xada1))
            Log.i("m_ftD2xx-java", "setVIDPID Error");
    }
}
