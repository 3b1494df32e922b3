/*
 * Adapter for the friend request list, with two row layouts chosen by whether a request is
 * incoming (foreign) or outgoing. It works on the caller's list directly, so the fragment's
 * in-place changes followed by notifyDataSetChanged are what it shows. Each row shows avatar, name
 * and a received or sent line, reports taps to the OnItemClickListener, and shows a separator on
 * the first row of each direction group, which assumes the list is grouped by direction.
 */
package bg.fennevik.app.friends;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.fennevik.app.R;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

class FriendsRequestRVAdapter extends RecyclerView.Adapter<FriendsRequestRVAdapter.BaseViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(FriendRequest friendRequest);
    }

    private final OnItemClickListener listener;
    private List<FriendRequest> data;
    private Context context;

    FriendsRequestRVAdapter(List<FriendRequest> pData, Context pContext, OnItemClickListener pListener) {

        this.data = pData;
        this.context = pContext;
        this.listener = pListener;
    }

    public void add(FriendRequest pFriendRequest) {
        data.add(pFriendRequest);
        // The new request goes at index size - 1, so only that row is inserted; it is not
        // re-sorted into its direction group.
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

    private FriendRequest getItem(int position) {
        return data.get(position);

    }

    @Override
    public int getItemViewType(int position) {

        FriendRequest friendRequest = getItem(position);
        // The layout resource doubles as the view type, so onCreateViewHolder inflates it
        // directly; both layouts need the avatar, name, sent and separator ids the holder looks
        // up.
        return friendRequest.foreign ? R.layout.item_friendrequest_foreign_list : R.layout.item_friendrequest_my_list;

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(data.get(position), position, listener);
    }

    /**
     * Two requests are in the same direction when both are incoming or both are outgoing; this
     * only decides where separators go.
     */
    private boolean isRequestInSameDirection(FriendRequest fr1, FriendRequest fr2) {
        return fr1.foreign == fr2.foreign;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);

        return new BaseViewHolder(view);
    }


    class BaseViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatar;
        TextView tvName, tvSent;
        RelativeLayout requestSeparator;

        BaseViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.friendRequestAvatar);
            tvName = (TextView) itemView.findViewById(R.id.friendRequestName);
            tvSent = (TextView) itemView.findViewById(R.id.friendRequestSent);
            requestSeparator = (RelativeLayout) itemView.findViewById(R.id.requestSeparator);
        }

        void bind(final FriendRequest friendRequest, final int position, final OnItemClickListener listener) {
            avatar.setImageURI(Uri.parse(URLS.server("https://www.avatars.example/get_avatar.php?p=" + friendRequest.phone)));

            tvName.setText(friendRequest.name);

            if (friendRequest.foreign) {
                // Both texts format getDateTimeLastOnline, with received wording for incoming
                // requests and sent wording for outgoing ones.
                tvSent.setText(context.getResources().getString(R.string.friend_request_received, friendRequest.getDateTimeLastOnline()));
            } else {
                tvSent.setText(context.getResources().getString(R.string.friend_request_sent, friendRequest.getDateTimeLastOnline()));
            }

            // Re-set on every bind so a tap reports the request now shown in this recycled row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(friendRequest);
                }
            });

            // show a separator at the start of each group of requests in the same direction
            if (position == 0 || (position > 0 && !isRequestInSameDirection(friendRequest, data.get(Math.max(0, position - 1))))) {
                // Example: with rows incoming, incoming, outgoing, the separator shows at
                // positions 0 and 2 and is hidden at 1; both branches set visibility because
                // holders are recycled.
                requestSeparator.setVisibility(View.VISIBLE);
            } else {
                requestSeparator.setVisibility(View.GONE);
            }


        }
    }

}
