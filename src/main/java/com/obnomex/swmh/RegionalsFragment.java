/*
 * Dialog variant of the region picker, listing region groups with documents for the date passed in
 * the arguments. Behaviour depends on device class. On tablets it uses a frameless Holo dialog
 * with close and cancel buttons, a row tap only records the pending group, and the confirm button
 * applies it and dismisses. On smartphones a row tap applies the region immediately. Applying
 * stores the group in the app, posts evMainRegionChanged and reloads the main documents.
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

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class RegionalsFragment extends SWMHDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    ListView listView;
    String regionPrefix;
    Set<Integer> markedRegionIds;

    protected void applyNewRegion() {
        SWMHApp.get().setSelectedRegionPdfGroup(pendingGroup);
        EV.post("evMainRegionChanged", null);
        SWMHApp.get().reloadMainDocs();
    }

    /**
     * Date whose regions are listed; it is set from the arguments in onCreate and used by the
     * adapter and the marked-id lookup.
     */
    Date date;
    public static final String DATE_BUNDLE_KEY = "date_bundle_key";

    View confirmButton;
    TextView currentChoiceText;

    PdfGroup selectedGroup;
    PdfGroup pendingGroup;

    class RegionalsItemHolder {
        PdfGroup group;
        TextView nameText;
        View selectedMark;

        public RegionalsItemHolder(View v) {
            nameText = (TextView) v.findViewById(R.id.regionNameText);
            selectedMark = v.findViewById(R.id.regionSelectedMark);
        }
    }

    class RegionalsGroupAdapter extends BaseAdapter {

        List<PdfGroup> groups;

        public RegionalsGroupAdapter(List<PdfGroup> grps) {
            // Rows follow the app's sort of the groups for the date.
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
            // Position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View _view, ViewGroup parent) {
            View view = _view;
            if(view == null) {
                view = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item, parent, false);
                // The holder is created once per inflated row and reused from the tag when the row
                // is recycled.
                view.setTag(new RegionalsItemHolder(view));
            }
            RegionalsItemHolder itemHolder = (RegionalsItemHolder) view.getTag();
            itemHolder.group = groups.get(i);
            itemHolder.nameText.setText(regionPrefix + itemHolder.group.getName());


            // The mark shows the app's marked ids for the date, independent of the pending choice.
            if(markedRegionIds.contains(itemHolder.group.getGroupId())) {
                itemHolder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                itemHolder.selectedMark.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        if(view == confirmButton) {
           // Confirm applies a region only when a row was tapped; on tablets the dialog is
           // dismissed either way.
           if(pendingGroup != null) {
               applyNewRegion();
           }
           if(SWMHApp.get().isTablet()) {
               dismiss();
           }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before this runs; a Bundle missing the key yields 0 from getLong,
        // which becomes the epoch date.
        date = new Date(getArguments().getLong(DATE_BUNDLE_KEY));
        if(SWMHApp.get().isTablet()) {
            // setStyle takes effect only when called before the dialog is built, hence it is
            // called here in onCreate.
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        }
        selectedGroup = SWMHApp.get().getSelectedRegionPdfGroup();
        regionPrefix = getString(R.string.regionNamePreffix);
        if(regionPrefix != null && regionPrefix.length() > 0) {
            regionPrefix = regionPrefix + " - ";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.regionals_fragment, container, false);
        if(SWMHApp.get().isTablet()) {
            // Close and cancel are wired to dismiss only on tablets.
            addDismissBtn(content, R.id.regionalsPopupCloseBtn);
            addDismissBtn(content, R.id.regionalsPopupCancelBtn);
        }
        confirmButton = content.findViewById(R.id.regionalsPopupConfirmBtn);
        if(confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        // Loaded before the adapter is set, because getView reads it.
        markedRegionIds = SWMHApp.get().getMarkedRegionIds(date);
        listView = (ListView) content.findViewById(R.id.regionalsPopupList);
        listView.setAdapter(new RegionalsGroupAdapter(SWMHApp.get().getRegionGroupsWithDocumentForDate(date)));
        listView.setOnItemClickListener(this);
        currentChoiceText = (TextView) content.findViewById(R.id.regionalsPopupCurrentChoiceText);
        if(currentChoiceText != null) {
            // Needs a region to be selected already, as its name is read directly.
            currentChoiceText.setText(selectedGroup.getName());
        }
        return content;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        RegionalsItemHolder holder = (RegionalsItemHolder) view.getTag();
        pendingGroup = holder.group;
        if(currentChoiceText != null) {
            currentChoiceText.setText(pendingGroup.getName());
        }
        // On tablets the choice waits for confirm; smartphones apply it straight away without
        // dismissing.
        if(SWMHApp.get().isSmartphone()) {
            applyNewRegion();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.clearChoices();
    }
}
