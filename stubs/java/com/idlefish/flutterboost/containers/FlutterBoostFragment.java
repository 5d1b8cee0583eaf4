/*
 * Stand-in for FlutterBoost's FlutterBoostFragment: a container for one Flutter page of the shared
 * engine. No Flutter UI: its view is a TextView "flutter:<url> <params>". When asked to, it
 * attaches the engine to its activity (ActivityAware plugins get a binding) and forwards activity
 * results to the engine. onBackPressed goes to the sent-to-Dart log as
 * "flutterboost backPressed <url>".
 */
package com.idlefish.flutterboost.containers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the page url, params and attach flag in its arguments, and attaches the shared engine to
 * its activity on attach and resume. Unlike FlutterBoost's fragment, it draws no Flutter view,
 * only a TextView naming the url and params.
 */
public class FlutterBoostFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_URL_PARAM = "url_param";
    private static final String ARG_ATTACH = "should_attach_engine_to_activity";
    private static final String ARG_TRANSPARENCY = "transparency_mode";

    private String url() {
        return getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    private boolean attachesEngine() {
        return getArguments() == null || getArguments().getBoolean(ARG_ATTACH, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        if (engine != null && attachesEngine() && getActivity() != null) engine.attachToActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Serializable params = getArguments() != null ? getArguments().getSerializable(ARG_URL_PARAM) : null;
        TextView text = new TextView(requireContext());
        text.setText("flutter:" + url() + " " + (params != null ? params : new HashMap<>()));
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        if (engine != null && attachesEngine()) engine.attachToActivity(requireActivity());
    }

    @Override
    public void onDetach() {
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        if (engine != null && getActivity() != null) engine.detachFromActivity(getActivity());
        super.onDetach();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        if (engine != null) engine.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        // Only records a line here, whereas FlutterBoost's fragment passes the back press on to
        // the Dart side.
        if (engine != null) engine.getDartExecutor().logSentToDart("flutterboost backPressed " + url());
    }

    public void onPostResume() {
    }

    public static class CachedEngineFragmentBuilder {
        private boolean shouldAttachEngineToActivity = true;
        private String url;
        private Map<String, Object> urlParams;
        private TransparencyMode transparencyMode = TransparencyMode.transparent;

        public CachedEngineFragmentBuilder shouldAttachEngineToActivity(boolean attach) {
            shouldAttachEngineToActivity = attach;
            return this;
        }

        public CachedEngineFragmentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public CachedEngineFragmentBuilder urlParams(Map<String, Object> params) {
            urlParams = params;
            return this;
        }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode mode) {
            transparencyMode = mode;
            return this;
        }

        public FlutterBoostFragment build() {
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putSerializable(ARG_URL_PARAM, urlParams != null ? new HashMap<>(urlParams) : new HashMap<String, Object>());
            args.putBoolean(ARG_ATTACH, shouldAttachEngineToActivity);
            // Never read back in this stub, whereas the library uses it to make the Flutter
            // surface transparent or opaque.
            args.putString(ARG_TRANSPARENCY, transparencyMode.name());
            FlutterBoostFragment fragment = new FlutterBoostFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
