/*
 * Binds a list of PMConversation objects to rows of a RecyclerView and reports taps and long
 * presses on a row to the two listener interfaces. The list is the caller's own object and is
 * changed in place. addFromJSONArrayString parses a JSON array, replaces the list's contents,
 * sorts them with SortPMConvs and redraws once. Each row is a BaseViewHolder that looks up its
 * views once and, on every bind, sets every indicator's text and visibility from the conversation
 * it now shows.
 */
package bg.fennevik.app.mess;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bg.fennevik.app.R;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class AdapterPMDigest
        extends RecyclerView.Adapter<AdapterPMDigest.BaseViewHolder> {

    /**
     * Holds the list passed to the constructor itself, not a copy, so the owning activity sees
     * every change made here.
     */
    private List<PMConversation> data;
    private Context context;
    private final OnItemClickListener listener;
    private final OnItemLongClickListener longListener;

    public AdapterPMDigest(List<PMConversation> pData, Context pContext,
                           OnItemClickListener pListener, OnItemLongClickListener pLongListener) {
        data = pData;
        context = pContext;
        listener = pListener;
        longListener = pLongListener;
    }

    /**
     * Notifies only the new last position; with three items, the new one is reported as inserted
     * at index 3.
     */
    public void add(PMConversation pItem) {
        data.add(pItem);
        this.notifyItemInserted(data.size() - 1);
    }

    public void clear() {
        data.clear();
        this.notifyDataSetChanged();
    }

    /**
     * A null list is reported as empty instead of throwing.
     */
    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Returns the row layout's resource id, which onCreateViewHolder then inflates directly; every
     * row shares this single type.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.item_private_conv_list;
    }

    @Override
    public void onBindViewHolder(AdapterPMDigest.BaseViewHolder holder, int position) {
        holder.bind(data.get(position), listener, longListener);
    }

    /**
     * Inflating with the parent supplies the row's layout params, while attachToRoot is false
     * because RecyclerView adds the view itself.
     */
    @Override
    public AdapterPMDigest.BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);
        return new AdapterPMDigest.BaseViewHolder(view);
    }

    /**
     * If the text is not a JSON array, the error is only logged and the list is left untouched,
     * since clearing happens only in addFromJSONArray.
     */
    public void addFromJSONArrayString(String instr) {
        try {
            JSONArray ja = new JSONArray(instr);
            addFromJSONArray(ja);
        } catch (Exception e) {
            Log.e("6666apmd", "Exception ",  e);
        }
    }

    public void addFromJSONArray(JSONArray ja) {
        try {

            // The list is rebuilt from scratch and sorted before a single notifyDataSetChanged, so
            // the view redraws once with the final order. An entry that is not an object is
            // logged and skipped.
            data.clear();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    Log.e("6666pmca", "addFromJSONArray adding from " +  ja.getJSONObject(i));
                    data.add(new PMConversation(ja.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e("6666apmd", "Exception ",  e);
                }
            }
            Collections.sort(data, new SortPMConvs());
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("6666apmd", "Exception ",  e);
        }
   }

    /**
     * Finds its child views once per inflated row; bind then reuses them each time the row is
     * recycled for another conversation.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatar;
        TextView tvName, tvAdmin, tvMembers, tvLastMessTime, tvUnread;
        ImageView ivIgnore, ivClosed;
        PMConversation conv;

        public BaseViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.prConvAvatar);
            tvName = (TextView) itemView.findViewById(R.id.prConvName);
            tvMembers = (TextView) itemView.findViewById(R.id.prConvMembers);
            tvAdmin = (TextView) itemView.findViewById(R.id.prConvAdmin);
            tvLastMessTime = (TextView) itemView.findViewById(R.id.prConvLastTime);
            tvUnread = (TextView) itemView.findViewById(R.id.prConvUnread);
            ivIgnore = (ImageView) itemView.findViewById(R.id.pconvIgnInd);
            ivClosed = (ImageView) itemView.findViewById(R.id.pconvCloseInd);

        }

        /**
         * Each check sets both the shown and the hidden state, because rows are recycled. Without
         * the else branches, a row could keep a bold name, a badge or an icon from the
         * conversation it showed before.
         */
        public void bind(final PMConversation conv,
                         final OnItemClickListener listener,
                         final OnItemLongClickListener longListener) {
            avatar.setImageURI(Uri.parse(URLS.server("https://www.rider-app.example/get_avatar.php?p=" + conv.id)));
            tvName.setText(conv.name);

            // A member count above zero shows the formatted group_users text; zero or less removes
            // the view from the layout with GONE.
            if (conv.members > 0) {
                tvMembers.setText(context.getResources().
                        getString(R.string.group_users, conv.members));
                tvMembers.setVisibility(View.VISIBLE);
            } else {
                tvMembers.setText("");
                tvMembers.setVisibility(View.GONE);
            }

            // Values below 100000 hide the time but keep its space (INVISIBLE); larger values are
            // formatted by getDateTimeLastMess.
            if(conv.lastMessTime < 100000) {
                tvLastMessTime.setVisibility(View.INVISIBLE);
            } else {
                tvLastMessTime.setVisibility(View.VISIBLE);
                tvLastMessTime.setText(conv.getDateTimeLastMess());
            }

            // A positive unread count shows the badge and bolds the name; otherwise the badge is
            // hidden and the name set back to normal.
            if (conv.unread > 0) {
                tvUnread.setVisibility(View.VISIBLE);
                tvUnread.setText("" + conv.unread);
                tvName.setTypeface(null, Typeface.BOLD);
            } else {
                tvUnread.setVisibility(View.INVISIBLE);
                tvUnread.setText("");
                tvName.setTypeface(null, Typeface.NORMAL);
            }

            if (conv.closed != 0) {
                ivClosed.setVisibility(View.VISIBLE);
            } else {
                ivClosed.setVisibility(View.INVISIBLE);
            }

            // Role 0 hides the admin label; any other value shows it.
            if(conv.role == 0) {
                tvAdmin.setVisibility(View.GONE);
            } else {
                tvAdmin.setVisibility(View.VISIBLE);
            }

            // Values 1 and 2 select different icons for the same view; any other value hides it.
            if(conv.ignored == 1) {
                ivIgnore.setImageResource(R.drawable.ic_volume_off_grey600_36dp);
                ivIgnore.setVisibility(View.VISIBLE);
            } else if(conv.ignored == 2) {
                ivIgnore.setImageResource(R.drawable.ic_close_octagon_grey600_36dp);
                ivIgnore.setVisibility(View.VISIBLE);
            } else {
                ivIgnore.setVisibility(View.INVISIBLE);
            }

            // Listeners are set again on every bind so that a recycled row reports the
            // conversation it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(conv);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    longListener.onItemLongClick(conv);
                    return true;
                }
            });
        }

    }

    /**
     * Implemented by the owning activity to open the tapped conversation.
     */
    public interface OnItemClickListener {
        void onItemClick(PMConversation pItem);
    }

    /**
     * Implemented by the owning activity to open the dialog for a long-pressed conversation.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(PMConversation pItem);
    }
}
