/*
 * Shows a one-column list of two store-link labels and opens the matching link when a row is
 * tapped. A row's position picks both its text and its link, so the order of LABELS must match the
 * branches of openLink.
 */
package com.quaneza.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Launcher: lists the store links and opens the one that is tapped.
 */
public class MainActivity extends Activity {

    private static final int[] LABELS = {
            R.string.Googleplay_1607143658_612b795668_label,
            R.string.Googleplay_1607143737_0b62ececde_label};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass is needed; the root of
                // simple_list_item_1 is a TextView, which the bind step casts to.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(LABELS[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(position);
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The row count follows LABELS, so positions here are only 0 and 1.
                return LABELS.length;
            }
        });
    }

    private void openLink(int position) {
        // Position 0 runs the first link; every other position, including any past a third label
        // added to LABELS, runs the second.
        if (position == 0) {
            new Googleplay_1607143658_612b795668().runIntent(this);
        } else {
            new Googleplay_1607143737_0b62ececde().runIntent(this);
        }
    }
}
