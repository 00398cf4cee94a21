/*
 * Lists the region groups that have documents for a given date as a settings screen, and lets the
 * user switch the app's selected region. Tapping a row applies it at once through applyNewRegion,
 * which stores the group in the app, posts evMainRegionChanged and reloads the main documents. The
 * confirm button, if the layout has one, also applies the pending choice. onResume snapshots the
 * selected group's id so that anythingChanged can report whether the selection moved since then,
 * and resetChosenRegion can restore it.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class RegionSelectorMenuFragment extends SWMHFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    private String regionPrefix;
    private Set<Integer> markedRegionIds;
    public static final String DATE_BUNDLE_KEY = "date_bundle_key";

    /**
     * False when no snapshot was taken (id -1); otherwise true only if a region is currently
     * selected and its id differs from the one captured in onResume.
     */
    public boolean anythingChanged() {
        if(selectedGroupId == -1)
            return false;
        return SWMHApp.get().getSelectedRegionPdfGroup() != null && selectedGroupId != SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
    }

    protected void applyNewRegion() {
        SWMHApp.get().setSelectedRegionPdfGroup(pendingGroup);
        EV.post("evMainRegionChanged", null);
        SWMHApp.get().reloadMainDocs();
    }



    private ListView listView;

    private Date date;

    private View confirmButton;
    private TextView currentChoiceText;

    private PdfGroup selectedGroup;
    private PdfGroup pendingGroup;

    /**
     * Group id captured in onResume; -1 means no snapshot.
     */
    private int selectedGroupId = -1;

    class RegionItemHolder {
        PdfGroup group;
        TextView nameText;
        View selectedMark;

        public RegionItemHolder(View v) {
            nameText = (TextView) v.findViewById(R.id.regionNameText);
            selectedMark = v.findViewById(R.id.regionSelectedMark);
        }
    }

    class RegionGroupAdapter extends BaseAdapter {

        List<PdfGroup> groups;

        public RegionGroupAdapter(List<PdfGroup> grps) {
            // Rows appear in the order returned by the app's sort for the fragment's date.
            groups = SWMHApp.get().getSortRegionGroups(grps, date);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int i) {
            return groups.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id, so ids follow list order rather than groups.
            return i;
        }

        @Override
        public View getView(int i, View _view, ViewGroup parent) {
            View view = _view;
            if(view == null) {
                view = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item, parent, false);
                // A new row gets its holder as its tag; recycled rows reuse it and only rebind the
                // group and text.
                view.setTag(new RegionItemHolder(view));
            }
            RegionItemHolder itemHolder = (RegionItemHolder) view.getTag();
            itemHolder.group = groups.get(i);
            // regionPrefix already ends in the separator when non-empty, so a prefix P and a group
            // name N show as P - N.
            itemHolder.nameText.setText(regionPrefix + itemHolder.group.getName());


            // The mark follows the app's marked ids for the date, not the current selection.
            if(markedRegionIds.contains(itemHolder.group.getGroupId())) {
                itemHolder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                itemHolder.selectedMark.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Always consumes back and returns to the settings fragment.
        getMainActivity().backToSettingsFragment();
        return true;
    }

    @Override
    public void onClick(View view) {
        if(view == confirmButton) {
           if(pendingGroup != null) {
               applyNewRegion();
           }
        }
    }

    //Overriding onCreate method for fragment
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // Without arguments the date stays null and is passed as null to the app's region
            // queries.
            date = new Date(getArguments().getLong(DATE_BUNDLE_KEY));
        } else {
            date = null;
        }
        selectedGroup = SWMHApp.get().getSelectedRegionPdfGroup();
        regionPrefix = getString(R.string.regionNamePreffix);
        // A non-empty prefix gets the separator appended once here, so getView can concatenate
        // without checks.
        if(regionPrefix != null && regionPrefix.length() > 0) {
            regionPrefix = regionPrefix + " - ";
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_region_selector_settings, container, false);
        confirmButton = content.findViewById(R.id.regionalsPopupConfirmBtn);
        if(confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        listView = (ListView) content.findViewById(R.id.regionalsPopupList);
        currentChoiceText = (TextView) content.findViewById(R.id.regionalsPopupCurrentChoiceText);
        // Marked ids are loaded before the adapter is set, because getView reads them.
        markedRegionIds = SWMHApp.get().getMarkedRegionIds(date);
        listView.setAdapter(new RegionGroupAdapter(SWMHApp.get().getRegionGroupsWithDocumentForDate(date)));
        listView.setOnItemClickListener(this);
        if(currentChoiceText != null) {
            // Shows the selection captured in onCreate, which must be non-null here because its
            // name is read directly.
            currentChoiceText.setText(selectedGroup.getName());
        }
        return content;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        RegionItemHolder holder = (RegionItemHolder) view.getTag();
        pendingGroup = holder.group;
        if(currentChoiceText != null) {
            currentChoiceText.setText(pendingGroup.getName());
        }
        // A tap applies the region immediately; pendingGroup still holds it for the confirm
        // button.
        applyNewRegion();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(SWMHApp.get().getSelectedRegionPdfGroup() != null)
            selectedGroupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
        // Clears checked rows on each resume.
        listView.clearChoices();
    }

    public void resetChosenRegion() {
        // Looks up the group with the snapshot id. When it is found, the snapshot is cleared to -1
        // so anythingChanged reports false, and that group is reinstated with the same event and
        // reload as applyNewRegion. If the lookup returns null, nothing changes.
        PdfGroup group = SWMHApp.get().getState().getPdfPlaces().findGroupById(selectedGroupId);
        if (group!=null){
            selectedGroupId = -1;
            SWMHApp.get().setSelectedRegionPdfGroup(group);
            EV.post("evMainRegionChanged", null);
            SWMHApp.get().reloadMainDocs();
        }
    }
}
