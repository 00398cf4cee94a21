/*
 * Shows the saved themes in a grid and keeps the grid in step with ThemenMonitorManager.
 * onCreateView wires the views and adapter and registers the fragment as a manager listener.
 * onResume subscribes to the mark-all event and calls refreshThemes, which switches between the
 * empty description and the grid and decides whether the mark-all button shows. Manager callbacks
 * are posted to the UI thread before they touch views. Mark-all sets every article read on a
 * background thread, then posts an event that uiEvent turns into a redraw. Each grid cell is a
 * ThemeItemViewHolder showing up to five article rows plus a confirmed delete.
 */
package com.obnomex.swmh.themenmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHFragment;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.Theme;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManager;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManagerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ThemenFragment extends SWMHFragment implements View.OnClickListener, ThemenMonitorManagerListener, AdapterView.OnItemClickListener, EvReceiver {

    private View descriptionContainer;
    private View newThemeButton;
    private TextView markAllButton;
    private View savedItemsFrame;
    private GridView savedThemeList;
    private ThemeListAdapter themeAdapter;
    private Button createThemeButton;

    /**
     * The pattern gives day, month and a trailing colon, so 5 March becomes "05.03.:"; the article
     * rows use it through formatThemenDate.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.:");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.radar_fragment, container, false);

        descriptionContainer = rootView.findViewById(R.id.radarDescriptionContainer);
        newThemeButton = rootView.findViewById(R.id.radar_button);
        markAllButton = (TextView) rootView.findViewById(R.id.radar_mark_all_button);
        savedItemsFrame = rootView.findViewById(R.id.radar_saved_items_frame_layout);
        savedThemeList = (GridView) rootView.findViewById(R.id.radar_saved_theme_list);
        createThemeButton = (Button) rootView.findViewById(R.id.radar_button_text);
        // Both buttons share onClick, which tells them apart by comparing the clicked view with
        // each field.
        newThemeButton.setOnClickListener(this);
        markAllButton.setOnClickListener(this);

        themeAdapter = new ThemeListAdapter(getActivity());
        savedThemeList.setAdapter(themeAdapter);
        savedThemeList.setOnItemClickListener(this);

        // Registration lets theme list changes and per-theme updates reach the three callbacks
        // below.
        ThemenMonitorManager.get().addListener(this);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing here lets the background mark-all task reach uiEvent once it has finished.
        EV.register("ev_mark_all_task_done", this);

        refreshThemes();
        getMainActivity().updateSelectedMenuBtn();
        getMainActivity().trackScreen();
    }

    /**
     * Rebuilds the grid from the manager's current themes. A null or empty list shows the
     * description and the "create first theme" label; otherwise the grid and the "create new
     * theme" label are shown.
     */
    private void refreshThemes() {
        List<Theme> themes = ThemenMonitorManager.get().getThemes();

        if (themes != null && themes.size() > 0) {
            savedItemsFrame.setVisibility(View.VISIBLE);
            descriptionContainer.setVisibility(View.GONE);
            themeAdapter.setThemes(themes);
            createThemeButton.setText(R.string.themenMonitorCreateNewTheme);

            boolean hasUnreadArticles = false;

            // The button starts hidden and is shown only if some theme has an unread count above
            // zero; the loop stops at the first such theme.
            markAllButton.setVisibility(View.INVISIBLE);
            for (Theme t : themes) {
                if (t.getUnreadArticlesCount() > 0) {
                    hasUnreadArticles = true;
                    break;
                }
            }
            if (hasUnreadArticles)
                markAllButton.setVisibility(View.VISIBLE);
        } else {
            savedItemsFrame.setVisibility(View.GONE);
            descriptionContainer.setVisibility(View.VISIBLE);
            markAllButton.setVisibility(View.INVISIBLE);
            // Passing null empties the adapter's list.
            themeAdapter.setThemes(null);
            createThemeButton.setText(R.string.themenMonitorCreateFirstNewTheme);
        }
    }

    @Override
    public void themeListUpdated() {
        // getActivity() returns null once the fragment is detached, and the catch then drops the
        // callback instead of letting the exception escape.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshThemes();
                }
            });
        } catch (Throwable e) {
        }
    }

    @Override
    public void themeUpdated(Theme theme) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later, so the fragment may already be detached; the check
                    // keeps the redraw from touching a dead view.
                    if (themeAdapter != null && isAdded())
                        themeAdapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable e) {
        }
    }

    @Override
    public void themeUpdateStarted(Theme theme) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (themeAdapter != null && isAdded())
                        themeAdapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean uiEvent(String key, Object data) {
        // Returns false while detached, so the event is not treated as handled.
        if (!isAdded())
            return false;

        // Only the mark-all event has an effect; any other key still returns true.
        if (key.equalsIgnoreCase("ev_mark_all_task_done")) {
            themeAdapter.notifyDataSetChanged();
            markAllButton.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    public String formatThemenDate(Date dateFull) {
        return dateFormat.format(dateFull);
    }

    @Override
    public void onClick(View view) {
        if (view == newThemeButton) {
            getMainActivity().showThemenMonitorNewThemeDialogFragment();
        } else if (view == markAllButton) {
            // Marking runs off the UI thread. Each loop step reads the theme list and article list
            // again from the managers rather than from a copy.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < ThemenMonitorManager.get().getThemes().size(); i++) {
                        for (int n = 0; n < ThemenMonitorManager.get().getThemes().get(i).getArticles().size(); n++) {
                            ArticleManager.get().markArticleAsRead(ThemenMonitorManager.get().getThemes().get(i).getArticles().get(n));
                        }
                    }

                    // Posted only after every article has been marked; uiEvent then redraws the
                    // grid and hides the button.
                    EV.post("ev_mark_all_task_done", null);
                }
            }).start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // getView stores the holder as each cell's tag, so the clicked theme comes from the
        // holder.
        Theme theme = ((ThemeListAdapter.ThemeItemViewHolder) view.getTag()).theme;

        // A theme with no articles does not open its article list.
        if (!theme.getArticles().isEmpty())
            getMainActivity().gotoThemenArticles(theme.getThemeId());
    }

    /**
     * Adapter backing the grid. It keeps its own list, refilled through setThemes, and binds each
     * cell through a ThemeItemViewHolder.
     */
    private class ThemeListAdapter extends BaseAdapter {

        private Context context;
        private List<Theme> themes;

        public ThemeListAdapter(Context context) {
            this.context = context;
            themes = new ArrayList<Theme>();
        }

        public void setThemes(Collection<Theme> newThemes) {
            // The list is cleared in place, so a null or empty argument leaves an empty grid.
            themes.clear();

            if (newThemes != null && newThemes.size() > 0)
                themes.addAll(newThemes);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public Object getItem(int i) {
            return themes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A position of -1 maps to id 0 instead of indexing the list.
            if (i == -1)
                return 0;
            return themes.get(i).getThemeId();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ThemeListAdapter.ThemeItemViewHolder holder = null;
            // A recycled view is reused only if its tag is a holder; any other view leads to a
            // fresh inflation and a new holder.
            if (convertView != null && convertView.getTag() instanceof ThemeListAdapter.ThemeItemViewHolder)
                holder = (ThemeListAdapter.ThemeItemViewHolder) convertView.getTag();
            else {
                convertView = LayoutInflater.from(context).inflate(R.layout.radar_fragment_saved_theme_item, viewGroup, false);
                holder = new ThemeListAdapter.ThemeItemViewHolder(convertView);
                convertView.setTag(holder);
            }
            // The selection mark is hidden on every bind.
            holder.selectMark.setVisibility(View.INVISIBLE);
            holder.bindTheme(themes.get(i));

            return convertView;
        }

        /**
         * One grid cell. It registers with both managers, but every listener callback it
         * implements is empty; its only active handler is the delete button.
         */
        private class ThemeItemViewHolder implements ThemenMonitorManagerListener, ArticleManager.ArticleManagerListener, View.OnClickListener {
            private Theme theme;
            private List<ThemeArticleItem> articleRows;

            private TextView title;
            private TextView keyWords;
            private ImageView selectMark;
            private TextView emptyInfo;
            private View deleteButton;
            private LinearLayout itemContainer;

            View item1;
            View item2;
            View item3;
            View item4;
            View item5;

            public ThemeItemViewHolder(View view) {
                deleteButton = view.findViewById(R.id.radarThemeItemDeleteBtn);
                deleteButton.setOnClickListener(this);
                selectMark = (ImageView) view.findViewById(R.id.radarSelectMark);
                title = (TextView) view.findViewById(R.id.radar_saved_theme_title);
                keyWords = (TextView) view.findViewById(R.id.radar_saved_theme_key_words);
                itemContainer = (LinearLayout) view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_container);

                item1 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_1);
                item2 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_2);
                item3 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_3);
                item4 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_4);
                item5 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_5);

                emptyInfo = (TextView) view.findViewById(R.id.radar_saved_theme_empty_info);

                ThemenMonitorManager.get().addListener(this);

                ArticleManager.get().addListener(this);
            }

            public void bindTheme(Theme theme) {
                this.theme = theme;

                if (theme != null) {
                    // The title pattern is filled with the theme title and the unread count as a
                    // string.
                    title.setText(String.format(getString(R.string.themenMonitorFragmentThemeTitlePattern), this.theme.getTitle(), String.valueOf(this.theme.getUnreadArticlesCount())));
                    keyWords.setText("Suchwort: " + this.theme.getPhrase());

                    // With no articles, the cell shows the empty notice, which includes the search
                    // phrase, and hides the row container.
                    if (this.theme.getArticles().size() == 0) {
                        emptyInfo.setVisibility(View.VISIBLE);
                        emptyInfo.setText(getString(R.string.radar_saved_theme_empty_info, this.theme.getPhrase()));
                        itemContainer.setVisibility(View.GONE);
                    } else {
                        emptyInfo.setVisibility(View.INVISIBLE);
                        itemContainer.setVisibility(View.VISIBLE);

                        // Rows are rebuilt on every bind from at most the first five articles.
                        // Each row gets its position, which its divider logic relies on.
                        articleRows = new ArrayList<>();
                        for (int n = 0; n < this.theme.getArticles().size(); n++)
                            if (n < 5)
                                articleRows.add(new ThemeArticleItem(this.theme.getArticles().get(n), n));
                        for (int n = 0; n < articleRows.size(); n++) {
                            switch (n) {
                                case 0:
                                    item1.setVisibility(View.VISIBLE);
                                    articleRows.get(n).bindView(item1);
                                    break;
                                case 1:
                                    item2.setVisibility(View.VISIBLE);
                                    articleRows.get(n).bindView(item2);
                                    break;
                                case 2:
                                    item3.setVisibility(View.VISIBLE);
                                    articleRows.get(n).bindView(item3);
                                    break;
                                case 3:
                                    item4.setVisibility(View.VISIBLE);
                                    articleRows.get(n).bindView(item4);
                                    break;
                                case 4:
                                    item5.setVisibility(View.VISIBLE);
                                    articleRows.get(n).bindView(item5);
                                    break;
                            }

                            // On a smartphone, the last row shown loses its divider even when
                            // fewer than five rows exist.
                            if (SWMHApp.get().isSmartphone() && n == articleRows.size() - 1)
                                articleRows.get(n).hideDivider();
                        }
                        // The cases fall through on purpose: with 2 rows, case 2 hides item3, then
                        // item4 and item5. Phones use GONE to close the gap, while other devices
                        // use INVISIBLE and keep the space.
                        if (articleRows.size() < 5) {
                            switch (articleRows.size()) {
                                case 1:
                                    item2.setVisibility(SWMHApp.get().isSmartphone() ? View.GONE : View.INVISIBLE);
                                case 2:
                                    item3.setVisibility(SWMHApp.get().isSmartphone() ? View.GONE : View.INVISIBLE);
                                case 3:
                                    item4.setVisibility(SWMHApp.get().isSmartphone() ? View.GONE : View.INVISIBLE);
                                case 4:
                                    item5.setVisibility(SWMHApp.get().isSmartphone() ? View.GONE : View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    title.setText(null);
                }
            }

            @Override
            public void themeUpdateStarted(Theme theme) {
            }

            @Override
            public void themeListUpdated() {
            }

            @Override
            public void themeUpdated(Theme theme) {
            }

            @Override
            public void onClick(View view) {
                if (view == deleteButton) {
                    // Deleting asks for confirmation first; only the positive button removes the
                    // theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.themenMonitorDeleteConfirmMsg);

                    builder.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the theme through the manager, with null as the first
                            // argument, then asks the grid to redraw.
                            ThemenMonitorManager.get().removeTheme(null, theme);
                            themeAdapter.notifyDataSetChanged();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }

            @Override
            public void articleUpdated(Article article, boolean addedOrRemoved) {
            }

            @Override
            public void articlesReadUpdated(Article article) {
            }

            /**
             * One article row inside a cell, showing release date, HTML title, unread mark and
             * divider.
             */
            class ThemeArticleItem {
                private View root;
                private TextView date;
                private TextView title;
                private View markView;
                private View divider;
                private int index;

                private Article article;

                public ThemeArticleItem(Article article, int index) {
                    this.article = article;
                    this.index = index;
                }

                public View bindView(View view) {
                    // Child views are looked up only on the first bind of this item; bindTheme
                    // creates new items each time, so each new item looks them up once.
                    if (root == null) {
                        root = view;
                        date = (TextView) view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_date);
                        title = (TextView) root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_title);
                        divider = root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_divider);
                        markView = root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_mark);
                    }
                    // The date comes from the article's PDF document and is formatted with the
                    // fragment's shared pattern.
                    date.setText(formatThemenDate(article.getPdfDocument().getReleaseDateFull()));
                    title.setText(Html.fromHtml(article.getTitle()));

                    if (article.unreadArticle())
                        markView.setVisibility(View.VISIBLE);
                    else
                        markView.setVisibility(View.INVISIBLE);

                    // Index 4 is the fifth and last possible row, so its divider is dropped.
                    if (index == 4)
                        divider.setVisibility(View.GONE);
                    else
                        divider.setVisibility(View.VISIBLE);

                    return root;
                }

                public void hideDivider() {
                    divider.setVisibility(View.GONE);
                }
            }
        }
    }
}
