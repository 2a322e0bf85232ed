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
 * A text box with a send button at the bottom of the app. The arguments hintTxt, initialTxt and
 * sendBtnTxt fill it; Send hands the text to ConduitFragAct.inputSendClicked.
 */
public class InputBoxFrag extends Fragment {

	/** Told the text when the send button is pressed. */
	public interface InputBoxListener {
		void sendButtonClicked(String text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.input_box, container, false);
		// The fragment needs its arguments; a null Bundle throws here.
		Bundle args = getArguments();
		// Final so that the click listener can read the box.
		final EditText input = (EditText) root.findViewById(R.id.input_box_et);
		Button send = (Button) root.findViewById(R.id.input_box_send_btn);
		input.setHint(args.getString("hintTxt"));
		input.setText(args.getString("initialTxt"));
		send.setText(args.getString("sendBtnTxt"));
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConduitFragAct) getActivity()).inputSendClicked(input.getText().toString());
			}
		});
		return root;
	}
}
