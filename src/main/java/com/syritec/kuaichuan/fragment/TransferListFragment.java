/*
 * Lists the transfer records of one share type, read from the static
 * KuaiChuanBaseActivity.shareMessages, under a header showing how many are finished and their
 * average progress. onCreateView reads the type, builds the RecyclerView and its adapter from a
 * filtered copy, then updates the header and the empty state. refresh, also run on every onResume,
 * repeats those steps with a new filtered copy. Everything is recomputed from the shared list, so
 * records added elsewhere appear only when refresh runs.
 */
package com.syritec.kuaichuan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.adapter.TransferAdapter;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.ShareMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransferListFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private LinearLayout totalHeaderLayout;
    private ProgressBar totalProgressBar;
    private TextView totalSummaryView;
    private TransferAdapter transferAdapter;

    /**
     * Defaults to 1 when the fragment was made without arguments.
     */
    private int type = 1;

    public TransferListFragment() {
    }

    /**
     * type picks which share type is listed. Type 1 is also sorted by id, highest first. It is kept
     * in the arguments, so a fragment the framework re-creates lists the same type.
     */
    public TransferListFragment(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The stored argument wins; the field value is only the fallback.
            type = getArguments().getInt("type", type);
        }
        View view = inflater.inflate(R.layout.fragment_transfer_list, container, false);
        emptyLayout = view.findViewById(R.id.ll_empty);
        totalHeaderLayout = view.findViewById(R.id.ll_total_header);
        totalProgressBar = view.findViewById(R.id.pb_total_progress);
        totalSummaryView = view.findViewById(R.id.tv_total_summary);
        recyclerView = view.findViewById(R.id.rv_transfer_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        transferAdapter = new TransferAdapter(getContext(), getFilteredMessages());
        recyclerView.setAdapter(transferAdapter);
        // Both updates come after setAdapter, because updateEmptyState reads the adapter's item
        // count.
        updateTotalHeader();
        updateEmptyState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up records added or changed while the fragment was paused.
        refresh();
    }

    public void refresh() {
        // Before onCreateView the adapter is null, so the call does nothing.
        if (transferAdapter != null) {
            transferAdapter.updateList(getFilteredMessages());
            updateTotalHeader();
            updateEmptyState();
        }
    }

    /**
     * Returns a new list on each call: a null source gives an empty list, and null entries are
     * skipped.
     */
    private List<ShareMessage> getFilteredMessages() {
        List<ShareMessage> source = KuaiChuanBaseActivity.shareMessages;
        List<ShareMessage> filtered = new ArrayList<>();
        if (source == null) {
            return filtered;
        }
        for (ShareMessage message : source) {
            if (message == null) {
                continue;
            }
            if (message.getShareType() == type) {
                filtered.add(message);
            }
        }
        if (type == 1 && !filtered.isEmpty()) {
            Collections.sort(filtered, new Comparator<ShareMessage>() {
                @Override
                public int compare(ShareMessage o1, ShareMessage o2) {
                    // Null records or ids count as Long.MIN_VALUE, and the inverted result sorts
                    // from highest id down; for example, ids 5, null and 9 become 9, 5, null.
                    long id1 = o1 == null || o1.getId() == null ? Long.MIN_VALUE : o1.getId();
                    long id2 = o2 == null || o2.getId() == null ? Long.MIN_VALUE : o2.getId();
                    if (id1 == id2) {
                        return 0;
                    }
                    return id1 < id2 ? 1 : -1;
                }
            });
        }
        return filtered;
    }

    private void updateEmptyState() {
        if (emptyLayout == null || recyclerView == null) {
            return;
        }
        // Empty means no adapter or zero rows; then the empty panel replaces the list.
        boolean isEmpty = transferAdapter == null || transferAdapter.getItemCount() == 0;
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void updateTotalHeader() {
        if (totalProgressBar == null || totalSummaryView == null) {
            return;
        }
        // Filters the shared list again instead of reading the adapter, so it can run on its own.
        List<ShareMessage> messages = getFilteredMessages();
        int total = messages != null ? messages.size() : 0;
        if (totalHeaderLayout != null) {
            totalHeaderLayout.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
        }
        if (total == 0) {
            totalProgressBar.setProgress(0);
            totalSummaryView.setText("已完成 0/0");
            return;
        }
        int finished = 0;
        int totalProgress = 0;
        for (ShareMessage message : messages) {
            if (message == null) {
                continue;
            }
            // Status 2 is what counts as finished in the summary.
            if (message.getShareStatus() == 2) {
                finished++;
            }
            // Clamped to 0..100 so one bad value cannot push the average out of range.
            int progress = message.getSchedule();
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 100) {
                progress = 100;
            }
            totalProgress += progress;
        }
        // For example, three records at 100, 50 and 0 sum to 150, and 150 / 3 sets the bar to 50.
        int average = Math.round((float) totalProgress / (float) total);
        totalProgressBar.setProgress(average);
        totalSummaryView.setText("已完成 " + finished + "/" + total);
    }
}
