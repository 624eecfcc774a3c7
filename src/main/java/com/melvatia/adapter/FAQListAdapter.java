/*
 * Shows FAQ entries in a RecyclerView, where each row displays either its question layout or its
 * answer layout, and a tap on the row switches between them. At bind time the question text goes
 * into two TextViews and the answer text into a third, so a tap only changes which layout is
 * visible. No open or closed state survives rebinding.
 */
package com.melvatia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.model.FAQListM;

import java.util.List;

public class FAQListAdapter extends RecyclerView.Adapter<FAQListAdapter.ViewHolder> {

    private Context context;
    /**
     * Row i shows entry i of this list, which is read by position and never changed here.
     */
    private List<FAQListM> faqListMS;

    public FAQListAdapter(Context context, List<FAQListM> faqListMS) {
        this.context = context;
        this.faqListMS = faqListMS;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_faq, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position)
    {

        FAQListM faqListM = faqListMS.get(position);

        holder.tv_question.setText(faqListM.getQuestion());
        // The same question text goes into a second TextView as well.
        holder.tv_question_second.setText(faqListM.getQuestion());

        holder.tv_answer.setText(faqListM.getAnswer());
        // Each bound row opens on its question, whatever the recycled view showed before.
        holder.rel_question.setVisibility(View.VISIBLE);
        holder.rel_answer.setVisibility(View.GONE);

        // Toggle between the question and the answer view
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The open or closed state is held only by the views' visibility. Binding closes
                // it again, so it is not kept in the FAQListM.
                if (holder.rel_question.getVisibility() == View.VISIBLE)
                {
                    // Exactly one of the two layouts is visible at a time. Binding shows the
                    // question and hides the answer, and each tap swaps both, so they never show
                    // together.
                    holder.rel_question.setVisibility(View.GONE);
                    holder.rel_answer.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.rel_question.setVisibility(View.VISIBLE);
                    holder.rel_answer.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public int getItemCount()
    {

        // An empty list gives no rows and therefore nothing to toggle.
        return faqListMS.size();
    }

    /**
     * Looks up the two state layouts and the three text fields once, when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView tv_question, tv_question_second, tv_answer;
        RelativeLayout rel_question, rel_answer;

        public ViewHolder(View itemView)
        {
            super(itemView);

            rel_question = itemView.findViewById(R.id.rel_question);
            rel_answer = itemView.findViewById(R.id.rel_answer);

            tv_question = itemView.findViewById(R.id.tv_question);
            tv_question_second = itemView.findViewById(R.id.tv_question_second);

            tv_answer = itemView.findViewById(R.id.tv_answer);

        }
    }


}
