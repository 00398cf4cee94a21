/*
 * Shows PDF articles in a swipeable pager with title, date and page headers, and adds bookmark,
 * share, print and text-to-speech buttons on top of the base article viewer. Other screens start
 * it through the static showArticle/showArticles methods, which pack the articles, start index and
 * per-article publisher names into the Intent. decodeCustomArticleJsonList unpacks them into the
 * parallel lists articles and mArticles, which every later handler reads by pager position. A
 * bound service and AsyncTasks keep bookmark and read state, TTS arrives through events registered
 * in onResume, and Firebase records button clicks.
 */
package com.obnomex.swmh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.IMerkzettelInterface;
import com.obnomex.swmh.xmlfeatures.MerkzettelService;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.print.PrintUtils;
import com.obnomex.util.tts.TTS;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class PdfAVActivity extends PdfArticleViewActivity implements View.OnClickListener, EvReceiver{

    public static final int TOAST_TIMEOUT = 3000;
    /**
     * Intent key for a String array holding one publisher name per article, in the same order as
     * the article list.
     */
    public static final String EXTRA_PUBLISHER_NAMES_ARRAY = "publisherNamesArray";
    protected String mPublisherName;
    protected String[] mPublisherNamesArray;

    protected FixedViewPager mArticlePager;
    protected View mMerkBtn;
    protected View mShareBtn;
    protected View mPrintBtn;
    protected View mSpeechBtn;

    protected TextView mTitle1;
    protected TextView mTitle2;
    protected TextView mTitle3;
    protected String mTitle3DatePart;

    /**
     * Used for the date part of the third title line; its pattern matches weekdayDateFormat.
     */
    protected SimpleDateFormat mSdf = new SimpleDateFormat("EEEE dd.MM.yyyy");
    protected String mCurrentArticlePdfGroupName = null;

    private static final SimpleDateFormat weekdayDateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy");
    /**
     * Built from a string resource in onCreateSpec, so it is null until then; share and print use
     * it to add the date.
     */
    SimpleDateFormat shareDateFormat;

    /**
     * Auxiliary Field to avoid static array list creation on every call of showArticle()
     */
    private static List<Article> singleArticleList = new ArrayList<>(1);
    /**
     * Articles decoded from the launching Intent, indexed like mArticles; null unless the activity
     * was started with a custom article list.
     */
    protected List<Article> articles;

    /**
     * Remote interface of MerkzettelService; null until the binding connects and again after
     * disconnect, and tasks skip their work while it is null.
     */
    IMerkzettelInterface merkService;


    //region Static Start Methods
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    public static boolean showArticle(Activity context, Article art) {
        singleArticleList.clear();
        singleArticleList.add(art);
        return showArticles(context, singleArticleList, 0);
    }

    /**
     * Starts the configured article view activity and returns true on success, or false if no
     * activity class is set, the file cannot be written, or anything throws.
     */
    public static boolean showArticles(Activity context, List<Article> articleList, int startIndex) {
        try {
            if (PdfReader.get().getArticleViewActivityClass() == null) return false;
            Intent args = new Intent(context, PdfReader.get().getArticleViewActivityClass());
            // Example: 49 articles go into the Intent as a Parcelable list copy, while 50 or more
            // are written to a file named "avargs" and only its path is passed.
            if (articleList.size() < 50) // Larger lists are passed via a file to stay within the Intent's size limits
                args.putParcelableArrayListExtra("CustomSetOfArticles", new ArrayList<>(articleList));
            else {
                File f = ArticleManager.get().serializeArticlesToFile(articleList, "avargs");
                if (f == null) return false; // Not OK
                args.putExtra("CustomSetOfArticlesFilePath", f.getAbsolutePath());
            }
            args.putExtra("pdfSelectedMediaIdx", startIndex);
            args.putExtra("PDF_FILE_PATH", PdfReader.getArticleViewHtmlTemplateDir().getAbsolutePath());
            args.putExtra("pdfMediaDirPath",  PdfReader.getArticleViewHtmlTemplateDir().getAbsolutePath());
            args.putExtra("killProcessOnExit", true);
            args.putExtra("COMPANY_ID", C.get.COMPANY_ID);
            // Names are filled per index so the viewer can look up the right publisher for
            // whatever position the pager shows.
            String[] publisherNamesAry = new String[articleList.size()];
            for(int i=0; i<articleList.size(); i++){
                // For Sunday PDFs, show the Sunday group's name instead of the app title
                Article article = articleList.get(i);
                PdfGroup group = article.getPdfGroup();
                // An article counts as a Sunday article when its group's parent id, or its own id
                // if it has no parent, equals the Sunday group's id; otherwise the app title is
                // used.
                if(SWMHApp.get().getSundayPdfGroup() != null && group != null &&
                        group.getParentGroupIdOrSelfId() == SWMHApp.get().getSundayPdfGroup().getGroupId())
                    publisherNamesAry[i] = SWMHApp.get().getSundayPdfGroup().getName();
                else
                    publisherNamesAry[i] = App.get().getString(R.string.app_title);
            }
            args.putExtra(EXTRA_PUBLISHER_NAMES_ARRAY, publisherNamesAry);
            context.startActivity(args);
            // Runs after startActivity so the custom enter and exit animations apply to this
            // transition.
            context.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
            return true;
        } catch (Throwable t) {
            Log.e("PDF", "Error launching article", t);
        }
        return false;
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    //endregion


    @Override
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> rv, Intent args) {
        // Reads the list that showArticles wrote to a file: an int count first, then that many
        // serialized articles read in sequence from the same stream.
        if (args.hasExtra("CustomSetOfArticlesFilePath")) { // Article list was passed via a file
            FileInputStream fileInputStream = null;
            DataInputStream dataInputStream = null;
            // Created before reading, so articles is non-null even if opening the file fails, and
            // the empty check below then closes the screen.
            articles = new ArrayList<>();
            try {
                File tempFile = new File(args.getStringExtra("CustomSetOfArticlesFilePath"));
                fileInputStream = new FileInputStream(tempFile);
                dataInputStream = new DataInputStream(fileInputStream);
                int numArticles = dataInputStream.readInt();
                for (int i = 0; i < numArticles; i++) {
                    try {
                        // A failure on a single article is swallowed and the loop moves on to the
                        // next count, so fewer items than the stored count can come back.
                        Article art = new Article(dataInputStream);
                        articles.add(art);
                        rv.add(getPdfMedia().createPdfArticleJson(art.getJSONObject(), art.getArticleId()));
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    // Each stream is closed in its own try so a failure closing one, or a null
                    // stream after an early error, does not stop the other close.
                    fileInputStream.close();
                } catch (Throwable t) {
                }
                try {
                    dataInputStream.close();
                } catch (Throwable t) {
                }
            }
        } else {
            // Small lists arrive directly as a Parcelable extra; each becomes a JSON article item
            // in rv at the same index.
            articles = args.getParcelableArrayListExtra("CustomSetOfArticles");
            for (int i = 0; i < articles.size(); i++) {
                Article art = articles.get(i);
                rv.add(getPdfMedia().createPdfArticleJson(art.getJSONObject(), art.getArticleId()));
            }
        }

        // With no articles the activity leaves right away, but the method still returns true.
        if (articles.size() == 0) { // Nothing to show
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onCreateSpec(Bundle savedInstanceState) {
        super.onCreateSpec(savedInstanceState);

        // Phones are locked to portrait; other devices keep their default orientation.
        if(SWMHApp.get().isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        shareDateFormat = new SimpleDateFormat(getString(R.string.avShareDateFormat));

        // SWMH specific template replacements
        mArticleJsonHtmlTemplateFontSizes = new String[] {"60%", "80%", "100%", "130%", "160%"};

        //Title Area
        mTitle1  = (TextView) findViewById(R.id.pdfTitle1);
        mTitle2 = (TextView) findViewById(R.id.pdfTitle2);
        mTitle3 = (TextView) findViewById(R.id.pdfTitle3);
        // Set from the PDF title at first and replaced per article in onPageSelected when a custom
        // article list exists; buildTrackingTitle reads it.
        mCurrentArticlePdfGroupName = getPdfTitle();
        mTitle2.setText(mCurrentArticlePdfGroupName);

        // Third line: empty without a release date or page info, only the date when the first page
        // number is negative, and otherwise date plus formatted page text.
        if (getPdfReleaseDate() == null) {
            mTitle3.setText("");
        } else {
            mTitle3DatePart =  mSdf.format(getPdfReleaseDate());
            if (getCurrLogicalPageNo() == null) {
                mTitle3.setText("");
            } else if (getCurrLogicalPageNo()[0] < 0) {
                mTitle3.setText(mTitle3DatePart);
            } else {
                mTitle3.setText(mTitle3DatePart + ", " +formatThumbPageIdxText(getCurrLogicalPageNo()));
            }
        }

        //Article Area
        mArticlePager  = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);

        mPrintBtn = findViewById(R.id.pdfOverlayPrintOptionBtn);
        // Print is wired only where printing is available; otherwise the button is hidden but
        // keeps its space in the layout.
        if(PrintUtils.isPrintingAvailable()) {
            mPrintBtn.setOnClickListener(this);
        }
        else {
            mPrintBtn.setVisibility(View.INVISIBLE);
        }
        mMerkBtn =  findViewById(R.id.pdfOverlayBookmarkBtn);
        mMerkBtn.setOnClickListener(this);
        mShareBtn =  findViewById(R.id.pdfOverlayShareBtn);
        mShareBtn.setOnClickListener(this);
        mSpeechBtn = findViewById(R.id.pdfOverlaySpeechOptionBtn);
        mSpeechBtn.setOnClickListener(this);

        // The speech button starts out visible only if the app uses TTS; uiEvent later hides it if
        // TTS setup reports failure.
        if (SWMHApp.get().usesTTS()) {
            mSpeechBtn.setVisibility(View.VISIBLE);
        } else {
            mSpeechBtn.setVisibility(View.GONE);
        }

        // mPageCtrl is hidden for zero or one article.
        if(getArticleCount() < 2) { // Do not show page control for a single article.
            mPageCtrl.setVisibility(View.INVISIBLE);
        }

        // Runs the page-change logic once for the initial index, so titles, bookmark state and
        // read marking match the first article shown.
        onPageSelected(mSelectedArticleIdx);

        //Init Firebase analytics
        try {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
            FirebaseAnalyticsUtils.init(this, FirebaseAnalytics.getInstance(this));
        } catch (Exception e) {
        }
    }

    //region ArticleViewPager Callbacks
    //--------------------------------------------------------------------------------------------------

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // The bookmark check runs every time; its result sets the activated state of mMerkBtn.
        new CheckBookmarkTask().execute(position);

        // With a custom list, each article brings its own date, page and group name, and these
        // replace the PDF-wide values set in onCreateSpec.
        if (articles != null) {
            Article article = articles.get(position);
            if (article.getDocumentReleaseDate() == null) {
                mTitle3.setText("");
            } else {
                mTitle3DatePart =  mSdf.format(article.getDocumentReleaseDate());
                if (article.getPage() < 0) {
                    mTitle3.setText(mTitle3DatePart);
                } else {
                    // The page is wrapped in a one-element array so formatThumbPageIdxText uses
                    // its single-page format.
                    int [] pageNr = new int[1];
                    pageNr[0]=article.getPage();
                    mTitle3.setText(mTitle3DatePart + ", " + formatThumbPageIdxText(pageNr));
                }
            }

            mCurrentArticlePdfGroupName = article.getPdfGroupName();
            mTitle2.setText(mCurrentArticlePdfGroupName);
        }

        // Mark article read
        (new MarkArticleReadTask()).execute(position);

        // Releases any active synthesizer so speech for the previous article does not continue
        // after a swipe.
        if (tts != null && tts.getCurrentSynthetizer() != null)
            tts.releaseSynthetizer();
    }

    /**
     * Article page fragment that can add a bottom ad below the article web view.
     */
    public static class SWMHArticleFragment extends PdfArticleViewActivity.ArticleFragment {

        private PublisherAdView adView;
        private View bottomAdvert;

        public SWMHArticleFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment index comes from saved state after recreation, otherwise from the
            // creation arguments under the same key.
            if (savedInstanceState != null) {
                mIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                Bundle args = getArguments();
                mIdx = args.getInt("fragmentIdxARG");
            }

            if(!SWMHApp.get().usesGoogleAdsInPdfReader()) {
                // Without ads, the base fragment builds the view and it is expected to be a
                // WebView.
                mWebView = (WebView) super.onCreateView(inflater, container, savedInstanceState);
            }
            else {
                ViewGroup v = (ViewGroup) inflater.inflate(R.layout.article_page_fragment, container, false);
                mWebView = (WebView) v.findViewById(R.id.articleWebView);
                mWebView.getSettings().setJavaScriptEnabled(true);

                // setAllowUniversalAccessFromFileURLs exists from API 16 on, so older devices skip
                // the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

                // Runs after mWebView is assigned, because the ad layout creates the web view
                // itself instead of letting the base class make it.
                setup();

                bottomAdvert = v.findViewById(R.id.articleBottomAdvert);
                // The ad area stays hidden until an ad actually loads, and is hidden again if
                // loading fails.
                bottomAdvert.setVisibility(View.GONE);
                adView = (PublisherAdView) v.findViewById(R.id.publisherAdView);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        bottomAdvert.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        bottomAdvert.setVisibility(View.GONE);
                    }
                });
                // The request carries one custom targeting key and value, both taken from string
                // resources.
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(
                        getString(R.string.adsCustomTargetingKey),
                        getString(R.string.adsCustomTargetingValue)).build();
                adView.loadAd(adRequest);
                return v;
            }

            return mWebView;
        }

        @Override
        protected void reloadArticle(int idx) {
            try {
                PdfAVActivity act = (PdfAVActivity) getActivity();
                // Returns quietly when the fragment has no web view yet or is detached from its
                // activity.
                if (mWebView == null || act == null)
                    return;
                PdfMedia.PdfMediaItem itemO = act.mArticles.get(idx);
                fontSizeUsed = act.mSize;

                if (itemO instanceof PdfMedia.PdfArticleHtml) {
                    String articleFilePath = act.getArticleFileUri(idx);
                    mWebView.loadUrl(articleFilePath);
                } else if (itemO instanceof PdfMedia.PdfArticleJson) {
                    PdfArticleJsonHtmlLoader loader = act.getArticleJsonLoader();
                    PdfMedia.PdfArticleJson item = (PdfMedia.PdfArticleJson) itemO;

                    // If the leading image is not available locally, point to the remote thumbnail instead.
                    if (item.getContent() != null) {
                        String imgFileName = item.getContent().optString("image");
                        if (imgFileName != null && !imgFileName.isEmpty()) {
                            File fileObj = new File(loader.getPdfMediaDir(), imgFileName);
                            // A missing local image is swapped in the content for a remote
                            // thumbnail URL built from the base URL, company id, document group
                            // id, PDF document id, page and image name. The share handler later
                            // sees this as an http(s) URL.
                            if (!fileObj.exists()) {
                                try {
                                    if(act.articles != null) {
                                        // The article is looked up by the fragment's own mIdx;
                                        // this only happens when the activity holds a custom
                                        // article list.
                                        Article a = act.articles.get(mIdx);
                                        String av_thumb = String.format(C.get.BASE_URL + "/pdf/company/%s/pdfplace/%s/richmedia/%s/%s/image/thumb/%s",
                                                act.getCompanyId(),
                                                a.getDocumentGroupId(),
                                                a.getPdfDocumentId(),
                                                a.getPage(),
                                                imgFileName);

                                        item.getContent().put("image", av_thumb);
                                    }
                                } catch (Throwable t) {

                                }
                            }
                        }
                    }
                    loader.loadToWebView(item, mWebView, fontSizeUsed);
                }
            } catch (Throwable t) {
                // Any load failure is only logged and leaves the web view as it was.
                t.printStackTrace();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------
    //endregion

    @Override
    public void layoutOnDecFontSize(View v) {
        super.layoutOnDecFontSize(v);
        // Font size changes are recorded together with the title, group and date string of the
        // current article.
        FirebaseAnalyticsUtils.trackEvent("buttonClick", "Artikel", "Verkleinern der Schrift", buildTrackingTitle());
    }

    @Override
    public void layoutOnIncFontSize(View v) {
        super.layoutOnIncFontSize(v);
        FirebaseAnalyticsUtils.trackEvent("buttonClick", "Artikel", "Vergr\u00f6\u00dfern der Schrift", buildTrackingTitle());
    }

    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        mPublisherName = getIntent().getStringExtra("publisherName");
        mPublisherNamesArray = getIntent().getStringArrayExtra(EXTRA_PUBLISHER_NAMES_ARRAY);
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        intent.putExtra("publisherName", mPublisherName);
        // The array is written only when present, so a null value never overwrites the extra.
        if(mPublisherNamesArray!=null)
            intent.putExtra(EXTRA_PUBLISHER_NAMES_ARRAY, mPublisherNamesArray);
    }

    @Override
    public void onClick(View view) {
        if (view == mMerkBtn){
            int pos = mArticlePager.getCurrentItem();
            // The button state flips at once, before the background task runs; the task's
            // onPostExecute then sets it from the stored bookmark state.
            if (mMerkBtn.isActivated()) {
                mMerkBtn.setActivated(false);
                new RemoveBookmarkTask().execute(pos);
            } else {
                mMerkBtn.setActivated(true);
                new AddBookmarkTask().execute(pos);
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Artikel", "Speichern auf Merkliste", buildTrackingTitle());
            }
        } else  if (view == mShareBtn) {
            try {
                int pos = mArticlePager.getCurrentItem();

                // Per-article publisher name, e.g. for Sunday PDFs
                String publisherName;
                // The single publisher name wins; the per-position array is used only when that
                // name is null and the position is within the array, otherwise the name stays
                // null.
                if(mPublisherName==null && mPublisherNamesArray!=null && pos < mPublisherNamesArray.length)
                    publisherName = mPublisherNamesArray[pos];
                else
                    publisherName = mPublisherName;


                // Share expects the item at the current position to be a JSON article; a cast
                // failure or no mail app falls through to the error dialog.
                PdfArticleJson item = (PdfArticleJson)mArticles.get(pos);
                PdfArticleJsonHtmlLoader loader = getArticleJsonLoader();

                // Plain text body: the subtitle with HTML removed, two line breaks, then the raw
                // body and the mail footer.
                String customText = "";
                if(item.getContent("subtitle")!=null) {
                    customText += com.obnomex.util.TextUtils.removeHtmlTags(item.getContent("subtitle"));
                    customText += "<br/><br/>";
                }
                customText += item.getContent().getString("body") + getString(R.string.sendArticleMailFooter);
                String htmlMail = null;
                // The HTML part comes only from the loader's cached article; if it is not cached,
                // html stays null and only the text is shared.
                PdfArticleJsonHtmlLoader.Article art = loader.getCachedArticleByUniqueId(item.getUniqueKey());
                if (art != null)
                    htmlMail = art.getHtml(false) + getString(R.string.sendArticleMailFooter);
                String html = htmlMail;


                String subject = com.obnomex.util.TextUtils.removeHtmlTags(item.getContent("title"));
                if(subject!=null)
                    subject = subject.trim();
                else
                    subject="";

                String shareSubject = getString(R.string.avShareSubjectFormat, subject, publisherName, getPdfTitle());

                // Uses the PDF release date, falling back to the current article's own date when
                // the PDF has none and a custom list exists.
                Date ourArticleDate = getPdfReleaseDate();
                if(ourArticleDate==null && articles!=null)
                    ourArticleDate = articles.get(pos).getDocumentReleaseDate();

                if(ourArticleDate!=null) {
                    shareSubject += ", " + shareDateFormat.format(ourArticleDate);
                }

                // Newlines are removed so the subject stays on one line.
                shareSubject = shareSubject.replace("\n", "").trim();

                try {
                    String imgFileUrl = item.getContent("image");
                    if(!imgFileUrl.startsWith("http://") && !imgFileUrl.startsWith("https://")) { // Relative image names are resolved against the local media dir
                        File file = new File(loader.getPdfMediaDir().getAbsolutePath() + "/" + imgFileUrl);
                        if (file != null && file.exists())
                            ShareUtil.shareTextViaMailWithImage(this, shareSubject, customText, html, file.getAbsolutePath());
                        else
                            ShareUtil.shareTextViaMail(this, shareSubject, customText, html);
                    } else
                        ShareUtil.shareTextViaMailWithImageUrl(this, shareSubject, customText, html, imgFileUrl);
                } catch (Throwable t) {
                    // Any failure in the image step, including a missing image entry, falls back
                    // to a mail without an image.
                    ShareUtil.shareTextViaMail(this, shareSubject, customText, html);
                }
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Artikel", "Teilen", buildTrackingTitle());
            } catch (Throwable t) {
                // Any failure to build or send the share shows the no-email-app dialog.
                showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
            }
        } else if (view == mPrintBtn) {
            try {
                int pos = mArticlePager.getCurrentItem();

                // Per-article publisher name, e.g. for Sunday PDFs
                String publisherName;
                if(mPublisherName==null && mPublisherNamesArray!=null && pos < mPublisherNamesArray.length)
                    publisherName = mPublisherNamesArray[pos];
                else
                    publisherName = mPublisherName;


                PdfArticleJson item = (PdfArticleJson)mArticles.get(pos);
                // Example: title "Big news" and publisher "Paper" give "Big news_Paper", then a
                // date, then spaces become underscores: "Big_news_Paper_<date>".
                String printTitle = item.getContent("title") + "_" + publisherName;

                // add date
                Date ourArticleDate = getPdfReleaseDate();
                if(ourArticleDate==null && articles!=null)
                    ourArticleDate = articles.get(pos).getDocumentReleaseDate();
                if(ourArticleDate!=null) {
                    printTitle += "_" + shareDateFormat.format(ourArticleDate);
                }
                // remove line breaks and replace spaces by underscores
                printTitle = printTitle.replace("\n", "").trim();
                printTitle = printTitle.replace(" ", "_");
                printTitle = printTitle.trim();
                // Prints whatever the current fragment's web view shows, named with printTitle.
                PrintUtils.printHTMLContent(printTitle, this, mCurrArticleFragment.getArticleWebView());
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Artikel", "Drucken", buildTrackingTitle());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (view == mSpeechBtn) {
            // Does nothing until TTS has reported that it is ready through evTtsInitDone.
            if (tts == null)
                return;
            // With an existing synthesizer the button toggles between stop and play; otherwise a
            // new one is created for the current article.
            if (tts.getCurrentSynthetizer() != null)
                if (tts.getCurrentSynthetizer().isPlaying())
                    tts.getCurrentSynthetizer().stop();
                else
                    tts.getCurrentSynthetizer().play();
            else {
                int pos = mArticlePager.getCurrentItem();
                PdfArticleJson item = (PdfArticleJson)mArticles.get(pos);
                // Spoken text is title, subtitle and body with HTML removed, each title and
                // subtitle followed by a newline; a JSON error keeps whatever text was built so
                // far.
                String text = "";
                try {
                    if (item.getContent("title") != null) {
                        text += TextUtils.removeHtmlTags(item.getContent("title"));
                        text += '\n';
                    }
                    if (item.getContent("subtitle") != null) {
                        text += TextUtils.removeHtmlTags(item.getContent("subtitle"));
                        text += '\n';
                    }
                    text += TextUtils.removeHtmlTags(item.getContent().getString("body"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The synthesizer is keyed with the article id as a string.
                tts.newSynthetizer(text, String.valueOf(item.getArticleId()));
                tts.getCurrentSynthetizer().play();
            }
        }
    }

    /**
     * A one-element array uses the single-page format; any other length uses the first two entries
     * in the double-page format.
     */
    public String formatThumbPageIdxText(int[] pageIdx) {
        if (pageIdx.length == 1) {
            return getString(R.string.pdf_singlePageFormat, pageIdx[0]);
        } else {
            return getString(R.string.pdf_doublePageFormat, pageIdx[0], pageIdx[1]);
        }

    }

    /**
     * Set only by evTtsInitDone in uiEvent; released in onPause and refilled after the next
     * resume.
     */
    protected TTS tts;

    @Override
    protected void onResume() {
        super.onResume();
        if (SWMHApp.get().usesTTS()) {
            // The events are registered before the builder starts, so its init result can reach
            // uiEvent.
            EV.register("evTtsInitDone", this);
            EV.register("evTtsSynthetizerPlaybackStarted", this);
            EV.register("evTtsSynthetizerPlaybackStopped", this);
            TTS.newBuilder(this, "DEU").build();
        }

        // Every resume records a view of the article screen.
        FirebaseAnalyticsUtils.trackScreen(this, "Artikelansicht");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases both the synthesizer and the engine so no speech continues while paused.
        if (tts != null) {
            tts.releaseSynthetizer();
            tts.release();
        }
    }

    @Override
    public boolean uiEvent(String event, Object params) {
        // Events that arrive while the activity is not resumed are rejected with false.
        if (!isResumedAux())
            return false;
        if (event.equals("evTtsInitDone")) {
            if (params != null) {
                // A non-null payload is the ready TTS instance; null means setup failed and the
                // speech button is hidden.
                tts = (TTS)params;
                mSpeechBtn.setVisibility(View.VISIBLE);
            } else {
                tts = null;
                mSpeechBtn.setVisibility(View.GONE);
            }
        } else if (event.equals("evTtsSynthetizerPlaybackStarted"))
            mSpeechBtn.setActivated(true);
        else if (event.equals("evTtsSynthetizerPlaybackStopped"))
            mSpeechBtn.setActivated(false);
        return true;
    }

    //region Merk methods
    ServiceConnection merkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            merkService = IMerkzettelInterface.Stub.asInterface(service);
            int pos = mArticlePager.getCurrentItem();
            new CheckBookmarkTask().execute(pos);
            // Mark article read
            (new MarkArticleReadTask()).execute(pos);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            merkService = null;
        }
    };

    /**
     * Binds only when no interface is held; BIND_AUTO_CREATE creates the service if needed.
     */
    protected void connectMerkService() {
        if (merkService==null) {
            Intent intent = new Intent(this, MerkzettelService.class);
            bindService(intent, merkServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind errors, such as when no binding exists, are ignored, and the interface is cleared
     * either way.
     */
    protected void disconnectMerkService() {
        try {
            unbindService(merkServiceConnection);
        } catch (Throwable t) {}
        merkService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding follows the start/stop lifecycle, in pairs with disconnectMerkService in onStop.
        connectMerkService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        disconnectMerkService();
    }



    /**
     * Looks up whether the article at the given index has a cloud bookmark and sets the bookmark
     * button to match.
     */
    class CheckBookmarkTask extends AsyncTask {

        private int articleIndex = -1;
        // Only used for cloud bookmarks
        private int documentGroupId = -1;
        private int pdfDocumentId = -1;
        private String articleId = "";

        @Override
        protected Object doInBackground(Object... params) {
            Boolean rv = false;
            try {
                // Without cloud bookmarks nothing is looked up and false is returned, which
                // deactivates the button.
                if (C.USES_CLOUD_BOOKMARKS) {
                    articleIndex = (Integer)params[0];
                    // Ids come from the article's own fields when a custom list exists, otherwise
                    // from the PDF group and issue plus the JSON item's string id.
                    if (articles != null && articles.size() >= articleIndex) {
                        Article article = articles.get(articleIndex);
                        documentGroupId = article.getDocumentGroupId();
                        pdfDocumentId = article.getPdfDocumentId();
                        articleId = article.getArticleId();
                    }
                    else {
                        PdfArticleJson item = (PdfArticleJson)mArticles.get(articleIndex);
                        documentGroupId = getPdfGroupId();
                        pdfDocumentId = getPdfIssueId();
                        articleId = item.getArticleStringId();
                    }

                    rv =  CloudBookmarksManager.get().hasAvBookmark(documentGroupId, pdfDocumentId, articleId);

                }
            } catch (Throwable t) {}
            // Any error returns false, which shows the article as not bookmarked.
            return rv;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean)result;
            mMerkBtn.setActivated(bResult);
        }
    }

    /**
     * Stores a cloud bookmark for the article at the given index, using the same id rules as
     * CheckBookmarkTask.
     */
    class AddBookmarkTask extends AsyncTask {

        private int articleIndex = -1;
        // Only used for cloud bookmarks
        private int documentGroupId = -1;
        private int pdfDocumentId = -1;
        private String articleId = "";

        @Override
        protected Object doInBackground(Object... params) {
            Boolean rv = false;
            try {
                if (C.USES_CLOUD_BOOKMARKS) {
                    articleIndex = (Integer)params[0];
                    if (articles != null && articles.size() >= articleIndex) {
                        Article article = articles.get(articleIndex);
                        documentGroupId = article.getDocumentGroupId();
                        pdfDocumentId = article.getPdfDocumentId();
                        articleId = article.getArticleId();
                    }
                    else {
                        PdfArticleJson item = (PdfArticleJson)mArticles.get(articleIndex);
                        documentGroupId = getPdfGroupId();
                        pdfDocumentId = getPdfIssueId();
                        articleId = item.getArticleStringId();
                    }

                    CloudBookmarksManager.get().setAvBookmark(documentGroupId, pdfDocumentId, articleId);
                    // Reported as successful only when the set call returns without throwing.
                    rv = true;

                }
            } catch (Throwable t) {}
            return rv;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean)result;
            if (C.USES_CLOUD_BOOKMARKS) {
                // Reads the stored state back on the UI thread, so the button follows the store
                // rather than the state flipped in onClick.
                mMerkBtn.setActivated(CloudBookmarksManager.get().hasAvBookmark(documentGroupId, pdfDocumentId, articleId));
            }

            // The confirmation dialog appears only after a successful save.
            if (bResult)
                showMsgOkDialog(0, R.string.pdf_merk_added, 0, null);
        }
    }

    /**
     * Removes the cloud bookmark for the article at the given index, mirroring AddBookmarkTask.
     */
    class RemoveBookmarkTask extends AsyncTask {

        private int articleIndex = -1;
        // Only used for cloud bookmarks
        private int documentGroupId = -1;
        private int pdfDocumentId = -1;
        private String articleId = "";

        @Override
        protected Object doInBackground(Object... params) {
            Boolean rv = false;
            try {
                if (C.USES_CLOUD_BOOKMARKS) {
                    articleIndex = (Integer)params[0];
                    if (articles != null && articles.size() >= articleIndex) {
                        Article article = articles.get(articleIndex);
                        documentGroupId = article.getDocumentGroupId();
                        pdfDocumentId = article.getPdfDocumentId();
                        articleId = article.getArticleId();
                    }
                    else {
                        PdfArticleJson item = (PdfArticleJson)mArticles.get(articleIndex);
                        documentGroupId = getPdfGroupId();
                        pdfDocumentId = getPdfIssueId();
                        articleId = item.getArticleStringId();
                    }

                    CloudBookmarksManager.get().unsetAvBookmark(documentGroupId, pdfDocumentId, articleId);
                    rv = true;

                }
            } catch (Throwable t) {}
            return rv;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean)result;
            if (C.USES_CLOUD_BOOKMARKS) {
                mMerkBtn.setActivated(CloudBookmarksManager.get().hasAvBookmark(documentGroupId, pdfDocumentId, articleId));
            }

            // The confirmation dialog appears only after a successful removal.
            if (bResult)
                showMsgOkDialog(0, R.string.pdf_merk_removed, 0, null);
        }
    }

    /**
     * Marks the article at the given index as read through the bound service; nothing happens
     * until the service is connected.
     */
    class MarkArticleReadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            Boolean rv = false;
            try {
                if (merkService != null) {
                    int idx = (Integer)params[0];
                    PdfArticleJson item = (PdfArticleJson)mArticles.get(idx);
                    // The PDF issue id is the default document id; a custom list supplies each
                    // article's own document id instead.
                    int documentId = getPdfIssueId();
                    // If we have the article list, use the document id from there
                    if (articles != null)
                        documentId = articles.get(idx).getPdfDocumentId();
                    // The service receives the item's JSON as a string together with the document
                    // id.
                    rv = merkService.markArticleRead(item.getItemJsonObject().toString(), documentId);
                }

            } catch (Throwable t) {}
            return rv;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bRes = (Boolean)result;
        }
    }

    //endregion
    //--------------------------------------------------------------------------------------------------

    @Override
    public PdfArticleViewActivity.ArticleFragment createArticleFragment() {
        // Makes the pager build ad-capable SWMH fragments instead of the base article fragment.
        return new SWMHArticleFragment();
    }

    /////// ### Time Tracking ###///////////////////
    private ArticleTimeTracker timeTracker = null;

    /**
     * Builds "title | group | date" for analytics, e.g. "Headline | GroupName | " followed by the
     * date in pattern EEEE dd.MM.yyyy.
     */
    private String buildTrackingTitle() {

        int pos = mArticlePager.getCurrentItem();
        String articleName = null;

        try{
            // The JSON title with tags removed is tried first, then the custom article's title,
            // and finally an empty string.
            PdfArticleJson item = (PdfArticleJson)mArticles.get(pos);
            articleName = item.getContent("title");
            articleName = com.obnomex.util.TextUtils.removeHtmlTags(articleName).trim();
        } catch (Exception e) {
            articleName = null;
        }

        if (articleName == null) {
            try{
                articleName = articles.get(pos).getTitle().trim();
            } catch (Exception e) {
                articleName = null;
            }
        }

        if (articleName == null) articleName = "";

        StringBuilder rv = new StringBuilder();
        articleName = articleName + " | ";
        rv.append(articleName);
        // Group name to distinguish article source - Sunday/normal
        String paperName = mCurrentArticlePdfGroupName + " | ";
        rv.append(paperName);

        // The PDF date is formatted with the weekday pattern; an article's own date is appended
        // with Date.toString, and no date part is added when neither exists.
        if (getPdfReleaseDate() != null)  {
            rv.append(weekdayDateFormat.format(getPdfReleaseDate()));
        } else if (articles != null) {
            Article article = articles.get(pos);
            if (article.getDocumentReleaseDate() != null)
                rv.append(article.getDocumentReleaseDate());
        }

        return rv.toString();
    }

    @Override
    public ArticleTimeTracker getTimeTracker(){
        // Created lazily on first request from the current item list and issue id, then reused.
        if(timeTracker==null)
            timeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getPdfIssueId());
        return timeTracker;
    }
}
