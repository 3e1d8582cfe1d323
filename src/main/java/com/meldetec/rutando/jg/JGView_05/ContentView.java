/*
 * Binds a POI card to the view: bindSlideshow loads the header and body HTML, wires the slideshow
 * buttons and prepares audio, while the image adapter is built lazily in onMeasure once the
 * gallery has a size. Links tapped in either web view go through one shared WebViewClient, which
 * opens images, rewrites route links and forwards the rest to the parent fragment as deep links.
 * The font percentage is stored in preferences and pushed to the pages by JavaScript, deferred
 * while pages load through the pendingLoads counter. onPause releases, and onResume restores, the
 * audio player state and the gallery adapter.
 */
package com.meldetec.rutando.jg.JGView_05;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.imageviewer.AppSettings;
import app.imageviewer.LinkClickListener;
import app.guide2.PoiCard;
import app.guide2.PoiImage;
import app.route.DeepLink;
import card.CardFragment;
import card.CardListAdapter;
import ui.adapters.NoOpUpdateListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKView_05.CardImageInfo;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * ContentView is a CustomView that contains the layout to show POI's data, consisting on:
 * -an HTML header,
 * -a card of images,
 * -an HTML body.
 * <p>
 * Both HTML webviews are shown in the same scroll, along with the card.
 * The card layout shows image-specific text.
 * <p>
 * The class loads both pages asynchronously, awaiting for them to be fully loaded,
 * before changing the text size.
 * <p>
 * Changes in the text size are propagated to all webviews.
 */
public class ContentView extends FrameLayout {

    private static final int SCHEME_LENGTH = "showimage://".length();
    private PoiCard slideshow;
    /**
     * Number of HTML pages still loading, 0 to 2; set in bindSlideshow and counted down in
     * onPageFinished.
     */
    private int pendingLoads = 0;
    private int fontSizePercentage;
    private int slideCount;
    /**
     * Format taken from the progress label's layout text; it receives the 1-based position and
     * slideCount.
     */
    private String progressFormat;
    private TextView progressText;
    private JGAudioPlayer audioPlayer;
    /**
     * False right after audio is loaded, so the next onResume does not reload it.
     */
    private boolean audioStarted;
    private JGGalleryView gallery;
    private WebView headerWebView;
    private WebView infoWebView;
    private ScrollView scrollView;
    private ImageButton playPauseButton;
    private CardImageInfo cardImageInfo;
    private CardFragment parentFragment;

    private void showNext() {
        if (gallery != null) {
            // Manual navigation stops automatic sliding first.
            pause();
            gallery.slideNext();
        }
    }

    private void showPrevious() {
        if (gallery != null) {
            pause();
            gallery.slidePrevious();
        }
    }

    /**
     * Resumes automatic sliding; its only caller checks the gallery for null first.
     */
    private void play() {
        gallery.start2();
    }

    private void togglePlayPause() {
        if (gallery != null) {
            if (gallery.isRunning())
                pause();
            else
                play();
        }
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Guarded at zero so extra finish callbacks never make the counter negative.
            if (pendingLoads > 0) pendingLoads--;
            // Every finished page receives the current percentage, so a size chosen while it
            // loaded still reaches it.
            view.loadUrl("javascript:calculateMenu("+ fontSizePercentage +")");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String lcUrl = url.toLowerCase();
            // The scheme check runs on a lowercased copy, and the ids are lowercased too;
            // returning true keeps the web view from navigating to the pseudo-URL.
            if (lcUrl.startsWith("showimage://") ) {
                showImages(TextManager.parseStringList(url.substring(SCHEME_LENGTH).toLowerCase(), ","));
                return true;
            }
            String finalUrl = lcUrl.startsWith("routeto://") ? "https://www.google.com/maps" + url.substring(10) : url;
            // The parent fragment gets the first chance to handle the deep link; otherwise
            // WebViewClient's default decides.
            return (parentFragment != null && parentFragment.sendCommand(new DeepLink(finalUrl), false)) || super.shouldOverrideUrlLoading(view, finalUrl);
        }

    };


    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        inflate(getContext(), R.layout.jgview_05_contentview, this);
        // In the layout editor only the inflated layout is shown; preferences and child views are
        // not touched.
        if (isInEditMode()) return;
        // Same key that setFontSizePercentage writes; 100 when nothing is stored.
        fontSizePercentage = AppSettings.getPreferences().getInt("htmlFontSizePercentage", 100);

        audioPlayer = (JGAudioPlayer) findViewById(R.id.audioPlayer);
        gallery = (JGGalleryView) findViewById(R.id.cardImageGallery);
        headerWebView = (WebView) findViewById(R.id.headerContent);
        infoWebView = (WebView) findViewById(R.id.infoContent);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        cardImageInfo = (CardImageInfo) findViewById(R.id.cardImageInfo);
        progressText = (TextView) findViewById(R.id.slideshowProgress);
        progressFormat = progressText != null ? (String) progressText.getText() : "";
        if (gallery != null) {
            gallery.setGalleryListener(galleryListener);
        }


        if (headerWebView != null) {
            ViewUtils.setBackgroundColorRes(headerWebView, getContext(), R.color.background_view_05);
            if (!isInEditMode()) headerWebView.getSettings().setJavaScriptEnabled(true);
            // Consumes every touch, so the header page never reacts to taps or drags itself.
            headerWebView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            headerWebView.setVerticalScrollBarEnabled(false);
            headerWebView.setHorizontalScrollBarEnabled(false);
            // this will make WebViewClient handle the events
            headerWebView.setWebViewClient(webClient);

        }
        if (infoWebView != null) {
            // Swallows only move events, so the body page does not scroll itself, while taps still
            // reach it and can trigger links.
            infoWebView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            infoWebView.setVerticalScrollBarEnabled(false);
            infoWebView.setHorizontalScrollBarEnabled(false);
            ViewUtils.setBackgroundColorRes(infoWebView, getContext(), R.color.background_view_05);
            if (!isInEditMode()) infoWebView.getSettings().setJavaScriptEnabled(true);
            // this will make WebViewClient handle the events
            infoWebView.setWebViewClient(webClient);
        }
    }

    private void showImages(ArrayList<String> ids) {
        if (ids == null) return;
        // With a parent fragment, the matching images are handed to it as a new card set;
        // otherwise the page scrolls to the top and the gallery moves to the first id.
        if (parentFragment != null) {
            CardListAdapter adapter = (CardListAdapter) gallery.getAdapter();
            ArrayList<PoiImage> images = new ArrayList<>(ids.size());
            for (String id : ids) {
                // Ids the card does not hold are skipped.
                int imgIndex = adapter.indexOf(id);
                PoiImage image = imgIndex >= 0 ? (PoiImage) adapter.getItem(imgIndex) : null;
                if (image != null) images.add(image);
            }
            // An id list that matches nothing leaves the fragment unchanged.
            if (!images.isEmpty()) parentFragment.setCards(images);
        } else if (gallery != null && scrollView != null && ids.size() > 0) {
            scrollView.smoothScrollTo(0, 0);
            CardListAdapter adapter = (CardListAdapter) gallery.getAdapter();
            // Only the first id is used in this branch.
            int index = adapter.indexOf(ids.get(0));
            gallery.setCurrentItem(index, true);
        }

    }

    /**
     * Stops automatic sliding; showNext, showPrevious and togglePlayPause reach it only when a
     * gallery is present.
     */
    private void pause() {
      gallery.stop();
    }

    NoOpUpdateListener galleryListener = new NoOpUpdateListener() {
        @Override
        public void onItemSelected(int position, Object data) {
            // The position is 0-based, so the first of 5 slides is formatted with 1 and 5.
            if (progressText != null)
                progressText.setText(String.format(progressFormat, position + 1, slideCount));
            if (cardImageInfo != null)
                cardImageInfo.setImageInfo((PoiImage) data);
        }

        @Override
        public void onStatusChanged(int status) {
            ViewUtils.setSelected(playPauseButton, status == 2);
            super.onStatusChanged(status);
        }

    };

    /**
     * Builds the adapter once: it needs a bound slideshow and a gallery without an adapter, and it
     * passes the gallery's measured size to applyRange.
     */
    private void ensureAdapter(int width, int height) {
        if (slideshow != null && gallery != null && gallery.getAdapter() == null) {
            CardListAdapter adapter = new CardListAdapter(getContext(), slideshow.getImages());
            adapter.setItemSelectedListener(new LinkClickListener() {
                @Override
                public void onItemClick(Adapter adapter, Object data, int position) {
                    // Tapping an image forwards its position to the parent fragment, when one is
                    // set.
                    if (parentFragment != null && data != null) parentFragment.selectCard(position);
                }
            });
            adapter.applyRange(width, height);
            gallery.setAdapter(adapter);
        }
    }


    public int getFontSizePercentage() {
        return fontSizePercentage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The adapter waits for a measured gallery width, so it is created on the first layout
        // after bindSlideshow or clearAdapter.
        if (gallery != null) {
            int width = gallery.getMeasuredWidth();
            if (width > 0) {
                ensureAdapter(width, gallery.getMeasuredHeight());
            }
        }
    }

    public void clearAdapter() {
        // The next measure pass rebuilds the adapter from the bound slideshow.
        if (gallery != null) gallery.setAdapter(null);
    }

    public void onResume() {
        // Skipped on the first resume after bindSlideshow, where loadAudioFile has already handled
        // the file.
        if (audioPlayer != null && audioStarted) audioPlayer.reloadAndPlay();
        audioStarted = true;
        // Pairs with detachAdapter in onPause.
        if (gallery != null) gallery.restoreAdapter();
    }

    public void setFontSizePercentage(int percentage) {
        if (fontSizePercentage == percentage) return;
        fontSizePercentage = percentage;
        // Stored even while pages are still loading.
        AppSettings.getPreferences().edit().putInt("htmlFontSizePercentage", percentage).apply();
        // While a page is loading the script call is skipped; onPageFinished later passes the new
        // value to calculateMenu instead.
        if (pendingLoads == 0) {
            if (infoWebView != null)
                infoWebView.loadUrl("javascript:changeFontSize(" + percentage + ")");
            if (headerWebView != null)
                headerWebView.loadUrl("javascript:changeFontSize(" + percentage + ")");
        }
    }

    public void setParentFragment(CardFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void onPause() {
        if (audioPlayer != null) audioPlayer.saveStateAndRelease();
        if (gallery != null) gallery.detachAdapter();
    }

    public void bindSlideshow(PoiCard slideshow, boolean autoStart) {
        this.slideshow = slideshow;

        // A single image or none leaves the previous, next and play buttons disabled and without
        // click listeners.
        slideCount = slideshow.getImageCount();
        boolean hasSlides = slideCount > 1;

        ImageButton button = (ImageButton) findViewById(R.id.btnSlideshowPrevious);
        if (button != null) {
            button.setEnabled(hasSlides);
            if (hasSlides) button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrevious();
                }
            });
        }
        button = (ImageButton) findViewById(R.id.btnSlideshowNext);
        if (button != null) {
            button.setEnabled(hasSlides);
            if (hasSlides) button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNext();
                }
            });
        }
        playPauseButton = (ImageButton) findViewById(R.id.btnSlideshowPlayPause);
        if (playPauseButton != null) {
            playPauseButton.setEnabled(hasSlides);
            if (hasSlides)
                playPauseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlayPause();
                    }
                });
        }
        // Links the gallery to the outer scroll view only when there is more than one slide.
        if (gallery != null && hasSlides) gallery.setParentScroll(scrollView);
        if (slideshow.getMetadata() != null) {
            // Counts each page whose load call returns true, so a page that is not loaded is never
            // waited for; a new bind overwrites the count.
            pendingLoads = (ViewUtils.loadHtml(headerWebView, slideshow.getMetadata().getHeadHtml()) ? 1 : 0) +
                    (ViewUtils.loadHtml(infoWebView, slideshow.getMetadata().getBodyHtml()) ? 1 : 0);

        }
        if (audioPlayer != null) {
            File audio = slideshow.getAudioFile();
            if (audio != null) {
                audioPlayer.setVisibility(View.VISIBLE);
                // Reset so the first onResume after this bind does not reload the new file.
                audioStarted = false;
                audioPlayer.loadAudioFile(audio, autoStart);
            } else audioPlayer.setVisibility(View.GONE);
        }
    }
}
