/*
 * Shows one page of the slider for app versions. It follows the same flow as the info slider: the
 * slide id travels through the fragment arguments to setSliderInfo. setSliderInfo builds
 * "sliderversion", "slider_version_title_", "slider_version_description_" and "slidercolorversion"
 * names from the id. It resolves them with CommonHLS.getStringIdentifier. The inflated layout is
 * fragment_info_slide, so both sliders share the same view ids.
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

public class VersionSlideFragment extends Fragment {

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
    public static VersionSlideFragment newInstance(String idSlider) {
        VersionSlideFragment fragment = new VersionSlideFragment();
        fragment.setIdSlider(idSlider);
        return fragment;
    }

    /**
     * Any earlier arguments are replaced by a Bundle with just this id, so it has to be set before
     * onCreateView runs.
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

        // getArguments() returns null if no id was ever set, and the getString call would then
        // throw.
        idSlider = getArguments().getString("idSlider");
        setSliderInfo(idSlider);

        return rootView;
    }

    public void setSliderInfo(String idSlider){
        // Because matches is a full-string regex test, only the exact id "6" takes the else
        // branch. For example, "2" loads sliderversion2 and slidercolorversion2.
        if (!idSlider.matches("6")){
            Context ctx = getActivity();

            imageSlider.bringToFront();
            textSliderTitle.bringToFront();
            textSliderDesc.bringToFront();

            imageSlider.setImageResource(CommonHLS.getStringIdentifier(ctx, "drawable", "sliderversion"+idSlider));
            textSliderTitle.setText(getString(CommonHLS.getStringIdentifier(ctx, "string", "slider_version_title_"+idSlider)));
            // Html.fromHtml renders any markup in the description resource.
            textSliderDesc.setText(Html.fromHtml(getString(CommonHLS.getStringIdentifier(ctx, "string", "slider_version_description_"+idSlider))));
            layoutSlider.setBackgroundResource(CommonHLS.getStringIdentifier(ctx, "color", "slidercolorversion"+idSlider));
        } else {
            // For "6" no image, title, description or color is applied, so the layout defaults
            // stay.
            textSliderStart.setVisibility(View.VISIBLE);
        }
    }
}
