/*
 * A fragment that shows sixteen buttons, each of which sends a canned message to the display when
 * tapped. onCreateView inflates the layout and passes it to initControls. initControls binds every
 * button, gives it a click listener and reapplies the stored enabled flag through updateView.
 * updateView may be called before the view exists; it then only stores the flag, which takes
 * effect at the next initControls. On a click, ButtonListener picks a message by the button's id
 * and builds it as one list of byte arrays per line. It then hands the message to the hosting
 * MainActivity, after first turning fast mode on.
 */
package com.dr.livedisplay.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dr.livedisplay.MainActivity;
import com.dr.livedisplay.R;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Instructions2Fragment extends Fragment {

    /**
     * Starts false as a Java default, so the buttons come up disabled unless updateView(true) is
     * called before or after the view is built.
     */
    private boolean m_isEnabled;

    /**
     * These sixteen fields stay null until initControls runs, and they are set again each time the
     * view is recreated.
     */
    private Button btIns17;
    private Button btIns18;
    private Button btIns19;
    private Button btIns20;
    private Button btIns21;
    private Button btIns22;
    private Button btIns23;
    private Button btIns24;
    private Button btIns25;
    private Button btIns26;
    private Button btIns27;
    private Button btIns28;
    private Button btIns29;
    private Button btIns30;
    private Button btIns31;
    private Button btIns32;

    public Instructions2Fragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_instruction2, container, false);

        initControls(view);

        return view;
    }

    /**
     * Every button gets its own ButtonListener instance, but all instances share the same onClick,
     * which tells the buttons apart by view id. The final updateView call makes a flag set before
     * this view existed, or kept from an earlier view, apply to the new buttons.
     */
    public void initControls(View view)
    {
        btIns17 = view.findViewById(R.id.btIns17);
        btIns17.setOnClickListener(new ButtonListener());
        btIns18 = view.findViewById(R.id.btIns18);
        btIns18.setOnClickListener(new ButtonListener());
        btIns19 = view.findViewById(R.id.btIns19);
        btIns19.setOnClickListener(new ButtonListener());
        btIns20 = view.findViewById(R.id.btIns20);
        btIns20.setOnClickListener(new ButtonListener());
        btIns21 = view.findViewById(R.id.btIns21);
        btIns21.setOnClickListener(new ButtonListener());
        btIns22 = view.findViewById(R.id.btIns22);
        btIns22.setOnClickListener(new ButtonListener());
        btIns23 = view.findViewById(R.id.btIns23);
        btIns23.setOnClickListener(new ButtonListener());
        btIns24 = view.findViewById(R.id.btIns24);
        btIns24.setOnClickListener(new ButtonListener());
        btIns25 = view.findViewById(R.id.btIns25);
        btIns25.setOnClickListener(new ButtonListener());
        btIns26 = view.findViewById(R.id.btIns26);
        btIns26.setOnClickListener(new ButtonListener());
        btIns27 = view.findViewById(R.id.btIns27);
        btIns27.setOnClickListener(new ButtonListener());
        btIns28 = view.findViewById(R.id.btIns28);
        btIns28.setOnClickListener(new ButtonListener());
        btIns29 = view.findViewById(R.id.btIns29);
        btIns29.setOnClickListener(new ButtonListener());
        btIns30 = view.findViewById(R.id.btIns30);
        btIns30.setOnClickListener(new ButtonListener());
        btIns31 = view.findViewById(R.id.btIns31);
        btIns31.setOnClickListener(new ButtonListener());
        btIns32 = view.findViewById(R.id.btIns32);
        btIns32.setOnClickListener(new ButtonListener());

        updateView(m_isEnabled);
    }

    /**
     * Turns each pair of hex digits into one char. For example, "4142" gives chars 65 and 66. With
     * an odd number of digits the loop stops at length - 1, so the last lone digit is dropped.
     */
    public String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] hexData = hex.toCharArray();
        for (int count = 0; count < hexData.length - 1; count += 2) {
            int first = Character.digit(hexData[count], 16);
            int second = Character.digit(hexData[count + 1], 16);
            int value = first * 16 + second;
            sb.append((char) value);
        }
        return sb.toString();
    }

    public void updateView(boolean enable)
    {
        // The flag is stored so that initControls applies it whenever the buttons are made anew;
        // before onCreateView has bound them, it is only stored.
        m_isEnabled = enable;
        // Checking one button is enough, because initControls assigns all sixteen in one pass; a
        // null here means the view has not been created yet.
        if(btIns17 == null)
        {
            return;
        }

        btIns17.setEnabled(enable);
        btIns18.setEnabled(enable);
        btIns19.setEnabled(enable);
        btIns20.setEnabled(enable);
        btIns21.setEnabled(enable);
        btIns22.setEnabled(enable);
        btIns23.setEnabled(enable);
        btIns24.setEnabled(enable);
        btIns25.setEnabled(enable);
        btIns26.setEnabled(enable);
        btIns27.setEnabled(enable);
        btIns28.setEnabled(enable);
        btIns29.setEnabled(enable);
        btIns30.setEnabled(enable);
        btIns31.setEnabled(enable);
        btIns32.setEnabled(enable);
    }

    /**
     * An inner, non-static class, so onClick can reach the enclosing fragment's getActivity.
     */
    class ButtonListener implements View.OnClickListener
    {
        public ButtonListener()
        {
        }

        public void onClick(View v)
        {
            // These marker arrays are created anew on every click, so a sent message never shares
            // its arrays with one from an earlier click.
            final byte[] SLOWSPEED = { (byte) 0xd6, 0x30 };
            final byte[] CAUTION = { (byte) 0xd6, 0x31 };
            final byte[] FLASH = { (byte) 0x22 };

            // Each element is one display line, held as an ordered list of byte arrays.
            ArrayList<Object>[] data = null;

            switch(v.getId())
            {
                case R.id.btIns17:
                    // Each array element is one line of the message. Its parts go in a fixed
                    // order: the text bytes, then the two-byte SLOWSPEED or CAUTION marker, then
                    // the one-byte FLASH code.
                    data = new ArrayList[2];

                    data[0] = new ArrayList<>();
                    // Encoding with ISO-8859-7 turns each Greek capital letter into a single byte.
                    data[0].add("ΠΡΟΣΟΧΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(SLOWSPEED);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΣΚΥΛΟΣ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(CAUTION);
                    data[1].add(FLASH);
                    break;

                case R.id.btIns18:
                    // This message is the only one here with three lines; the display receives an
                    // array of length 3.
                    data = new ArrayList[3];

                    data[0] = new ArrayList<>();
                    data[0].add("ΑΝΤΙΘΕΤΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(SLOWSPEED);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΚΙΝΗΣΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(CAUTION);
                    data[1].add(FLASH);

                    data[2] = new ArrayList<>();
                    data[2].add("ΟΧΗΜΑΤΟΣ".getBytes(Charset.forName("ISO8859_7")));
                    data[2].add(SLOWSPEED);
                    data[2].add(FLASH);
                    break;

                case R.id.btIns19:
                    // The line count per button is set by the array length: cases btIns17 and
                    // btIns19 through btIns23 send two lines, and btIns24 sends one.
                    data = new ArrayList[2];

                    data[0] = new ArrayList<>();
                    data[0].add("ΠΕΡΙΟΡΙΣΜΕΝΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(SLOWSPEED);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΟΡΑΤΟΤΗΤΑ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(SLOWSPEED);
                    data[1].add(FLASH);
                    break;

                case R.id.btIns20:
                    data = new ArrayList[2];

                    data[0] = new ArrayList<>();
                    data[0].add("ΠΡΟΣΟΧΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(CAUTION);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΟΜΙΧΛΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(CAUTION);
                    data[1].add(FLASH);
                    break;

                case R.id.btIns21:
                    data = new ArrayList[2];

                    data[0] = new ArrayList<>();
                    data[0].add("ΠΡΟΣΟΧΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(CAUTION);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΑΝΤΙΚΕΙΜΕΝΟ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(SLOWSPEED);
                    data[1].add(FLASH);
                    break;

                case R.id.btIns22:
                    data = new ArrayList[2];

                    data[0] = new ArrayList<>();
                    data[0].add("ΠΡΟΣΟΧΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(CAUTION);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΧΑΛΑΖΟΠΤΩΣΗ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(SLOWSPEED);
                    data[1].add(FLASH);
                    break;

                case R.id.btIns23:
                    data = new ArrayList[2];

                    data[0] = new ArrayList<>();
                    data[0].add("ΝΕΚΡΟ".getBytes(Charset.forName("ISO8859_7")));
                    data[0].add(CAUTION);
                    data[0].add(FLASH);

                    data[1] = new ArrayList<>();
                    data[1].add("ΖΩΟ".getBytes(Charset.forName("ISO8859_7")));
                    data[1].add(CAUTION);
                    data[1].add(FLASH);
                    break;

                case R.id.btIns24:
                    data = new ArrayList[1];

                    data[0] = new ArrayList<>();
                    // getBytes() without a charset uses the platform default charset. Because this
                    // text is plain ASCII, it comes out as six bytes, one per character.
                    data[0].add("80km/h".getBytes());
                    data[0].add(CAUTION);
                    data[0].add(FLASH);
                    break;

                // Buttons btIns25 through btIns32 have no case of their own, so they all land
                // here. They send one line whose text part is empty, followed by SLOWSPEED and
                // FLASH.
                default:
                    data = new ArrayList[1];

                    data[0] = new ArrayList<>();
                    data[0].add("".getBytes());
                    data[0].add(SLOWSPEED);
                    data[0].add(FLASH);
                    break;
            }

            // getActivity() returns null once the fragment is detached, and then the click sends
            // nothing. The cast assumes the host is always MainActivity. setFastMode(true) is
            // called before every sendToDisplay.
            if(getActivity() != null)
            {
                ((MainActivity)getActivity()).setFastMode(true);
                ((MainActivity)getActivity()).sendToDisplay(data);
            }
        }
    }
}
