/*
 * Shows a list of Blocked entries in a RecyclerView. Each row has an avatar loaded by phone
 * number, the name and, when known, the block date, and a tap on a row hands that entry to the
 * caller's listener. The adapter works on the list it is given, so add and clear change the
 * caller's list before notifying the view.
 */
package bg.fennevik.app.blocked;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.fennevik.app.R;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BlockedListRVAdapter extends RecyclerView.Adapter<BlockedListRVAdapter.BaseViewHolder> {
    private List<Blocked> data;
    private final BlockedListRVAdapter.OnItemClickListener listener;
    private Context context;

    public BlockedListRVAdapter(List<Blocked> pData, Context pContext, BlockedListRVAdapter.OnItemClickListener pListener){
        data=pData;
        context=pContext;
        listener=pListener;
    }

    public void add(Blocked pItem) {
        data.add(pItem);
        // The new item is appended, so its position is the last index after the add.
        notifyItemInserted(data.size() - 1);
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, and its resource id doubles as the view type that
        // onCreateViewHolder inflates.
        return R.layout.item_blocked_list;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        holder.bind(data.get(position), listener);
    }

    public interface OnItemClickListener {
        void onItemClick(Blocked item);
    }


    class BaseViewHolder extends RecyclerView.ViewHolder {
        Blocked blocked;
        SimpleDraweeView avatar;
        TextView tvName;
        TextView tvTime;

        public BaseViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.blockedAvatar);
            tvName = (TextView) itemView.findViewById(R.id.blockedName);
            tvTime = (TextView) itemView.findViewById(R.id.blockedTime);
        }

        public void bind(final Blocked blocked, final BlockedListRVAdapter.OnItemClickListener listener) {
            avatar.setImageURI(Uri.parse(URLS.server("https://www.riderapp.example/get_avatar.php?p=" + blocked.phone)));
            tvName.setText(blocked.name);
            // A zero block time gives null and hides the line. A value that fails to parse gives
            // an empty string, so the line stays visible with an empty date.
            if (blocked.getDateBlocked() != null) {
                tvTime.setText(context.getResources().getString(R.string.blocked_since,blocked.getDateBlocked()));
                tvTime.setVisibility(View.VISIBLE);
            } else {
                tvTime.setText("");
                tvTime.setVisibility(View.GONE);
            }
            // A new click listener is set on every bind, so a recycled row reports the entry it
            // now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(blocked);
                }
            });
        }
    }
}
