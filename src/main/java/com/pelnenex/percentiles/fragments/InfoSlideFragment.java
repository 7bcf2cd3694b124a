/*
 * Shows one page of an introductory slider, picked by a string slide id. newInstance stores the id
 * in the fragment arguments, and onCreateView reads it back and passes it to setSliderInfo.
 * setSliderInfo builds resource names from the id, such as "sliderwelcome" plus the id, and hands
 * each name to CommonHLS.getStringIdentifier. It then uses the results as drawable, string and
 * color ids. The id "7" is the exception: it only reveals the start text.
 */
package com.pelnenex.percentiles.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.CommonHLS;

public class InfoSlideFragment extends Fragment {

    String idSlider;
    ImageView imageSlider;
    TextView textSliderTitle;
    TextView textSliderDesc;
    TextView textSliderStart;
    View layoutSlider;

    /**
     * The slide id is kept in the arguments, so a fragment that the system recreates, after a
     * rotation for example, shows the same slide.
     */
    public static InfoSlideFragment newInstance(String idSlider) {
        InfoSlideFragment fragment = new InfoSlideFragment();
        fragment.setIdSlider(idSlider);
        return fragment;
    }

    /**
     * Replaces any earlier arguments with a Bundle holding only this id, so call it before the
     * view is created.
     */
    public void setIdSlider(String idSliderTmp){
        Bundle args = new Bundle();
        args.putString("idSlider", idSliderTmp);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_info_slide, container, false);

        imageSlider = (ImageView) rootView.findViewById(R.id.imageSlider);
        textSliderTitle = (TextView) rootView.findViewById(R.id.textSliderTitle);
        textSliderDesc = (TextView) rootView.findViewById(R.id.textSliderDesc);
        textSliderStart = (TextView) rootView.findViewById(R.id.textSliderStart);
        layoutSlider = rootView.findViewById(R.id.layoutSlider);

        // getArguments() is null when neither newInstance nor setIdSlider ran first, so this line
        // would throw.
        idSlider = getArguments().getString("idSlider");
        setSliderInfo(idSlider);

        return rootView;
    }

    public void setSliderInfo(String idSlider){
        // matches tests the whole string as a regex, so only exactly "7" skips the resource
        // loading. For example, "3" loads sliderwelcome3, slider_title_3, slider_description_3 and
        // slidercolor3.
        if (!idSlider.matches("7")){
            Context ctx = getActivity();

            imageSlider.bringToFront();
            textSliderTitle.bringToFront();
            textSliderDesc.bringToFront();

            imageSlider.setImageResource(CommonHLS.getStringIdentifier(ctx, "drawable", "sliderwelcome"+idSlider));
            textSliderTitle.setText(getString(CommonHLS.getStringIdentifier(ctx, "string", "slider_title_"+idSlider)));
            // The description resource is parsed as HTML, so markup inside it is rendered rather
            // than shown as text.
            textSliderDesc.setText(Html.fromHtml(getString(CommonHLS.getStringIdentifier(ctx, "string", "slider_description_"+idSlider))));
            layoutSlider.setBackgroundResource(CommonHLS.getStringIdentifier(ctx, "color", "slidercolor"+idSlider));
        } else {
            // On this page the image, title, description and background are never set, so they
            // keep the values from the layout.
            textSliderStart.setVisibility(View.VISIBLE);
        }
    }
}
