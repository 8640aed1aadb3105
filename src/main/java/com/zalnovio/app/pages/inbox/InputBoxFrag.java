package com.zalnovio.app.pages.inbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;

/**
 * The input box of ConduitFragAct.showInputBox: an edit text with the "hintTxt" and "initialTxt"
 * arguments and a send button captioned "sendBtnTxt", which hands the text to
 * ConduitFragAct.inputSendClicked.
 */
public class InputBoxFrag extends Fragment {
	
	public interface InputBoxListener {
		public void sendButtonClicked(String text);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.input_box, container, false);
		final EditText editText = (EditText) view.findViewById(R.id.input_box_et);
		Button sendButton = (Button) view.findViewById(R.id.input_box_send_btn);
		// Needs arguments from the caller, as getArguments is read directly; a missing key gives a
		// null hint, text or caption.
		Bundle args = getArguments();
		editText.setHint(args.getString("hintTxt"));
		editText.setText(args.getString("initialTxt"));
		sendButton.setText(args.getString("sendBtnTxt"));
		// The text is read when the button is clicked, not when the view is made, so edits typed
		// into the box are sent. The host activity must be a ConduitFragAct.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConduitFragAct) getActivity()).inputSendClicked(editText.getText().toString());
			}
		});
		return view;
	}
}
