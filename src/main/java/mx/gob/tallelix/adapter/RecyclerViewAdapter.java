/*
 * Binds a list of CardDataItem cards to RecyclerView rows, showing each card's text, icon,
 * background colour and an alert badge. The constructor copies the incoming list, while setItems
 * stores the given list itself. Each ViewHolder remembers the item last bound to it and forwards
 * taps on its row to the ItemListener, so the listener receives the card currently shown in the
 * tapped row.
 */
package mx.gob.tallelix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mx.gob.tallelix.R;
import mx.gob.tallelix.adapter.model.CardDataItem;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private Context mContext;
    private List<CardDataItem> mValues;
    /**
     * May be null, in which case row taps do nothing.
     */
    protected ItemListener mListener;

    public RecyclerViewAdapter(Context mContext, List<CardDataItem> items, ItemListener itemListener) {

        // A shallow copy: adding to or removing from the caller's list leaves the rows unchanged,
        // but the CardDataItem objects are shared.
        this.mValues = new ArrayList<>(items);
        this.mContext = mContext;
        this.mListener = itemListener;
    }

    @Override

    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_view_item, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapter.ViewHolder holder, int position) {
        holder.setData(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setItems(List<CardDataItem> items) {
        // Keeps the caller's list rather than a copy, so later changes to that list show through
        // the adapter.
        this.mValues = items;
    }

    public interface ItemListener {
        void onItemClick(CardDataItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Overwritten on every bind, so a click always reports the data now shown in this recycled
         * row.
         */
        CardDataItem item;

        public TextView textView;

        public ImageView imageView;

        public RelativeLayout relativeLayout;

        private TextView txtAlertCounter;
        private FrameLayout frameAlertCounter;

        public ViewHolder(View itemView) {

            super(itemView);

            // The whole row view is the click target.
            itemView.setOnClickListener(this);

            textView = itemView.findViewById(R.id.textView);

            imageView = itemView.findViewById(R.id.imageView);

            relativeLayout = itemView.findViewById(R.id.relativeLayout);

            txtAlertCounter = itemView.findViewById(R.id.txtAlertCounter);
            frameAlertCounter = itemView.findViewById(R.id.frameAlertCounter);

        }

        public void setData(CardDataItem item) {
            this.item = item;
            textView.setText(item.getText());
            imageView.setImageResource(item.getDrawable());
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as one missing the leading '#' for hex values.
            relativeLayout.setBackgroundColor(Color.parseColor(item.getColor()));

            // The badge shows how many alerts arrived.
            if (item.getAlarmCounter() > 0) {
                txtAlertCounter.setText(String.valueOf(item.getAlarmCounter()));
            } else {
                // Clearing is needed because holders are recycled, and a count from a previous
                // item would otherwise remain.
                txtAlertCounter.setText("");
            }

            // The badge is hidden for a count of zero or less.
            frameAlertCounter.setVisibility(item.getAlarmCounter() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
