/*
 * Shows push channel groups from PushManager. Each group row has an optional group checkbox and a
 * nested list of child channel checkboxes. Data comes in through onPushItemsLoaded, which runs the
 * adapter update on the UI thread, and goes out as each checkbox change calls setChannelSubscribed
 * on the same manager. onHiddenChanged pulls the current channels directly, covering show and hide
 * changes that involve no pause. The progress bar stays visible until a non-empty channel list
 * arrives.
 */
package com.obnomex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.model.Channel;

import de.aposta.livesport.R;

import java.util.List;

/**
 * Lists push channels as groups, each with a nested list of child channels. It listens to
 * PushManager from view creation, and again from each onResume, until onPause.
 */
public class PushSettingsFragment extends BaseFragment implements PushManager.PushListener {

    public static final String TAG = PushSettingsFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private TextView sectionName;
    private RecyclerView recyclerView;
    private PushGroupAdapter adapter;

    /**
     * Always returns false, leaving back handling to the host.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        progressBar = rootView.findViewById(R.id.section_progress_bar);

        sectionName = rootView.findViewById(R.id.section_name);
        sectionName.setText(getString(R.string.alerts_title));

        recyclerView = rootView.findViewById(R.id.section_content_recycler_view);

        adapter = new PushGroupAdapter(getActivity());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // This registration is paired with removeListener in onPause, and onResume renews it.
        PushManager.getInstance().addListener(this);

        return rootView;
    }

    /**
     * Null or empty lists are ignored, which leaves the current rows and the progress bar as they
     * are. runOnUiThread makes the update work whichever thread PushManager calls from.
     */
    @Override
    public void onPushItemsLoaded(final List<Channel> channels) {
        if (channels == null || channels.size() == 0) {
            return;
        }

        // Without an activity there is no UI thread to post to, so a callback after detaching is
        // dropped.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(channels);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on both hide and show, and re-applies PushManager's current channels; if they are null
     * or empty, onPushItemsLoaded ignores them.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        onPushItemsLoaded(PushManager.getInstance().getChannels());
    }

    @Override
    public void onResume() {
        super.onResume();
        PushManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PushManager.getInstance().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * All group rows share one layout, so viewType is not used.
     */
    public static class PushGroupAdapter extends RecyclerView.Adapter {
        private List<Channel> items;
        private LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(inflater.inflate(R.layout.item_push_group, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final GroupViewHolder groupHolder = (GroupViewHolder) holder;

            if (items != null) {
                groupHolder.bind(items.get(position));
            }
        }

        public PushGroupAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public void setItems(List<Channel> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * The group name view also serves as the group's checkbox when the layout makes it a
         * CheckBox; otherwise checkBox stays null and the group has no toggle of its own.
         */
        public static class GroupViewHolder extends RecyclerView.ViewHolder implements CheckBox.OnCheckedChangeListener {

            private RecyclerView channelsRecyclerView;
            private PushCheckboxAdapter channelsAdapter;
            private Channel item;
            private TextView nameView;
            private CheckBox checkBox;

            public GroupViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.group_name);

                if (nameView instanceof CheckBox) {
                    checkBox = (CheckBox) nameView;
                    checkBox.setOnCheckedChangeListener(this);
                }

                channelsRecyclerView = itemView.findViewById(R.id.push_channels_recycler_view);

                channelsRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
                // Each group row owns its nested adapter, and bind refills it with the children of
                // whichever group the row shows after recycling.
                channelsAdapter = new PushCheckboxAdapter(itemView.getContext());
                channelsRecyclerView.setAdapter(channelsAdapter);
            }

            public void bind(Channel item) {
                nameView.setText(item.getName());
                this.item = item;

                // The listener is off while setChecked shows the stored value, so binding never
                // writes a subscription and only user taps do.
                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(item.isSubscribed());
                    checkBox.setOnCheckedChangeListener(this);
                }

                // A null children list shows no child rows, because PushCheckboxAdapter counts
                // null as empty.
                channelsAdapter.setItems(item.getChildren());
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // item is the group most recently passed to bind, so a recycled row writes for the
                // group it currently shows.
                PushManager.getInstance().setChannelSubscribed(item, isChecked);
            }

        }
    }

    /**
     * Lists the child channels of one group, one checkbox row each, and treats a null list as
     * empty.
     */
    public static class PushCheckboxAdapter extends RecyclerView.Adapter {
        private List<Channel> items;
        private LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CheckboxViewHolder(inflater.inflate(R.layout.item_push_checkbox, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final CheckboxViewHolder checkboxViewHolder = (CheckboxViewHolder) holder;

            if (items != null) {
                checkboxViewHolder.bind(items.get(position));
            }
        }

        public PushCheckboxAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public void setItems(List<Channel> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Uses a click listener instead of a checked-change listener, so setChecked in bind never
         * writes a subscription. On a tap the box has already toggled when onClick runs, so
         * isChecked holds the new state: tapping an unchecked box sends true.
         */
        public static class CheckboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private Channel item;
            private CheckBox checkBox;

            public CheckboxViewHolder(View itemView) {
                super(itemView);

                checkBox = itemView.findViewById(R.id.push_checkbox);
                checkBox.setOnClickListener(this);
            }

            public void bind(Channel item) {
                this.item = item;

                checkBox.setText(item.getName());
                checkBox.setChecked(item.isSubscribed());
            }

            @Override
            public void onClick(View v) {
                PushManager.getInstance().setChannelSubscribed(item, checkBox.isChecked());
            }

        }
    }
}
