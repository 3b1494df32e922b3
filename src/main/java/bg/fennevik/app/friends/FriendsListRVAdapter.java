/*
 * Shows a list of Friend objects in a RecyclerView, one fixed row layout per friend with avatar,
 * name, last-online time, friendship date and distance. The adapter keeps a reference to the
 * caller's list, not its own copy, so add and clear change that same list and then notify the
 * view. A tap on a row is passed to the OnItemClickListener given at construction.
 */
package bg.fennevik.app.friends;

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

public class FriendsListRVAdapter extends RecyclerView.Adapter<FriendsListRVAdapter.BaseViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Friend friend);
    }

    private final OnItemClickListener listener;
    /**
     * The list passed in by the caller; add and clear write through to it, and getItemCount treats
     * a null list as empty.
     */
    private List<Friend> data;
    private Context context;
    public FriendsListRVAdapter(List<Friend> pData, Context pContext, OnItemClickListener pListener) {

        this.data = pData;
        this.context = pContext;
        this.listener = pListener;
    }

    public void add(Friend pFriend) {
        // Appending puts the new item at index size - 1, so only that row is inserted and
        // animated; for example, a fourth friend lands at position 3.
        data.add(pFriend);
        notifyItemInserted(data.size() - 1);
    }

    public void clear() {

        this.data.clear();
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
        // Returns the row layout resource itself as the view type, which lets onCreateViewHolder
        // inflate viewType directly; every row shares this one layout.
        return R.layout.item_friends_list;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(data.get(position), listener);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);

        return new BaseViewHolder(view);
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatar;
        TextView tvName, tvLastOnline, tvSince, tvDist;
        Friend friend;

        public BaseViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.friendAvatar);
            tvName = (TextView) itemView.findViewById(R.id.friendName);
            tvLastOnline = (TextView) itemView.findViewById(R.id.friendLastOnline);
            tvSince = (TextView) itemView.findViewById(R.id.friendSince);
            tvDist = (TextView) itemView.findViewById(R.id.friendDist);
        }

        public void bind(final Friend friend, final OnItemClickListener listener) {
            avatar.setImageURI(Uri.parse(URLS.server("https://www.avatars.example/get_avatar.php?p=" + friend.phone)));

            tvName.setText(friend.name);

            // Rows are recycled, so the empty-text branches matter: without them a friend with no
            // last-online time or acceptance date would show the previous friend's text in that
            // row.
            if (friend.getDateTimeLastOnline() != null) {
                tvLastOnline.setText(context.getResources().getString(R.string.friend_last_online, friend.getDateTimeLastOnline()));
            } else {
                tvLastOnline.setText("");
            }

            if (friend.getDateAccepted() != null) {
                tvSince.setText(context.getResources().getString(R.string.friend_since, friend.getDateAccepted()));
            } else {
                tvSince.setText("");
            }
            tvDist.setText(friend.distformat);

            // The listener is replaced on every bind so a click reports the friend now shown in
            // this row, not the one the holder was first bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(friend);
                }
            });


        }
    }

}
