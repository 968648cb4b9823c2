/*
 * Displays a single guide page. newInstance stores a GuideStep in the argument Bundle under
 * "widgetGuide", and onCreate reads it back. onViewCreated puts its description into the text view
 * and loads its drawable into the image view through Glide, with views bound on each view creation
 * and released in onDestroyView.
 */
package com.mivaro.weather.live.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.mivaro.weather.live.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    Unbinder unbinder;
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    private GuideStep guideStep;

    public PagerWidgetGuideItem() {
        // Required empty public constructor
    }

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {
        Bundle args = new Bundle();
        // onCreate reads the step back with this same key, and keeping it in the arguments lets
        // the step survive the fragment being recreated.
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances must come from newInstance, since onViewCreated reads guideStep's fields
        // directly.
        if (getArguments() != null) {
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guideStep.description);
        loadImage(getContext(), guideStep.imageRes, ivStepOfGuide);
    }


    public void loadImage(Context context, int imageRes, ImageView imageView) {
        try {
            // The id is boxed to Integer so Glide loads it as a resource. Using the same id as
            // placeholder shows the drawable while the cross-fade load runs, and IMMEDIATE puts
            // this request ahead of lower-priority ones.
            Glide
                    .with(context)
                    .load(Integer.valueOf(imageRes))
                    .crossFade()
                    .placeholder(imageRes)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            // Any exception while building the request is logged and swallowed, leaving the image
            // view as it was.
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
