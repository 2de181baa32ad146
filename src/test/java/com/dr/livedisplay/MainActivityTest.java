/*
 * Drives MainActivity through Robolectric against the simulated display in the D2xxManager and
 * FT_Device stubs. Each test plugs the display in or leaves it out, sets up the activity, then
 * clicks buttons or sends USB broadcasts and intents. It checks which buttons are enabled, the
 * latest toast, the bytes the display received and the background colours that signal its reply.
 * The display, its received bytes and its connection are static in D2xxManager, so every activity
 * must be ended through tearDown before the next start. Replies reach the views only as the main
 * looper runs, which is why waitForColour keeps idling it.
 */
package com.dr.livedisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dr.livedisplay.fragments.Instructions1Fragment;
import com.dr.livedisplay.fragments.Instructions2Fragment;
import com.ftdi.j2xx.D2xxManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** What MainActivity and its preset fragments do, with the app started as Robolectric runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start and cleared by tearDown, so tearDown only tears down an activity that is still
     * alive and is harmless when a test has already called it.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Plugs the display in before setup so the activity can find it while starting; the ids 0x0403
     * and 0xada1 are not in the stub's built-in product list, so a connection shows the activity
     * registered them through setVIDPID.
     */
    private MainActivity start(boolean displayPlugged) {
        D2xxManager.plugDisplay(displayPlugged, 0x0403, 0xada1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup posted to the main looper, such as the connection attempt's toast,
        // before the test looks at the screen.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy in that order, as Android would when the activity goes away.
            controller.pause().stop().destroy();
            controller = null;
        }
        // Unplugging closes any open connection and starts a new empty received buffer, so the
        // next test sees a fresh display.
        D2xxManager.plugDisplay(false, 0, 0);
    }

    /**
     * Checks that the open button is enabled exactly when nothing is connected, and that send,
     * exit, btIns1 and btIns16 are enabled exactly when a display is.
     */
    private static void assertConnected(MainActivity activity, boolean connected) {
        assertEquals(!connected, activity.findViewById(R.id.btOpen).isEnabled());
        for (int id : new int[]{R.id.btSend, R.id.btExit, R.id.btIns1, R.id.btIns16}) {
            assertEquals(connected, activity.findViewById(id).isEnabled());
        }
    }

    /**
     * Fills the text field and the big-font box, then clicks send as a user would.
     */
    private static void type(MainActivity activity, String text, boolean bigFont) {
        ((TextView) activity.findViewById(R.id.editFontDisplay)).setText(text);
        ((CheckBox) activity.findViewById(R.id.checkBigFont)).setChecked(bigFont);
        activity.findViewById(R.id.btSend).performClick();
    }

    /**
     * Gives 0 for a view with no plain colour background, so a view that was never coloured reads
     * 0.
     */
    private static int colour(View view) {
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    /** Runs the main looper until the read loop has handed on the display's reply. */
    private static void waitForColour(View view, int colour) throws InterruptedException {
        // Gives the reply up to 500 rounds of 10 ms, about five seconds, and stops early once the
        // colour shows.
        for (int i = 0; i < 500 && colour(view) != colour; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails here if the colour never came within the rounds.
        assertEquals(colour, colour(view));
    }

    /**
     * receivedByDisplay holds every byte since the display was plugged in, so this drops the first
     * count bytes to keep only what a later send wrote.
     */
    private static byte[] receivedSince(int count) {
        byte[] received = D2xxManager.receivedByDisplay();
        return Arrays.copyOfRange(received, count, received.length);
    }

    /** The frame for pages given as text and font digit, each with line code 22. */
    private static byte[] frame(String... pages) {
        // Pages come in pairs of text and font digit, so an odd number of arguments throws at
        // pages[i + 1].
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x02);
        for (int i = 0; i < pages.length; i += 2) {
            // Each page opens with 01 30 22 D6 and then the font digit as its character code, so
            // "0" gives 0x30 and "1" gives 0x31.
            body.writeBytes(new byte[]{0x01, 0x30, 0x22, (byte) 0xD6, (byte) pages[i + 1].charAt(0)});
            // ISO 8859-7 gives each Greek letter one byte, so "ΑΒ" adds two bytes, as "AB" does.
            body.writeBytes(pages[i].getBytes(Charset.forName("ISO8859_7")));
            body.write(0x00);
        }
        // The block ends with 04, the code the simulated display needs before it answers OK!.
        body.write(0x04);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The length byte counts the five bytes 01 55 AA 00 A1 plus the body; for one page "AB" in
        // font 0 the body is 02, five page bytes, 41 42, 00 and 04, ten bytes, so the length is 15
        // (0x0F). The cast to byte wraps any length above 255.
        frame.writeBytes(new byte[]{(byte) 0xCA, 0, 0, 0, (byte) (5 + body.size()), 0x01, 0x55, (byte) 0xAA, 0x00, (byte) 0xA1});
        frame.writeBytes(body.toByteArray());
        return frame.toByteArray();
    }

    @Test
    public void startShowsPresetPage1AndVersion() {
        MainActivity activity = start(false);

        // The first preset page is the fragment shown at start.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout)
                instanceof Instructions1Fragment);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        // Without a display, only the open button is enabled.
        assertConnected(activity, false);
    }

    @Test
    public void startConnectsToThePluggedDisplayOrToastsWithoutOne() throws InterruptedException {
        MainActivity activity = start(true);

        // Setup alone connects to a plugged display.
        assertConnected(activity, true);
        // The display answers OK! only when the port is set as it needs.
        type(activity, "AB", false);
        waitForColour(activity.findViewById(R.id.btSend), Color.GREEN);
        // Ends the first activity and unplugs the display, so the second start finds nothing.
        tearDown();

        activity = start(false);
        // Without a display, setup shows this toast.
        assertEquals("No Connected Device", ShadowToast.getTextOfLatestToast());
        assertConnected(activity, false);
    }

    @Test
    public void openButtonAttachBroadcastAndAttachIntentConnect() {
        // Three ways to connect; each run starts unplugged so the activity begins disconnected,
        // then plugs in before the trigger, so only the trigger can make the connection.
        Consumer<MainActivity> openButton = activity -> activity.findViewById(R.id.btOpen).performClick();
        Consumer<MainActivity> attachBroadcast =
                activity -> activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Consumer<MainActivity> attachIntent =
                activity -> controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        for (Consumer<MainActivity> connect : List.of(openButton, attachBroadcast, attachIntent)) {
            MainActivity activity = start(false);
            D2xxManager.plugDisplay(true, 0x0403, 0xada1);

            connect.accept(activity);
            // Lets the work posted by the click, broadcast or intent run before the check.
            ShadowLooper.idleMainLooper();

            assertConnected(activity, true);
            // Ends each round here; the @After call then finds controller null and only unplugs.
            tearDown();
        }
    }

    @Test
    public void detachBroadcastStopAndExitDisconnect() {
        MainActivity activity = start(true);
        // The detach broadcast alone must disconnect, with the display still plugged in the stub.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        ShadowLooper.idleMainLooper();

        assertConnected(activity, false);
        type(activity, "AB", false);
        // Sending while disconnected shows this toast instead of writing.
        assertEquals("Device is not open", ShadowToast.getTextOfLatestToast());
        tearDown();

        activity = start(true);
        // Pausing and stopping the activity without destroying it must already drop the
        // connection.
        controller.pause().stop();
        assertConnected(activity, false);
        type(activity, "AB", false);
        // start emptied the received buffer, so a length of 0 means the send wrote nothing.
        assertEquals(0, D2xxManager.receivedByDisplay().length);
        tearDown();

        activity = start(true);
        activity.findViewById(R.id.btExit).performClick();
        assertConnected(activity, false);
        // Exit both disconnects and finishes the activity.
        assertTrue(activity.isFinishing());
        type(activity, "AB", false);
        assertEquals(0, D2xxManager.receivedByDisplay().length);
    }

    @Test
    public void setButtonsSwapPagesThatKeepTheirState() {
        MainActivity activity = start(true);

        activity.findViewById(R.id.btSet2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout)
                instanceof Instructions2Fragment);
        // Page 2's presets are enabled on arrival because a display is connected.
        assertTrue(activity.findViewById(R.id.btIns17).isEnabled());

        activity.findViewById(R.id.btSet1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout)
                instanceof Instructions1Fragment);
        // Swapping pages leaves the connection and page 1's button states as they were.
        assertConnected(activity, true);

        activity.findViewById(R.id.btExit).performClick();
        activity.findViewById(R.id.btSet2).performClick();
        ShadowLooper.idleMainLooper();
        // After exit, page 2 shown anew takes up the disconnected state.
        assertFalse(activity.findViewById(R.id.btIns17).isEnabled());
    }

    @Test
    public void sendWritesTypedTextAndShowsTheReply() throws InterruptedException {
        MainActivity activity = start(true);
        View send = activity.findViewById(R.id.btSend);
        TextView display = activity.findViewById(R.id.txtDisplay);

        type(activity, "AB", false);
        // The send button turns yellow at once, before any reply, and green on OK!.
        assertEquals(Color.YELLOW, colour(send));
        waitForColour(send, Color.GREEN);
        // The display shows the sent text after a leading space.
        assertEquals(" AB", display.getText().toString());
        // A typed send leaves the display's background alone; presets colour the display instead,
        // as later tests check.
        assertEquals(0, colour(display));
        assertArrayEquals(new byte[]{(byte) 0xCA, 0, 0, 0, 0x0F, 0x01, 0x55, (byte) 0xAA, 0x00, (byte) 0xA1,
                0x02, 0x01, 0x30, 0x22, (byte) 0xD6, 0x30, 0x41, 0x42, 0x00, 0x04}, D2xxManager.receivedByDisplay());

        int count = D2xxManager.receivedByDisplay().length;
        // Greek capital alpha and beta with the big font give font digit 1.
        type(activity, "ΑΒ", true);
        assertEquals(Color.YELLOW, colour(send));
        waitForColour(send, Color.GREEN);
        assertArrayEquals(frame("ΑΒ", "1"), receivedSince(count));
        assertEquals(" ΑΒ", display.getText().toString());
    }

    @Test
    public void refusedTextTurnsSendRedAndEmptyTextSendsNothing() throws InterruptedException {
        MainActivity activity = start(true);
        View send = activity.findViewById(R.id.btSend);

        type(activity, "", false);
        assertEquals(0, D2xxManager.receivedByDisplay().length);
        // Empty text neither writes nor colours the send button.
        assertEquals(0, colour(send));

        // 258 bytes after the header: the length byte wraps and the display refuses the frame.
        type(activity, "A".repeat(250), false);
        // The declared length 263 wraps to 7, so the display takes the first 12 bytes as the
        // frame; the twelfth is the page's 01, not 04, so it answers ER!. The remaining bytes
        // contain no CA to start a new frame and are dropped.
        waitForColour(send, Color.RED);
    }

    @Test
    public void presetOfPage1SendsItsPagesInFastMode() throws InterruptedException {
        MainActivity activity = start(true);
        TextView display = activity.findViewById(R.id.txtDisplay);
        // A typed send first; count then marks where the preset's bytes begin.
        type(activity, "AB", false);
        waitForColour(activity.findViewById(R.id.btSend), Color.GREEN);
        int count = D2xxManager.receivedByDisplay().length;

        activity.findViewById(R.id.btIns13).performClick();
        waitForColour(display, Color.GREEN);
        // btIns13 sends two pages, the Greek one in font 1 and SLOW DOWN in font 0, and the
        // display shows both after a leading space.
        assertArrayEquals(frame("Α Ρ Γ Α", "1", "SLOW DOWN", "0"), receivedSince(count));
        assertEquals(" Α Ρ Γ Α SLOW DOWN", display.getText().toString());
    }

    @Test
    public void presetsOfPage2SendTheirPages() throws InterruptedException {
        MainActivity activity = start(true);
        TextView display = activity.findViewById(R.id.txtDisplay);
        activity.findViewById(R.id.btSet2).performClick();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btIns24).performClick();
        waitForColour(display, Color.GREEN);
        // btIns24 is the first write since start, so the whole received buffer is its frame.
        assertArrayEquals(frame("80km/h", "1"), D2xxManager.receivedByDisplay());

        // Clears the green from the first reply, so the next wait needs a new reply and can't pass
        // on the old colour.
        display.setBackgroundColor(0);
        int count = D2xxManager.receivedByDisplay().length;
        activity.findViewById(R.id.btIns25).performClick();
        waitForColour(display, Color.GREEN);
        // btIns25 sends one empty page in font 0: body 02, the five page bytes, 00 and 04, so the
        // length byte is 13.
        assertArrayEquals(frame("", "0"), receivedSince(count));
    }

    @Test
    public void hexToStringTakesPairsOfDigits() {
        // Each pair of digits becomes one character, 41 to A and 42 to B, and the odd final digit
        // of "41424" is dropped.
        for (String hex : new String[]{"4142", "41424"}) {
            assertEquals("AB", new Instructions1Fragment().hexToString(hex));
            assertEquals("AB", new Instructions2Fragment().hexToString(hex));
        }
    }
}
