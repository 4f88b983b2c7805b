// Stand-in for uCrop's UCrop: builds the intent that starts UCropActivity and reads its result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.model.AspectRatio;

public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    static final String EXTRA_OPTIONS = "com.yalantis.ucrop.Options";

    private final Intent intent = new Intent();

    private UCrop(Uri source, Uri destination) {
        intent.putExtra(EXTRA_INPUT_URI, source);
        intent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        intent.putExtra(EXTRA_OPTIONS, options.bundle);
        return this;
    }

    public void start(Activity activity, int requestCode) {
        intent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static class Options {

        static final String QUALITY = "quality";
        static final String FORMAT = "format";
        static final String HIDE_BOTTOM_CONTROLS = "hideBottomControls";
        static final String FREE_STYLE = "freeStyle";
        static final String STATUS_BAR_COLOR = "statusBarColor";
        static final String TOOLBAR_COLOR = "toolbarColor";
        static final String TOOLBAR_TITLE = "toolbarTitle";
        static final String ROOT_BACKGROUND = "rootBackground";
        static final String ACTIVE_COLOR = "activeColor";
        static final String RATIO_SELECTED = "ratioSelected";
        static final String RATIO_TITLES = "ratioTitles";
        static final String RATIO_VALUES = "ratioValues";

        final Bundle bundle = new Bundle();

        public void setCompressionQuality(int quality) {
            bundle.putInt(QUALITY, quality);
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            bundle.putString(FORMAT, format.name());
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean(HIDE_BOTTOM_CONTROLS, hide);
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean(FREE_STYLE, enabled);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt(STATUS_BAR_COLOR, color);
        }

        public void setToolbarColor(int color) {
            bundle.putInt(TOOLBAR_COLOR, color);
        }

        public void setToolbarTitle(String title) {
            bundle.putString(TOOLBAR_TITLE, title);
        }

        public void setRootViewBackgroundColor(int color) {
            bundle.putInt(ROOT_BACKGROUND, color);
        }

        public void setActiveWidgetColor(int color) {
            bundle.putInt(ACTIVE_COLOR, color);
        }

        public void setAspectRatioOptions(int selectedByDefault, AspectRatio... ratios) {
            String[] titles = new String[ratios.length];
            float[] values = new float[ratios.length];
            for (int i = 0; i < ratios.length; i++) {
                titles[i] = ratios[i].getAspectRatioTitle();
                values[i] = ratios[i].getAspectRatioX() / ratios[i].getAspectRatioY();
            }
            bundle.putInt(RATIO_SELECTED, selectedByDefault);
            bundle.putStringArray(RATIO_TITLES, titles);
            bundle.putFloatArray(RATIO_VALUES, values);
        }
    }
}
