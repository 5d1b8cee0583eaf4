/*
 * Shows a paged gesture tutorial as a dialog. Each page is an animated image, with its title and
 * description shown outside the pager, and the user moves between pages only with the previous and
 * next buttons. onCreate reads the title and item list from the fragment arguments, and
 * initContent binds them to whichever layout was inflated. onConfigurationChanged inflates a new
 * layout, binds it and runs initContent again. Next on the last page, or skip, goes through
 * dismissNow, which stops the animations, drops the adapter, releases the dialog from its manager
 * and closes it.
 */
package app.tutorial.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.stream.dialog.BaseDialog;
import app.stream.dialog.DialogManager;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;
import app.view.GifView2;

import com.aliyun.wuying.sdlog.Log;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The lint suppression covers the counters, which are set from numbers turned into strings rather
 * than from resources.
 */
@SuppressLint("SetTextI18n")
public class GesturesGuideTutorialDialog extends BaseDialog {
    /**
     * Assigned in initContent and nulled in dismissNow; the click handlers and dismissNow check it
     * for null.
     */
    public ViewPager2 pager;
    public String title;
    /**
     * Read from the "list" argument; stays null without arguments. Its order is the page order,
     * and it must be non-null whenever the next button is wired.
     */
    public List<GesturesGuideTutorialDialog.TutorialItem> tutorialItems;

    /**
     * One tutorial page. It is parcelable so a list of these can travel in the fragment's argument
     * bundle.
     */
    public static class TutorialItem implements Parcelable {
        public String title;
        public String description;
        public int imageResId;

        public TutorialItem(String t, String d, int imageResId) {
            title = t;
            description = d;
            this.imageResId = imageResId;
        }

        /**
         * Writes title, description and image id in this order, and the parcel constructor must
         * read them in the same order.
         */
        @Override
        public void writeToParcel(@NonNull Parcel parcel, int i) {
            parcel.writeString(title);
            parcel.writeString(description);
            parcel.writeInt(imageResId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The creator that Parcelable needs to rebuild items when the argument list is read back.
         */
        public static final Creator<GesturesGuideTutorialDialog.TutorialItem> CREATOR = new Creator<GesturesGuideTutorialDialog.TutorialItem>() {
            @Override
            public TutorialItem createFromParcel(Parcel parcel) {
                return new TutorialItem(parcel);
            }

            @Override
            public TutorialItem[] newArray(int i) {
                return new TutorialItem[i];
            }
        };

        public TutorialItem(Parcel parcel) {
            title = parcel.readString();
            description = parcel.readString();
            imageResId = parcel.readInt();
        }
    }

    @Override
    public void initContent() {
        // Views missing from the current layout come back null. The counters, title and pager
        // parent are null-checked, but both layouts must contain the pager, the gif title and
        // description, previous, next and skip.
        ConstraintLayout mPagerParent = (ConstraintLayout) getChildView(ResourceIds.pagerParent);
        TextView mTitle = (TextView) getChildView(ResourceIds.titleText);
        View mSkip = getChildView(ResourceIds.skipButton);
        TextView mTitleItemNum = (TextView) getChildView(ResourceIds.itemCountText);
        TextView mPageNum = (TextView) getChildView(ResourceIds.pageNumberText);
        TextView mGifTitle = (TextView) getChildView(ResourceIds.gifTitleText);
        TextView mGifDescription = (TextView) getChildView(ResourceIds.gifDescriptionText);
        View mPrevious = getChildView(ResourceIds.previousButton);
        View mNext = getChildView(ResourceIds.nextButton);

        pager = (ViewPager2) getChildView(ResourceIds.guidePager);
        if (tutorialItems != null) {
            // Swiping is turned off so pages change only through the buttons, and onPageSelected
            // keeps the counter and button backgrounds in step.
            pager.setUserInputEnabled(false);
            // The adapter gets only the image ids; titles and descriptions are looked up by
            // position in the callback below.
            pager.setAdapter(new GuidePagerAdapter(tutorialItems.stream().map(item -> item.imageResId).collect(Collectors.toList())));
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (mPageNum != null) {
                        // Positions start at zero, so position 0 shows "1".
                        mPageNum.setText(String.valueOf(position + 1));
                    }
                    mGifTitle.setText(tutorialItems.get(position).title);
                    mGifDescription.setText(tutorialItems.get(position).description);
                    // With three items, position 0 gets the disabled previous background and
                    // position 2 gets the finish background on next.
                    if (position == 0) {
                        mPrevious.setBackground(AppCompatResources.getDrawable(requireContext(), DrawableIds.previousButtonDisabled));
                    } else {
                        mPrevious.setBackground(AppCompatResources.getDrawable(requireContext(), DrawableIds.previousButtonNormal));
                    }
                    if (position == tutorialItems.size() - 1) {
                        mNext.setBackground(AppCompatResources.getDrawable(requireContext(), DrawableIds.nextButtonFinish));
                    } else {
                        mNext.setBackground(AppCompatResources.getDrawable(requireContext(), DrawableIds.nextButtonNormal));
                    }
                }
            });

            // The buttons are wired only when there are items, which is what lets onNextClick read
            // tutorialItems.size() without a check.
            mPrevious.setOnClickListener(this::onPreviousClick);
            mNext.setOnClickListener(this::onNextClick);
        }
        if (title != null) {
            if (mTitle != null)
                mTitle.setText(title);
        }
        if (mTitleItemNum != null) {
            if (tutorialItems != null)
                mTitleItemNum.setText("" + tutorialItems.size());
        }
        // Sets the counter to the first page before any page callback has run.
        if (mPageNum != null) {
            if (tutorialItems != null)
                mPageNum.setText("1");
        }
        // Returning true consumes every touch on the root. Only the release vibrates and fires the
        // root's click.
        setRootTouchListener(((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                StreamMenuUtil.vibrateFeedback();
                v.performClick();
            }
            return true;
        }));
        if (mPagerParent != null) {
            // The same pixel padding goes on the top and bottom in portrait, and on the left and
            // right in landscape.
            if (this.isPortrait()) {
                int scale = ScreenSizeUtil.paddingPixels;
                mPagerParent.setPadding(0, scale, 0, scale);
            } else {
                int scale = ScreenSizeUtil.paddingPixels;
                mPagerParent.setPadding(scale, 0, scale, 0);
            }
        }
        mSkip.setOnClickListener(this::onSkipClick);

        // On tablets the pager becomes a square sized from 450 in portrait or 300 in landscape; on
        // other devices it keeps its layout size.
        ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
        if (ScreenSizeUtil.isTablet()) {
            if (this.isPortrait()) {
                layoutParams.width = ScreenSizeUtil.scaleWidthPx(450f);
                layoutParams.height = ScreenSizeUtil.scaleWidthPx(450f);
            } else {
                layoutParams.width = ScreenSizeUtil.scaleWidthPx(300f);
                layoutParams.height = ScreenSizeUtil.scaleWidthPx(300f);
            }
            pager.setLayoutParams(layoutParams);
        }
    }

    /**
     * Vibrates even on the first page, where the index check leaves the pager unchanged.
     */
    private void onPreviousClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        if (pager != null) {
            int index = pager.getCurrentItem();
            if (index > 0) {
                pager.setCurrentItem(index - 1);
            }
        }
    }

    private void onNextClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        if (pager != null) {
            int index = pager.getCurrentItem();
            // With three items, index 2 fails this test, so next on the last page closes the
            // dialog.
            if (index < tutorialItems.size() - 1) {
                pager.setCurrentItem(index + 1);
            } else {
                dismissNow();
            }
        }
    }

    private void onSkipClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        dismissNow();
    }

    /**
     * Returns null and shows nothing when the manager has no fragment manager; otherwise it shows
     * under this tag and returns itself.
     */
    public GesturesGuideTutorialDialog show(DialogManager dialogManager) {
        if (dialogManager.getFragmentManager() == null) {
            return null;
        }
        super.show(dialogManager.getFragmentManager(), "GesturesGuideTutorialDialog");
        Log.i("GesturesGuideTutorialDialog", "show " + this);
        return this;
    }

    @Override
    public void dismissNow() {
        if (pager != null) {
            // Stop the GIF pages from animating before the adapter is dropped
            ViewGroup list = (ViewGroup) pager.getChildAt(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                View view = list.getChildAt(i);
                if (view instanceof GifView2) {
                    GifView2 gifView = (GifView2) view;
                    gifView.playing = false;
                    gifView.postInvalidate();
                }
            }
            // Clearing the adapter and the pager makes repeat calls skip this block and turns the
            // button handlers into no-ops.
            pager.setAdapter(null);
            pager = null;
        }
        // Releases the dialog under the key "gestures_guide_tutorial", which is not the tag used
        // in show.
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("gestures_guide_tutorial");
        }
        dismissInternal(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("GesturesGuideTutorialDialog", "onConfigurationChanged " + this);
        // Uses the same layout rule as onCreateView: tablets always get the portrait layout, and
        // phones choose by orientation.
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        View mDialogContainerView;
        if (ScreenSizeUtil.isTablet() || this.isPortrait()) {
            mDialogContainerView = inflater.inflate(LayoutIds.gesturesGuideDialog, null);
        } else {
            mDialogContainerView = inflater.inflate(LayoutIds.gesturesGuideDialogLandscape, null);
        }
        // The new root must be bound before initContent, so that getChildView finds the new views
        // and not the old ones.
        bindRootView(mDialogContainerView);
        dialog.setContentView(mDialogContainerView);
        initContent();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, title and items stay null, so initContent leaves the pager empty and
        // the buttons unwired.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            tutorialItems = getArguments().getParcelableArrayList("list");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (ScreenSizeUtil.isTablet() || this.isPortrait()) {
            return inflater.inflate(LayoutIds.gesturesGuideDialog, container, false);
        } else {
            return inflater.inflate(LayoutIds.gesturesGuideDialogLandscape, container, false);
        }
    }

    /**
     * Supplies one full-size GifView2 per page and binds the page's image id by position.
     */
    public static class GuidePagerAdapter extends RecyclerView.Adapter<GuidePagerAdapter.PageViewHolder> {
        public final List<Integer> imageResIds;

        public GuidePagerAdapter(List<Integer> imageResIds) {
            this.imageResIds = imageResIds;
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = new GifView2(parent.getContext(), null);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
            holder.pageView.setImageResource(imageResIds.get(position));
        }

        @Override
        public int getItemCount() {
            // A null id list yields zero pages.
            return imageResIds != null ? imageResIds.size() : 0;
        }

        /**
         * Only delegates to the default behaviour; no per-page cleanup happens here.
         */
        @Override
        public void onViewRecycled(@NonNull PageViewHolder holder) {
            super.onViewRecycled(holder);
        }

        public static class PageViewHolder extends RecyclerView.ViewHolder {
            public GifView2 pageView;

            public PageViewHolder(@NonNull View itemView) {
                super(itemView);
                // This cast holds because onCreateViewHolder only ever creates GifView2 pages.
                pageView = (GifView2) itemView;
            }
        }
    }
}
