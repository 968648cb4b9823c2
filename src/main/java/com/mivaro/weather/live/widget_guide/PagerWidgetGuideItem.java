package com.mivaro.weather.live.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.e_2;
import com.c.a.g_2;
import com.mivaro.weather.live.R;
import com.utility.DebugLog;

/**
 * Shows one guide page. Its step arrives through the arguments bundle under the "widgetGuide" key.
 */
public class PagerWidgetGuideItem extends i {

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
        // This key must match the one read back in the method below. The step is stored as a
        // Parcelable so the bundle can carry it.
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // With no arguments, guideStep stays null and the setText call on the view throws a
        // NullPointerException.
        if (i() != null) {
            guideStep = i().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        tvStepDescription.setText(guideStep.description);
        loadImage(k(), guideStep.imageRes, ivStepOfGuide);
    }


    /**
     * Any exception while loading is logged and swallowed, so a failed image leaves the view
     * unchanged instead of ending the page.
     */
    public void loadImage(Context context, int imageRes, ImageView imageView) {
        try {
            e_2
                    .b(context)
                    .a(Integer.valueOf(imageRes))
                    .d()
                    .a(imageRes)
                    .a(g_2.IMMEDIATE)
                    .a(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void g() {
        super.g();
        unbinder.unbind();
    }
}
