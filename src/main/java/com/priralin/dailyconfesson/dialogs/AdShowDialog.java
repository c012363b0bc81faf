/*
 * Shows a full-screen loading dialog with a transparent background. Back presses and taps outside
 * cannot dismiss it, so it closes only when code dismisses it. The message text uses a custom font
 * loaded from assets.
 */
package com.priralin.dailyconfesson.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.priralin.dailyconfesson.R;

public class AdShowDialog extends DialogFragment {


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog. The window is sized and
        // styled here in onStart, once it exists.
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_ads_show_loading, container);
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // createFromAsset throws if the font file is absent from assets. getActivity() must be
        // non-null, which holds while the view is being created.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Righteous_Regular.ttf");
        TextView textView = (TextView) view.findViewById(R.id.txtAdsMessage);
        textView.setTypeface(font);

    }
}
