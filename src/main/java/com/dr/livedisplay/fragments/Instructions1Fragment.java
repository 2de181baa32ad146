/*
 * Shows sixteen preset buttons, each of which, when clicked, builds a fixed set of display pages
 * and hands them to the hosting MainActivity. onCreateView inflates the layout and calls
 * initControls, which binds every button to a ButtonListener and applies the stored enabled flag
 * through updateView. updateView may be called before or after the view exists, because
 * m_isEnabled carries the flag across view creation. Each page the listener builds is a list of
 * byte arrays: the text bytes first, then a two-byte code, then a one-byte code.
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

public class Instructions1Fragment extends Fragment {
	/**
	 * Each field is bound in initControls to the layout id of the same name, and updateView always
	 * gives all sixteen the same enabled state.
	 */
	private Button	   			btIns1, btIns2, btIns3, btIns4, btIns5, btIns6, btIns7, btIns8, btIns9, btIns10, btIns11, btIns12, btIns13, btIns14, btIns15, btIns16;
	/**
	 * Starts as false, the Java default, so the buttons come up disabled until updateView(true) is
	 * called.
	 */
	private boolean m_isEnabled;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_instruction1, container, false);
		initControls(view);
		return view;
	}

	public void initControls(View view)
	{
		btIns1 = view.findViewById(R.id.btIns1);
		// Every button gets its own ButtonListener instance; the listener keeps no state and tells
		// buttons apart only by view id.
		btIns1.setOnClickListener(new ButtonListener());
		btIns2 = view.findViewById(R.id.btIns2);
		btIns2.setOnClickListener(new ButtonListener());
		btIns3 = view.findViewById(R.id.btIns3);
		btIns3.setOnClickListener(new ButtonListener());
		btIns4 = view.findViewById(R.id.btIns4);
		btIns4.setOnClickListener(new ButtonListener());
		btIns5 = view.findViewById(R.id.btIns5);
		btIns5.setOnClickListener(new ButtonListener());
		btIns6 = view.findViewById(R.id.btIns6);
		btIns6.setOnClickListener(new ButtonListener());
		btIns7 = view.findViewById(R.id.btIns7);
		btIns7.setOnClickListener(new ButtonListener());
		btIns8 = view.findViewById(R.id.btIns8);
		btIns8.setOnClickListener(new ButtonListener());
		btIns9 = view.findViewById(R.id.btIns9);
		btIns9.setOnClickListener(new ButtonListener());
		btIns10 = view.findViewById(R.id.btIns10);
		btIns10.setOnClickListener(new ButtonListener());
		btIns11 = view.findViewById(R.id.btIns11);
		btIns11.setOnClickListener(new ButtonListener());
		btIns12 = view.findViewById(R.id.btIns12);
		btIns12.setOnClickListener(new ButtonListener());
		btIns13 = view.findViewById(R.id.btIns13);
		btIns13.setOnClickListener(new ButtonListener());
		btIns14 = view.findViewById(R.id.btIns14);
		btIns14.setOnClickListener(new ButtonListener());
		btIns15 = view.findViewById(R.id.btIns15);
		btIns15.setOnClickListener(new ButtonListener());
		btIns16 = view.findViewById(R.id.btIns16);
		btIns16.setOnClickListener(new ButtonListener());

		// Reapplies the stored flag, so a value set through updateView while no view existed takes
		// effect here.
		updateView(m_isEnabled);
	}

	// Turns each pair of hex digits into one character; a trailing odd digit is ignored.
	public String hexToString(String txtInHex) {
		// For example, "41" gives digit 4 times 16 plus digit 1, which is 65. An empty input makes
		// the loop bound -1, so the result is "".
		StringBuilder txt = new StringBuilder();
		char[] chars = txtInHex.toCharArray();
		for (int i = 0; i < chars.length - 1; i += 2) {
			txt.append((char) (Character.digit(chars[i], 16) * 16 + Character.digit(chars[i + 1], 16)));
		}
		return txt.toString();
	}

	public void updateView(boolean _isEnabled)
	{
		// The value is stored so that initControls applies it whenever the buttons are made
		// anew; before onCreateView has bound them, it is only stored.
		m_isEnabled = _isEnabled;
		// btIns1 stands for all sixteen fields, since initControls assigns them together.
		if(btIns1 == null) {
			return;
		}
		btIns1.setEnabled(_isEnabled);
		btIns2.setEnabled(_isEnabled);
		btIns3.setEnabled(_isEnabled);
		btIns4.setEnabled(_isEnabled);
		btIns5.setEnabled(_isEnabled);
		btIns6.setEnabled(_isEnabled);
		btIns7.setEnabled(_isEnabled);
		btIns8.setEnabled(_isEnabled);
		btIns9.setEnabled(_isEnabled);
		btIns10.setEnabled(_isEnabled);
		btIns11.setEnabled(_isEnabled);
		btIns12.setEnabled(_isEnabled);
		btIns13.setEnabled(_isEnabled);
		btIns14.setEnabled(_isEnabled);
		btIns15.setEnabled(_isEnabled);
		btIns16.setEnabled(_isEnabled);
	}

	/**
	 * Picks a page set by the clicked view's id, then sends it to MainActivity. Buttons 1 to 9
	 * give four pages, 10 to 12 give one, 13 to 15 give two, and 16 gives three.
	 */
	class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			// These arrays are built anew on every click. Within one click, the same array object
			// is added to several pages.
			byte[] SLOWSPEED = {(byte) 0xD6,0x30};
			byte[] CAUTION = {(byte) 0xD6,0x31};
			byte[] FLASH = {0x22};
			byte[] STOP = {0x23};
			byte[] MOVE = {0x24};

			// This stays null when the id matches no case, and the null array is still passed to
			// sendToDisplay.
			ArrayList<byte[]> data[] = null;
			switch (view.getId()) {
				case R.id.btIns1:
					// Java cannot create an array of a generic type directly, so a raw ArrayList
					// array is made. Each slot must then be filled before add is called on it, or
					// the call throws NullPointerException.
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					// Greek text is encoded as ISO8859_7, so each character becomes one byte; "Α Ρ
					// Γ Α" has 7 characters and gives 7 bytes. Charset.forName throws if the
					// platform lacks this charset.
					data[0].add("Α Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("ΚΙΝΔΥΝΟΣ".getBytes(Charset.forName("ISO8859_7")));
					data[1].add(CAUTION);
					data[1].add(FLASH);
					// Latin text uses the platform default charset. For ASCII-only strings like
					// this one, that gives one byte per character, so "SLOW DOWN" is 9 bytes.
					data[2].add("SLOW DOWN".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(FLASH);
					data[3].add("DANGER".getBytes());
					data[3].add(CAUTION);
					data[3].add(FLASH);
					break;
				case R.id.btIns2:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					data[0].add("Α Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("ΑΤΥΧΗΜΑ".getBytes(Charset.forName("ISO8859_7")));
					data[1].add(CAUTION);
					data[1].add(FLASH);
					data[2].add("SLOW DOWN".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(FLASH);
					data[3].add("ACCIDENT".getBytes());
					data[3].add(CAUTION);
					data[3].add(FLASH);
					break;
				case R.id.btIns3:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					data[0].add("Α Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("Ε Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[1].add(CAUTION);
					data[1].add(FLASH);
					data[2].add("SLOW DOWN".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(FLASH);
					data[3].add("ROADWORKS".getBytes());
					data[3].add(SLOWSPEED);
					data[3].add(FLASH);
					break;
				case R.id.btIns4:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					// Unlike the pages of buttons 1 to 3, these pages end with MOVE instead of
					// FLASH, so the trailing byte differs.
					data[0].add("ΕΡΓΑ".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(MOVE);
					// The arrow pattern is plain ASCII, so the default charset gives one byte per
					// character: 11 bytes here.
					data[1].add("> > > > > >".getBytes());
					data[1].add(CAUTION);
					data[1].add(MOVE);
					data[2].add("ROADWORKS".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(MOVE);
					data[3].add("> > > > > >".getBytes());
					data[3].add(CAUTION);
					data[3].add(MOVE);
					break;
				case R.id.btIns5:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					// Buttons 5 and 8 end every page with STOP, while button 6 and button 9 use
					// FLASH.
					data[0].add("Ε Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(STOP);
					data[1].add("< < < < < <".getBytes());
					data[1].add(CAUTION);
					data[1].add(STOP);
					data[2].add("ROADWORKS".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(STOP);
					data[3].add("< < < < < <".getBytes());
					data[3].add(CAUTION);
					data[3].add(STOP);
					break;
				case R.id.btIns6:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					data[0].add("Ε Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("< < <-> > >".getBytes());
					data[1].add(CAUTION);
					data[1].add(FLASH);
					data[2].add("ROADWORKS".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(FLASH);
					data[3].add("< < <-> > >".getBytes());
					data[3].add(CAUTION);
					data[3].add(FLASH);
					break;
				case R.id.btIns7:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					data[0].add("ΑΤΥΧΗΜΑ".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(MOVE);
					data[1].add("> > > > > >".getBytes());
					data[1].add(CAUTION);
					data[1].add(MOVE);
					data[2].add("ACCIDENT".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(MOVE);
					data[3].add("> > > > > >".getBytes());
					data[3].add(CAUTION);
					data[3].add(MOVE);
					break;
				case R.id.btIns8:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					data[0].add("ΑΤΥΧΗΜΑ".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(STOP);
					data[1].add("< < < < < <".getBytes());
					data[1].add(CAUTION);
					data[1].add(STOP);
					data[2].add("ACCIDENT".getBytes());
					// In this page the second entry is CAUTION, whereas the matching page of
					// button 7 uses SLOWSPEED.
					data[2].add(CAUTION);
					data[2].add(STOP);
					data[3].add("< < < < < <".getBytes());
					data[3].add(CAUTION);
					data[3].add(STOP);
					break;
				case R.id.btIns9:
					data = new ArrayList[4];
					for (int i=0; i<4;i++)
						data[i] = new ArrayList<>();
					data[0].add("ΑΤΥΧΗΜΑ".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("< < <-> > >".getBytes());
					data[1].add(CAUTION);
					data[1].add(FLASH);
					data[2].add("ACCIDENT".getBytes());
					data[2].add(CAUTION);
					data[2].add(FLASH);
					data[3].add("< < <-> > >".getBytes());
					data[3].add(CAUTION);
					data[3].add(FLASH);
					break;
				case R.id.btIns10:
					// Single-page presets still use an array of length one, so the receiver always
					// gets the same array-of-lists shape.
					data = new ArrayList[1];
					for (int i=0; i<1;i++)
						data[i] = new ArrayList<>();
					data[0].add("> > > > > >".getBytes());
					data[0].add(CAUTION);
					data[0].add(MOVE);
					break;
				case R.id.btIns11:
					data = new ArrayList[1];
					for (int i=0; i<1;i++)
						data[i] = new ArrayList<>();
					data[0].add("< < < < < <".getBytes());
					data[0].add(CAUTION);
					data[0].add(STOP);
					break;
				case R.id.btIns12:
					data = new ArrayList[1];
					for (int i=0; i<1;i++)
						data[i] = new ArrayList<>();
					data[0].add("< < <-> > >".getBytes());
					data[0].add(CAUTION);
					data[0].add(FLASH);
					break;
				case R.id.btIns13:
					// Buttons 13 to 15 follow the same pattern with two pages: a local-language
					// page, then an English page.
					data = new ArrayList[2];
					for (int i=0; i<2;i++)
						data[i] = new ArrayList<>();
					data[0].add("Α Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("SLOW DOWN".getBytes());
					data[1].add(SLOWSPEED);
					data[1].add(FLASH);
					break;
				case R.id.btIns14:
					data = new ArrayList[2];
					for (int i=0; i<2;i++)
						data[i] = new ArrayList<>();
					data[0].add("ΠΡΟΣΟΧΗ".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("CAUTION".getBytes());
					data[1].add(CAUTION);
					data[1].add(FLASH);
					break;
				case R.id.btIns15:
					data = new ArrayList[2];
					for (int i=0; i<2;i++)
						data[i] = new ArrayList<>();
					data[0].add("Ε Ρ Γ Α".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(CAUTION);
					data[0].add(FLASH);
					data[1].add("ROADWORKS".getBytes());
					data[1].add(SLOWSPEED);
					data[1].add(FLASH);
					break;
				case R.id.btIns16:
					// The only three-page preset. Its first page uses SLOWSPEED as its middle
					// code.
					data = new ArrayList[3];
					for (int i=0; i<3;i++)
						data[i] = new ArrayList<>();
					data[0].add("ΕΛΑΤΤΩΣΤΕ".getBytes(Charset.forName("ISO8859_7")));
					data[0].add(SLOWSPEED);
					data[0].add(FLASH);
					data[1].add("ΤΑΧΥΤΗΤΑ".getBytes(Charset.forName("ISO8859_7")));
					data[1].add(CAUTION);
					data[1].add(FLASH);
					data[2].add("SLOW DOWN".getBytes());
					data[2].add(SLOWSPEED);
					data[2].add(FLASH);
					break;
			}
			// getActivity() returns null once the fragment is detached, and the click is then
			// dropped. Otherwise the cast requires the host to be MainActivity, or it throws
			// ClassCastException. setFastMode(true) always runs before sendToDisplay.
			if(getActivity()!=null) {
				((MainActivity) getActivity()).setFastMode(true);
				((MainActivity) getActivity()).sendToDisplay(data);
			}
		}	
	}
}
