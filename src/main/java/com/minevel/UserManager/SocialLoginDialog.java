/*
 * Modal dialog that lists one touchable row per adapter in GlobalSettings.userManager.adapters.
 * Each row shows the adapter's descriptiveImage and loginText. Releasing a row starts that
 * adapter's login and dismisses the dialog. Releasing the close button calls
 * userManager.loginFinished(null) and dismisses it. One fragment instance is shared through
 * getInstance, and the rows are rebuilt each time the dialog is created.
 */
package com.minevel.UserManager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

public class SocialLoginDialog extends DialogFragment{

    /**
     * Created lazily on the first getInstance call and returned on every later call.
     */
    private static SocialLoginDialog instance = null;

    public static SocialLoginDialog getInstance() {
        if (instance == null) {
            instance = new SocialLoginDialog();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=null;

        // The themed constructor is only used from Honeycomb on. Older devices get the default
        // theme, and TargetApi marks the guarded call for lint.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
        {
            builder = new AlertDialog.Builder(getActivity());
        }
        else
        {
            builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_DARK);
        }

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.sociallogindialog,null);

        RelativeLayout mainLayout = (RelativeLayout)v.findViewById(R.id.mainLayout);
        // Alpha 240 of 255 makes the panel slightly translucent in the GlobalSettings.mpc color.
        // It has 10 px rounded corners and is inset 10 px on every side by the InsetDrawable.
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.setAlpha(240);
        shape.getPaint().setColor(GlobalSettings.mpc);
        shape.getPaint().setPathEffect(new CornerPathEffect(10));

        InsetDrawable inset_background = new InsetDrawable(shape, 10);

        mainLayout.setBackgroundDrawable(inset_background);

        
        final LinearLayout buttonsLayout = (LinearLayout) v.findViewById(R.id.buttonsLayout);

        // Rows follow the order of the adapter list.
        for (int i=0;i<GlobalSettings.userManager.adapters.size();++i){
            final UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(i);

            RelativeLayout adaptorLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parameters.setMargins(10, 10, 10, 10);

            adaptorLayout.setLayoutParams(parameters);

            // Adds 10 px of bottom padding to the last row. indexOf returns the first match, so an
            // adapter listed twice would leave the final row without this padding.
            if (GlobalSettings.userManager.adapters.indexOf(adp) == GlobalSettings.userManager.adapters.size()-1){
                adaptorLayout.setPadding(0, 0, 0, 10);
            }

            final RoundedImageView adaptorImage = new RoundedImageView(getActivity());
            // Each row reuses the same image id. RIGHT_OF still resolves to the row's own image,
            // because each row is its own RelativeLayout.
            adaptorImage.setId(R.id.image);

            RelativeLayout.LayoutParams imageParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            imageParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            adaptorImage.setLayoutParams(imageParameters);

            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
            imgreq.url = adp.descriptiveImage();
            imgreq.activity = false;
            imgreq.fadein = false;
            imgreq.contentMode = "aft";
            imgreq.backgroundLayout = adaptorLayout;
            imgreq.imageView=adaptorImage;

            ImageManager.getInstance().getImage(imgreq);

            // Square image of 60 or 90 units scaled by ratioForImages for phones or tablets. A
            // ratio of 1.5 gives 90 px on a phone and 135 px on a tablet. The size is written into
            // the layout params, which take effect at the next layout.
            if (!GlobalSettings.deviceIsTablet) {
                adaptorImage.getLayoutParams().width = (int)(60*GlobalSettings.ratioForImages);
                adaptorImage.getLayoutParams().height = (int)(60*GlobalSettings.ratioForImages);
            }else{
                adaptorImage.getLayoutParams().width = (int)(90*GlobalSettings.ratioForImages);
                adaptorImage.getLayoutParams().height = (int)(90*GlobalSettings.ratioForImages);
            }


            TextViewCustomFont adaptorText = new TextViewCustomFont(getActivity());

            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textLayoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.image);
            textLayoutParams.setMargins(5, 0, 0, 0);

            adaptorText.setLayoutParams(textLayoutParams);

            adaptorText.setTextColor(Color.WHITE);
            adaptorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            adaptorText.setTypeface(Typeface.DEFAULT_BOLD);
            // A long label stays on one line and is cut with an ellipsis at its end.
            adaptorText.setLines(1);
            adaptorText.setEllipsize(TextUtils.TruncateAt.END);
            adaptorText.setCustomText(adp.loginText());

            adaptorLayout.addView(adaptorImage);
            adaptorLayout.addView(adaptorText);
            adaptorLayout.setTag(adaptorText);

            // Returning true for every event, including ACTION_DOWN, is what lets Android deliver
            // the ACTION_UP that starts the login.
            adaptorLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){

                        case MotionEvent.ACTION_UP:

                            // do the login for the selected adapter
                            adp.login();

                            try{
                                // Login starts before the dismiss. A failing dismiss is swallowed,
                                // so it cannot stop a login that has already started.
                                dismiss();
                            } catch (Exception ex){
                                // ignore a failed dismiss
                            }

                            break;

                        default:
                            break;
                    }

                    return true;
                }
            });
            buttonsLayout.addView(adaptorLayout);

        }

        final RoundedImageView closeButton = (RoundedImageView)v.findViewById(R.id.CloseButton);

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 switch (event.getAction()){

                     case MotionEvent.ACTION_DOWN:

                         // The pressed image is shown on touch down and restored on release.
                         closeButton.setImageResource(R.drawable.close_touch);
                         break;

                     case MotionEvent.ACTION_UP:

                         closeButton.setImageResource(R.drawable.close_button);
                         // closed without a provider: what waited for the sign-in is dropped
                         GlobalSettings.userManager.loginFinished(null);

                         try{
                             dismiss();
                         } catch (Exception ex){
                             // ignore a failed dismiss
                         }

                         break;

                     default:
                         break;

                 }

                return true;
            }
        });


        builder.setView(v);
        return builder.create();

    }
}
