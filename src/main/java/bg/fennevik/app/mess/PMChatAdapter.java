/*
 * Drives a RecyclerView of chat messages held in one list that the adapter shares with its caller
 * and edits in place, following each change with the matching notify call so the view stays in
 * step. getItemViewType maps each message to a layout resource id, onCreateViewHolder inflates
 * that id and picks a text or image holder, and onBindViewHolder hands the message to the holder's
 * bind, where BaseViewHolder draws the shared parts before the subclass draws its own. Bulk loads
 * sort by creation time then id, which the date separators depend on, since each row compares its
 * day with the row above. Deleting by position also starts NetworkIntentService with the message
 * and conversation ids.
 */
package bg.fennevik.app.mess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMChatAdapter extends RecyclerView.Adapter<PMChatAdapter.BaseViewHolder> {
    private Context context;
    /**
     * Click callbacks receive the tapped message and its adapter position at the time of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(PMessage item, int position);
    }

    /**
     * The constructor keeps the caller's list without copying it, so the caller sees every add,
     * removal and sort made here.
     */
    private List<PMessage> data;
    /**
     * Compared with each message's phone to pick right-side layouts and to hide the sender name;
     * it is unboxed in each comparison, so it must not be null.
     */
    private Long myPhone;
    /**
     * Longest thumbnail side in pixels, applied before the 6/5 enlargement in
     * ImageViewHolder.bind.
     */
    private int maxImageLength;

    private final OnItemClickListener listener;
    private final OnItemLongClickListener longListener;


    public PMChatAdapter(Context pContext, List<PMessage> data, Long myPhone, int pMaxImageLength, OnItemClickListener pListener,  OnItemLongClickListener pLongListener) {
        this.context = pContext;
        this.data = data;
        this.myPhone = myPhone;
        this.maxImageLength = pMaxImageLength;
        this.listener = pListener;
        this.longListener = pLongListener;
    }

    public void add(PMessage message) {
        Log.e("6666mrva", "addMessage id=" + message.id + " locid=" + message.localId + "created=" + message.created);
        // Appends at the end without sorting, so messages must be added in creation order to keep
        // the date separators correct.
        data.add(message);
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Only messages with my equal to 0 are cleared; the message is passed as a change payload, but
     * with no payload-aware bind overridden, RecyclerView rebinds the whole row.
     */
    void markAllRead() {
        Log.e("6666mrva", "markAllRead");
        for (int i = 0; i < data.size(); i++) {
            PMessage message = data.get(i);
            if (message.isNew && message.my == 0) {
                Log.e("6666mrva", "markAllRead mark isNew=false id " + message.id + " body=" + message.body);
                message.isNew = false;
                notifyItemChanged(i, message);
            }
        }
    }

    public boolean hasSelectedItem() {
        Log.e("6666mrva", "hasSelectedItem");
        for (int i = 0; i < data.size(); i++) {
            // Returns true at the first selected message found.
            if (data.get(i).selected) {
                return true;
            }
        }
        return false;
    }

    public long selectedMessageId() {
        Log.e("6666mrva", "hasSelectedItem");
        // Returns the id of the first selected message in list order, or 0 when none is selected.
        long id = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).selected) {
                id = data.get(i).id;
                break;
            }
        }

        return id;
    }

    public void unselectAll() {
        Log.e("6666mrva", "unselectAll");
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).selected) {
                data.get(i).selected=false;
            }
            // Every row is notified, selected or not, so each row rebinds once.
            notifyItemChanged(i);
        }
    }

    public void selectItem(int position) {
        Log.e("6666mrva", "selectItem(" + position + ")");
        // Positions at or past the end are ignored; earlier selections stay, so several rows can
        // be selected until unselectAll runs.
        if (data.size() > position) {
            data.get(position).selected = true;
            notifyItemChanged(position);
        }
    }

    public PMessage getMessageAtPosition(int position) {
        Log.e("6666mrva", "getMessageAtPosition(" + position + ")");

        // Returns null for positions at or past the end instead of throwing.
        if (data.size() > position) {
            return  data.get(position);
        } else {
            return  null;
        }
    }

    public void deleteMessagePosition(int position, long id) {
        // The row is removed and notified before the service starts; the service gets the id
        // argument rather than the removed message's id, plus the removed message's conversation
        // id.
        String convId = data.remove(position).convId;
        notifyItemRemoved(position);

        Intent service = new Intent(context, NetworkIntentService.class);
        service.putExtra("requestType", "internal:deleteMessageId");
        service.putExtra("id", id);
        service.putExtra("persConvId", convId);
        context.startService(service);

    }

    /**
     * Matches by sender phone; one full refresh follows the loop instead of per-row removals, and
     * none is sent when nothing matched.
     */
    public void deleteMessagesFrom(long fromphone) {
        Log.e("6666mrva", "unselectAll");
        int deleted=0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).phone == fromphone) {
                data.remove(i);
                // re-check the index now holding the next item
                i--;
                deleted++;
            }
        }

        if (deleted>0) {
            notifyDataSetChanged();
        }
    }

    public void reload(List<PMessage> pData) {
        Log.e("6666mrva", "reload dala.size=" + pData.size());
        // Clears the adapter's own list before copying pData into it, then sorts oldest first with
        // id as the tie-break.
        data.clear();
        data.addAll(pData);
        Collections.sort(data, new SortPMessagesByCreated());

        notifyDataSetChanged();
    }

    void reloadJSON(JSONArray ja) {
        Log.e("6666mrva", "reloadJSON dala.size=" + data.size());
        data.clear();
        for (int i = 0; i < ja.length(); i++) {
            // An element that is not a JSON object is logged and skipped; the PMessage constructor
            // catches its own parse errors, so an object missing keys is still added with only the
            // fields read before the first missing one.
            try {
                data.add(new PMessage(ja.getJSONObject(i)));
            } catch (Exception e) {
                Log.e("6666pmca", "Exception ", e);
            }
        }

        Collections.sort(data, new SortPMessagesByCreated());

        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the shared list, so the caller's list is emptied too.
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list reads as zero rows.
        return (data != null) ? data.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    private PMessage getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        PMessage message = getItem(position);
        switch (message.type) {
            case 0: {
                viewType = message.phone == myPhone ? R.layout.item_message_text_right : R.layout.item_message_text_left;
                break;
            }
            case 1:
            case 2:
                viewType = message.phone == myPhone ? R.layout.item_message_image_right : R.layout.item_message_image_left;
                break;
            default:
                viewType = R.layout.item_message_text_left;
                break;
        }
        return viewType;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder viewHolder;
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);

        // Text layouts and unknown ids get a TextViewHolder, image layouts an ImageViewHolder.
        if (viewType == R.layout.item_message_text_left || viewType == R.layout.item_message_text_right) {
            viewHolder = new TextViewHolder(view);
        } else if (viewType == R.layout.item_message_image_left || viewType == R.layout.item_message_image_right) {
            viewHolder = new ImageViewHolder(view);
        } else {
            viewHolder = new TextViewHolder(view);
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(data.get(position), position, listener, longListener);

    }

    /**
     * Every message whose localId matches gets newId as its id, and each matching row is rebound.
     */
    void updateLocalId(long localId, long newId) {
        Log.e("6666mrva", "updateLocalId");
        for (int i = 0; i < data.size(); i++) {
            PMessage item = data.get(i);
            if (item.localId == localId) {
                item.id = newId;
                data.set(i, item);
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * After a removal i is stepped back, so a second match right after the first is removed too.
     */
    void deleteLocalId(long localId, long newId) {
        Log.e("6666mrva", "updateLocalId");
        for (int i = 0; i < data.size(); i++) {
            PMessage item = data.get(i);
            if (item.localId == localId) {
                data.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    /**
     * Every message with id pId is marked as no longer new and rebound, which turns its sent
     * bubble and time out of grey in BaseViewHolder.bind.
     */
    public void updateSetOld(long pId) {
        Log.e("6666mrva", "updateSetOld");
        for (int i = 0; i < data.size(); i++) {
            PMessage item = data.get(i);
            if (item.id == pId) {
                item.isNew = false;
                data.set(i, item);
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * Unlike deleteLocalId, this stops after the first message with the given id.
     */
    public void deleteId(long id) {
        Log.e("6666mrva", "deleteId");
        for (int i = 0; i < data.size(); i++) {
            PMessage item = data.get(i);
            if (item.id == id) {
                Log.e("6666mrva", "deleteId item fount,i=" + i);
                data.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Shows the message body; the text is light grey only for own messages still marked new,
     * otherwise black.
     */
    private class TextViewHolder extends BaseViewHolder {
        TextView messageTV;
        boolean isLongActivated = false;

        TextViewHolder(View itemView) {
            super(itemView);
            messageTV = (TextView) itemView.findViewById(R.id.message);
            isLongActivated = false;
        }

        @Override
        void bind(PMessage pMessage, int position, OnItemClickListener pListener, OnItemLongClickListener pLongListener) {
            super.bind(pMessage, position, pListener, pLongListener);
            this.messageTV.setText(pMessage.body);

            if (pMessage.my == 1) {
                if (pMessage.isNew) {
                    this.messageTV.setTextColor(Color.LTGRAY);
                    this.messageTV.setLinkTextColor(0xFF2244AA);
                } else {
                    this.messageTV.setTextColor(Color.BLACK);
                    this.messageTV.setLinkTextColor(0xFF2244AA);
                }
            } else {
                this.messageTV.setTextColor(Color.BLACK);
                this.messageTV.setLinkTextColor(0xFF2244AA);
            }
        }
    }

    /**
     * Shows a thumbnail sized from the message's stored dimensions, or a fixed map marker for type
     * 2, with the adr text shown only when it is non-empty.
     */
    private class ImageViewHolder extends BaseViewHolder {
        SimpleDraweeView imageIV;
        TextView messageTV;

        ImageViewHolder(View itemView) {
            super(itemView);
            this.imageIV = (SimpleDraweeView) itemView.findViewById(R.id.chat_image);
            this.messageTV = (TextView) itemView.findViewById(R.id.message);

        }


        @Override
        void bind(PMessage pMessage, int position, OnItemClickListener pListener, OnItemLongClickListener pLongListener) {
            super.bind(pMessage, position, pListener, pLongListener);

            Uri uri;
            // The caption visibility is set on both branches, so a recycled row never keeps the
            // previous message's address.
            if (pMessage.adr != null  && pMessage.adr.length()>0) {
                this.messageTV.setVisibility(View.VISIBLE);
                this.messageTV.setTypeface(null, Typeface.BOLD);
                this.messageTV.setText(pMessage.adr);
            } else {
                this.messageTV.setVisibility(View.GONE);
            }
            // Defaults to 100 by 100 when the message has no positive size. Example:
            // maxImageLength 200, tWidth 400, tHeight 300 gives width 200 and height 200*300/400 =
            // 150, and the 6/5 step turns that into 240 by 180; with no size the result is 120 by
            // 120. Integer division truncates each step.
            int imageHeight = 100, imageWidth = 100;

            if (pMessage.tWidth > 0 && pMessage.tHeight > 0) {
                //calculate new dimensions
                if (pMessage.tWidth > pMessage.tHeight) {
                    imageWidth = maxImageLength;
                    imageHeight = imageWidth * pMessage.tHeight / pMessage.tWidth;
                } else {
                    imageHeight = maxImageLength;
                    imageWidth = imageHeight * pMessage.tWidth / pMessage.tHeight;
                }

            }
            imageHeight = (imageHeight * 6) / 5;
            imageWidth = (imageWidth * 6) / 5;


            // Type 2 loads a drawable through a res: URI at 48dp converted to pixels, ignoring the
            // computed size.
            if (pMessage.type == 2) {
                uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.ic_map_marker_radius_grey600_48dp))
                        .build();

                this.imageIV.getLayoutParams().width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, imageIV.getContext().getResources().getDisplayMetrics()));
                this.imageIV.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, imageIV.getContext().getResources().getDisplayMetrics()));
            } else {
                this.imageIV.getLayoutParams().width = imageWidth;
                this.imageIV.getLayoutParams().height = imageHeight;
                // The thumbnail address is built from uploadId and passed through URLS.server.
                uri = Uri.parse(URLS.server("https://www.app-host.example/media/thmb/" + pMessage.uploadId + ".jpg"));
            }

            // The caption width follows the computed image width, even for type 2, where the image
            // is 48dp.
            this.messageTV.getLayoutParams().width = imageWidth;

            this.imageIV.setImageURI(uri);

        }


    }

    /**
     * Looks up the views that all message layouts may share; an id missing from a layout yields
     * null, and only avatar is checked for null before use.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView dateSeparator;
        TextView name;
        RelativeLayout rlDateSeparator;
        RelativeLayout message_container;
        View parentView;
        View message_box;
        SimpleDraweeView avatar;

        BaseViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.parentView = itemView.findViewById(R.id.parentView);
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.dateSeparator = (TextView) itemView.findViewById(R.id.dateSeparatorTV);
            this.rlDateSeparator = (RelativeLayout) itemView.findViewById(R.id.rlDateSeparator);
            this.message_container = (RelativeLayout) itemView.findViewById(R.id.message_container);
            this.message_box = itemView.findViewById(R.id.message_box);

            this.avatar = (SimpleDraweeView) itemView.findViewById(R.id.leftMessageAvatar);

        }

        @SuppressLint("SetTextI18n")
        void bind(final PMessage pMessage, final int position, final OnItemClickListener pListener, final OnItemLongClickListener pLongListener) {

            // Bubble and time colours are set only for own messages (my equal to 1); new ones stay
            // grey until updateSetOld or a reload marks them old.
            if (pMessage.my == 1) {
                if (pMessage.isNew) {
                    this.message_box.setBackgroundResource(R.drawable.message_bubble_sent_gray);
                    time.setTextColor(Color.LTGRAY);
                } else {
                    this.message_box.setBackgroundResource(R.drawable.message_bubble_sent);
                    time.setTextColor(0xFF666666);
                }
            }

            // Both branches set the background, so a recycled row never keeps another row's
            // selection colour.
            if (pMessage.selected) {
                this.message_container.setBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
            } else {
                this.message_container.setBackgroundColor(Color.TRANSPARENT);
            }

            // The sender name shows only on messages from other phones.
            if (pMessage.phone != myPhone) {
                name.setVisibility(View.VISIBLE);
                name.setText(pMessage.name);
            } else {
                name.setVisibility(View.GONE);
            }

            // Position 0 short-circuits first, so Math.max only guards against index -1; otherwise
            // the separator shows when the row above falls on a different calendar day.
            if (position == 0 || !isMessageInSameDate(pMessage, data.get(Math.max(0, position - 1)))) {
                rlDateSeparator.setVisibility(View.VISIBLE);
                dateSeparator.setText(pMessage.getTimeDateSeparator());
            } else {
                rlDateSeparator.setVisibility(View.GONE);
            }

            // The time text is formatted once per message and cached on it.
            time.setText(pMessage.getTimeInfoCreated());

            String phone;
            // The avatar key is the absolute phone number, or "_1" when the phone is 0 or the
            // sender name starts with the prefix checked here.
            if (pMessage.phone != 0 && !pMessage.name.startsWith("<Fennevik")) {
                phone = ""+Math.abs(pMessage.phone);
            } else {
                phone = "_1";
            }

            if (avatar != null) {
                avatar.setImageURI(Uri.parse(URLS.server("https://www.app-host.example/get_avatar.php?p=" + phone)));
            }

            // Uses the adapter's listeners, not the ones passed in; the position is read at the
            // tap, since the bound one is stale after later inserts or removals.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("6666crva", "onClick inside adapter");
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) listener.onItemClick(pMessage, pos);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.e("6666crva", "onClick inside adapter");
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) longListener.onItemLongClick(pMessage, pos);
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });

        }

    }


    public interface OnItemLongClickListener {
        void onItemLongClick(PMessage item, int position);
    }

    /**
     * Uses the cached year and day of year when both messages have them; otherwise it computes
     * both from created in the default time zone, compares them, and stores the results on both
     * messages so later calls skip Calendar. A value of -1 marks a value not yet computed.
     */
    private boolean isMessageInSameDate(PMessage message1, PMessage message2) {

        boolean isSameDate = false;
        if (message1.yearOfCreated != -1 && message2.yearOfCreated != -1) {
            if (message1.yearOfCreated == message2.yearOfCreated &&
                    message1.dayOfYearCreated == message2.dayOfYearCreated) {
                isSameDate = true;
            }
        } else {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTimeInMillis(message1.created);
            calendar2.setTimeInMillis(message2.created);

            if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                    calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {
                isSameDate = true;
            }

            message1.dayOfYearCreated = calendar1.get(Calendar.DAY_OF_YEAR);
            message1.yearOfCreated = calendar1.get(Calendar.YEAR);

            message2.dayOfYearCreated = calendar2.get(Calendar.DAY_OF_YEAR);
            message2.yearOfCreated = calendar2.get(Calendar.YEAR);
        }

        return isSameDate;
    }

    /**
     * As in reloadJSON, a malformed entry is logged and skipped, and the list is notified once.
     */
    public void addFromJSONArrayString(String instr) {
        // If the outer text does not parse or lacks a messarr array, the exception is caught
        // before data.clear, so the current list stays as it is.
        try {

            JSONObject jo = new JSONObject(instr);
            JSONArray ja = jo.getJSONArray("messarr");
            data.clear();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    data.add(new PMessage(ja.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e("6666pmca", "Exception ", e);
                }
            }

            Collections.sort(data, new SortPMessagesByCreated());
            notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("6666pmca", "Exception ", e);
        }
    }


}
