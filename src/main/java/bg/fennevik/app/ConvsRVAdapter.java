/*
 * Shows a list of conversations in a RecyclerView, one card per Conversation.
 * addFromJSONArrayString replaces the list with entries parsed from a JSON array, sorts them with
 * SortConvs and refreshes the view. Each row is built by BaseViewHolder, which sets colours,
 * icons, an unread badge and the row height from the conversation's fields. Clicks go to the
 * OnItemClickListener given to the constructor.
 */
package bg.fennevik.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

class ConvsRVAdapter extends RecyclerView.Adapter<ConvsRVAdapter.BaseViewHolder> {
    private Context context;
    /**
     * The caller's list is kept by reference, so clear and addFromJSONArrayString change the
     * caller's list too.
     */
    private List<Conversation> data;
    private final OnItemClickListener listener;

    ConvsRVAdapter(Context pContext, List<Conversation> data, OnItemClickListener pListener) {
        this.context = pContext;
        this.data = data;
        listener = pListener;
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    // Parse a JSONArray string into the List<Conversation> data object
    public void addFromJSONArrayString(String instr){
        // Each element of the array becomes one Conversation, replacing the old contents rather
        // than adding to them.
        try {
            JSONArray ja = new JSONArray(instr);
            data.clear();
            for (int i = 0; i < ja.length(); i++) {
                data.add(new Conversation(ja.getJSONObject(i)));
            }
            // Sorting comes before the notify so the view is redrawn once, already in SortConvs
            // order.
            Collections.sort(data, new SortConvs());
            this.notifyDataSetChanged();
        } catch (Exception e) {
            // Any parse failure is only logged and no refresh is signalled.
            Log.e("6666crva", "Exception ", e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty adapter rather than throwing.
        return (data != null) ? data.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
        // viewType directly; every row shares this one layout.
        return R.layout.item_convs_list;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
        return new BaseViewHolder(view);
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {
        int deviceWidth;
        TextView tvConvName;
        TextView tvConvDesc;
        RelativeLayout rlOuter;
        ImageView ignIcon;
        TextView tvUnread;
        int widthMeasureSpec;
        int heightMeasureSpec;

        BaseViewHolder(View itemView) {
            super(itemView);
            tvConvName = (TextView) itemView.findViewById(R.id.tvConvName);
            tvConvDesc = (TextView) itemView.findViewById(R.id.tvConvDesc);
            rlOuter = (RelativeLayout) itemView.findViewById(R.id.rlConvsItemOuter);
            ignIcon = (ImageView) itemView.findViewById(R.id.convIgnInd);
            tvUnread = (TextView) itemView.findViewById(R.id.tvUnread);
            // Display needed here as the components can't be measured in itemView args.
            // Also the components need to be additionally measured for their maximum allowed
            // width because if the text is too long the component only wraps the text thus moving
            // the other components to the left.
            WindowManager wm = (WindowManager) tvConvName.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Display.getSize exists only from API 13; older devices fall back to the deprecated
            // getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                deviceWidth = size.x;
            } else {
                deviceWidth = display.getWidth();
            }
            // Text views may be at most 80% of the screen width, for example 1080 px gives an
            // AT_MOST limit of 864 px, so long text wraps instead of pushing the other views
            // aside.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth * 8 / 10, View.MeasureSpec.AT_MOST);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        /**
         * Converts dp to whole pixels for the current density, e.g. 60 dp at density 2.0 gives 120
         * px.
         */
        public int dp2px(Context context, int dp) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
        }

        void bind(final Conversation conv) {
            if (conv != null) {
                tvConvName.setText(conv.name);
                // A negative id with status 0 or 1 marks the row with the dark red background;
                // every other row uses the primary colour.
                if (conv.id < 0L && conv.status<2){
                    rlOuter.setBackgroundColor(ContextCompat.getColor(context, R.color.red_dark));
                } else {
                    rlOuter.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }
                String sType;
                // A type of -1 means no description line; any other value indexes the sos_types
                // string array.
                if (conv.type == -1) {
                    sType = "";
                } else {
                    sType = conv.created + " " + context.getResources().getStringArray(R.array.sos_types)[conv.type];
                }
                // With no type text the description is hidden, even when an address exists.
                if (sType.trim().length() == 0) {
                    tvConvDesc.setVisibility(View.GONE);
                } else {
                    if (!conv.addr.isEmpty()) {
                        tvConvDesc.setText(sType + "\n" + conv.addr);
                    } else {
                        tvConvDesc.setText(sType);
                    }
                    tvConvDesc.setVisibility(View.VISIBLE);
                }
                if (conv.addr.trim().length() == 0) {
                    // Rows without an address get a fixed height of 60 dp.
                    rlOuter.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(context, 60)));
                } else {
                    // The row height is the sum of the measured name and description heights, each
                    // measured against the 80% width limit.
                    tvConvName.measure( widthMeasureSpec, heightMeasureSpec);
                    tvConvDesc.measure( widthMeasureSpec, heightMeasureSpec);
                    int total = tvConvName.getMeasuredHeight() + tvConvDesc.getMeasuredHeight();
                    rlOuter.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, total));
                }
                // ignored 1 greys the text and shows a volume-off icon, ignored 2 uses darker grey
                // and a close icon, and any other value shows white text with the icon hidden but
                // still taking space.
                if (conv.ignored == 1){
                    ignIcon.setImageResource(R.drawable.ic_volume_off_white_36dp);
                    ignIcon.setVisibility(View.VISIBLE);
                    tvConvName.setTextColor(Color.parseColor("#999999"));
                    tvConvDesc.setTextColor(Color.parseColor("#999999"));
                } else if (conv.ignored == 2){
                    ignIcon.setImageResource(R.drawable.ic_close_octagon_white_36dp);
                    ignIcon.setVisibility(View.VISIBLE);
                    tvConvName.setTextColor(Color.parseColor("#555555"));
                    tvConvDesc.setTextColor(Color.parseColor("#555555"));
                } else {
                    ignIcon.setVisibility(View.INVISIBLE);
                    tvConvName.setTextColor(Color.parseColor("#ffffff"));
                    tvConvDesc.setTextColor(Color.parseColor("#ffffff"));
                }
                // The unread badge appears only for a positive count, and never when ignored is 2.
                if (conv.ignored != 2 && conv.unread > 0){
                    tvUnread.setText(String.valueOf(conv.unread));
                    tvUnread.setVisibility(View.VISIBLE);
                } else {
                    tvUnread.setVisibility(View.INVISIBLE);
                }
            }
            // The listener is set on every bind, replacing the one from the view's previous
            // conversation, and runs even when conv is null.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("6666crva", "onClick inside adapter");
                    listener.onItemClick(conv);
                }
            });
        }
    }

    /**
     * Orders conversations by status ascending, then id ascending, then name; for example status 0
     * comes before status 1, and with equal status id -5 comes before id 3.
     */
    public class SortConvs implements Comparator<Conversation>{
        @Override
        public int compare(@NonNull Conversation lhs, @NonNull Conversation rhs) {
            // ascending on Conversation.status and id fields, then alphabetical on name field
            int result = 0;
            if (lhs.status > rhs.status) {
                result = 1;
            } else if (lhs.status < rhs.status){
                result = -1;
            } else if (lhs.id > rhs.id){
                result = 1;
            } else if (lhs.id < rhs.id){
                result = -1;
            } else {
                // Names only decide the order when status and id are both equal.
                result = lhs.name.compareTo(rhs.name);
            }
            return result;
        }
    }

    /**
     * Receives the Conversation bound to the clicked row.
     */
    interface OnItemClickListener {
        void onItemClick(Conversation conv);
    }

}
