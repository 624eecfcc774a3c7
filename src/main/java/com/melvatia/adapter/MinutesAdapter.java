/*
 * Lists minute options as a picker: each row shows the two values of its MinutesM, and tapping a
 * row hands that row's minutes back through the activity result and closes the activity.
 */
package com.melvatia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.model.MinutesM;

import java.util.List;

public class MinutesAdapter extends RecyclerView.Adapter<MinutesAdapter.ViewHolder> {

    /**
     * Must be the activity to close, since a tap calls setResult and finish on it.
     */
    Activity context;
    List<MinutesM> minutesMS;

    public MinutesAdapter(Activity context, List<MinutesM> minutesMS) {
        this.context = context;
        this.minutesMS = minutesMS;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_minutes, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final MinutesM minutesM = minutesMS.get(position);

        holder.tv_minutes.setText(minutesM.getMinutes());
        holder.tv_min.setText(minutesM.getMin());

        // Each bind sets a new listener holding the row's own entry, so a recycled holder returns
        // the value of the row it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The starting activity reads the chosen minutes from the "result" extra when
                // RESULT_OK comes back.
                intent.putExtra("result", minutesM.getMinutes());
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return minutesMS.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_minutes, tv_min;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_minutes = itemView.findViewById(R.id.tv_minutes);
            tv_min = itemView.findViewById(R.id.tv_min);
        }
    }
}
