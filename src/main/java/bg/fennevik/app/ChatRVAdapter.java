/*
 * Displays a list of Message objects as chat rows in a RecyclerView and keeps that list in step
 * with edits from the screen that owns it. getItemViewType picks a layout resource id from the
 * message type and from whether the sender's phone equals myPhone. onCreateViewHolder inflates
 * that same id and wraps it in a text or image holder. BaseViewHolder.bind draws the parts every
 * row shares (bubble colour, selection highlight, sender name, day separator, time, avatar, click
 * handlers), and each subclass then fills in its own content. The mutating methods change the list
 * in place and send the matching notify call, and the two delete paths also start
 * NetworkIntentService.
 */
package bg.fennevik.app;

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

import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.utils.SortMessageByCreated;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

class ChatRVAdapter extends RecyclerView.Adapter<ChatRVAdapter.BaseViewHolder> {
    private Context context;
    /**
     * The list given to the constructor, kept by reference rather than copied, so changes made
     * here are seen by the caller and the other way round; every lookup and every notify index
     * refers to it.
     */
    private List<Message> data;
    /**
     * The user's own phone; a message whose phone equals it gets the right-hand layout, no sender
     * name and no distance after its time.
     */
    private Long myPhone;
    /**
     * Longest side, in pixels, that a thumbnail box is scaled to before the 6/5 enlargement in
     * ImageViewHolder.bind.
     */
    private int maxImageLength;
    private final ChatRVAdapter.OnItemClickListener listener;
    private final ChatRVAdapter.OnItemLongClickListener longListener;

    /**
     * Receives the tapped message and the row's adapter position at the moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(Message item, int position);
    }

    /**
     * Receives the long-pressed message and its adapter position; the row's handler always reports
     * the press as consumed.
     */
    interface OnItemLongClickListener {
        void onItemLongClick(Message item, int position);
    }

    ChatRVAdapter(Context pContext, List<Message> data, Long myPhone, int pMaxImageLength,
                      ChatRVAdapter.OnItemClickListener pListener, ChatRVAdapter.OnItemLongClickListener pLongListener) {
        this.context = pContext;
        this.data = data;
        this.myPhone = myPhone;
        maxImageLength = pMaxImageLength;
        this.listener = pListener;
        this.longListener =pLongListener;

    }

    /**
     * Appends at the end without sorting, unlike reload, and notifies only the new last row.
     */
    public void add(Message message) {
        Log.e("6666mrva", "addMessage id=" + message.id + " locid=" + message.localId + "created=" + message.created);


        data.add(message);
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Clears isNew only on incoming messages (my == 0). The message is passed as a change payload,
     * which the two-argument onBindViewHolder does not read, so each changed row is bound again in
     * full.
     */
    void markAllRead() {
        Log.e("6666mrva", "markAllRead");
        Message item;
        for (int i = 0; i < data.size(); i++) {
            item = data.get(i);
            if (item.isNew && item.my == 0) {
                Log.e("6666mrva", "markAllRead mark isNew=false id " + item.id + " body=" + item.body);

                item.isNew = false;
                notifyItemChanged(i, item);

            }
        }
    }

    boolean hasSelectedItem() {
        Log.e("6666mrva", "hasSelectedItem");
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first selected message in list order, or 0 when none is selected.
     */
    long selectedMessageId() {
        Log.e("6666mrva", "hasSelectedItem");
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).selected) {
                return data.get(i).id;
            }
        }
        return 0;
    }

    /**
     * Notifies every row, not only the selected ones, so each row is rebound and loses its
     * highlight.
     */
    void unselectAll() {
        Log.e("6666mrva", "unselectAll");
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).selected) {
                data.get(i).selected = false;
            }
            notifyItemChanged(i);
        }
    }

    /**
     * Positions past the end are ignored; selection adds to any rows already selected.
     */
    void selectItem(int position) {
        Log.e("6666mrva", "selectItem(" + position + ")");
        if (data.size() > position)   {
            data.get(position).selected = true;
            notifyItemChanged(position);
        }
    }

    /**
     * Returns null instead of throwing when the position is past the end of the list.
     */
    Message getMessageAtPosition(int position) {
        Log.e("6666mrva", "getMessageAtPosition(" + position + ")");
        if (data.size() > position) {
            return data.get(position);
        }
        return null;
    }

    /**
     * Removes the row locally at once, then asks NetworkIntentService to delete the message; the
     * id is passed separately because the position only has meaning in this list.
     */
    void deleteMessagePosition(int position, long id) {
        data.remove(position);
        notifyItemRemoved(position);
        // The row that moves up may now be the first of its day and need the date header.
        if (position < data.size()) notifyItemChanged(position);

        Intent i = new Intent(context, NetworkIntentService.class);
        i.putExtra("requestType", "internal:deleteMessageId");
        i.putExtra("id",id);
        context.startService(i);
    }

    /**
     * Removes every message from this phone, then starts the service request whether or not
     * anything matched locally.
     */
    void deleteMessagesFrom(long fromPhone) {
        Log.e("6666mrva", "unselectAll");
        int deletedCount = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).phone == fromPhone) {
                // Stepping i back after a removal makes the loop check the element that shifted
                // into this index; with phones [5, 5, 7] and fromPhone 5, both 5s are removed and
                // 7 stays.
                data.remove(i);
                i--;
                deletedCount++;
            }
        }
        // Removals can shift positions in several places, so one full refresh is sent instead of
        // one notification per item.
        if (deletedCount > 0) {
            notifyDataSetChanged();
        }

        Intent i = new Intent(context, NetworkIntentService.class);
        i.putExtra("requestType", "internal:deleteMessagesFrom");
        i.putExtra("fromphone",fromPhone);
        context.startService(i);
    }


    /**
     * Refills the same list object rather than swapping the reference, then sorts it with
     * SortMessageByCreated; the day separator in bind compares each row only with the row above
     * it.
     */
    void reload(List<Message> pData) {
        Log.e("6666mrva", "reload dala.size=" + pData.size());
        this.data.clear();
        this.data.addAll(pData);
        Collections.sort(this.data, new SortMessageByCreated());
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Treats a null list as empty.
        return data != null ? data.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    private Message getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        // The layout resource id doubles as the view type. Type 0 uses the text layouts, while 1
        // and 2 both use the image layouts, with the side chosen by the sender. Any other type
        // falls back to the left text layout.
        switch (message.type) {
            case 0:
                return (message.phone == myPhone) ? R.layout.item_message_text_right : R.layout.item_message_text_left;
            case 1:
                return (message.phone == myPhone) ? R.layout.item_message_image_right : R.layout.item_message_image_left;
            case 2:
                return (message.phone == myPhone) ? R.layout.item_message_image_right : R.layout.item_message_image_left;
            default:
                return R.layout.item_message_text_left;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view type is a layout id from getItemViewType, so it can be inflated directly;
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
        if ((viewType == R.layout.item_message_text_left) ||
                (viewType == R.layout.item_message_text_right)) {
            return new TextViewHolder(view);
        } else if ((viewType == R.layout.item_message_image_left) ||
                (viewType == R.layout.item_message_image_right)) {
            return new ImageViewHolder(view);
        }
        // A view type that matches neither pair still gets a text holder.
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // All binding happens in the holder, which also registers the two listeners on the row.
        holder.bind(data.get(position), position, listener, longListener);
    }

    /**
     * Gives the server id to every row that carries this local id, so later lookups by id such as
     * updateSetOld, deleteId and selectedMessageId can find those messages.
     */
    void updateLocalId(long localId, long newId) {
        Log.e("6666mrva", "updateLocalId");
        Message item;
        for (int i = 0; i < data.size(); i++) {
            item = data.get(i);
            if (item.localId == localId) {
                item.id = newId;
                data.set(i, item);
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * Marks read every message with this id, whichever side sent it, and rebinds those rows so own
     * messages lose their grey styling.
     */
    void updateSetOld(long pId) {
        Log.e("6666mrva", "updateSetOld");
        Message item;
        for (int i = 0; i < data.size(); i++) {
            item = data.get(i);
            if (item.id == pId) {
                item.isNew = false;
                data.set(i, item);
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * Removes only the first message with this id and then returns; unlike deleteMessagePosition,
     * it starts no service request.
     */
    void deleteId(long id) {
        Log.e("6666mrva", "deleteId");
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).id == id) {
                Log.e("6666mrva", "deleteId item fount,i=" + i);
                data.remove(i);
                notifyItemRemoved(i);
                // The row that moves up may now be the first of its day and need the date header.
                if (i < data.size()) notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Image row: an optional bold caption and a picture whose box is sized from the message's
     * stored thumbnail width and height.
     */
    private class ImageViewHolder extends BaseViewHolder {
        SimpleDraweeView imageIV;
        TextView messageTV;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageIV = (SimpleDraweeView) itemView.findViewById(R.id.chat_image);
            messageTV = (TextView) itemView.findViewById(R.id.message);
        }

        @Override
        void bind(final Message pMessage, final int position, final ChatRVAdapter.OnItemClickListener pListener, final ChatRVAdapter.OnItemLongClickListener pLongListener) {
            super.bind(pMessage, position, pListener, pLongListener);

            // A non-empty adr becomes the caption; otherwise the caption is set to GONE and takes
            // no space.
            if (pMessage.adr != null && pMessage.adr.length() > 0) {
                messageTV.setVisibility(View.VISIBLE);
                messageTV.setTypeface(null, Typeface.BOLD);
                messageTV.setText(pMessage.adr);
            } else {
                messageTV.setVisibility(View.GONE);
            }
            // Without a known size the box starts at 100 by 100, which the 6/5 step turns into 120
            // by 120.
            int newWidth = 100;
            int newHeight = 100;
            // The longer side becomes maxImageLength and the other is scaled to keep the aspect
            // ratio, using integer division; for example, 400 by 200 with maxImageLength 300 gives
            // 300 by 150.
            if (pMessage.tWidth > 0 && pMessage.tHeight > 0) {
                if (pMessage.tWidth > pMessage.tHeight) {
                    newWidth = maxImageLength;
                    newHeight = pMessage.tHeight * newWidth / pMessage.tWidth;
                } else {
                    newHeight = maxImageLength;
                    newWidth = pMessage.tWidth * newHeight / pMessage.tHeight;
                }
            }

            // Enlarges both sides by 6/5, multiplying before dividing so less is lost to integer
            // division; 300 by 150 becomes 360 by 180.
            newHeight = (6 * newHeight) / 5;
            newWidth = (6 * newWidth) / 5;

            Uri uri;
            // Type 2 shows a fixed map marker drawable through a res: URI, in a 48 dp square
            // converted to pixels for the screen density; the computed box is not used for the
            // image.
            if (pMessage.type == 2) {
                uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.ic_map_marker_radius_grey600_48dp))
                        .build();
                imageIV.getLayoutParams().width =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, imageIV.getContext().getResources().getDisplayMetrics()));
                imageIV.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, imageIV.getContext().getResources().getDisplayMetrics()));

            } else {
                imageIV.getLayoutParams().width = newWidth;
                imageIV.getLayoutParams().height = newHeight;

                // Other types load a thumbnail named after uploadId, with the address first passed
                // through URLS.server.
                uri = Uri.parse(URLS.server("https://www.chatapp.example/media/thmb/" + pMessage.uploadId + ".jpg"));
            }
            // The caption is given the computed box width, so for type 2 it can be wider than the
            // 48 dp marker.
            messageTV.getLayoutParams().width = newWidth;
            imageIV.setImageURI(uri);
        }
    }

    /**
     * Text row: the message body, shown in light grey while an own message is still new.
     */
    private class TextViewHolder extends BaseViewHolder {
        TextView messageTV;
        boolean isLongActivated;
        TextViewHolder(View itemView) {
            super(itemView);
            messageTV = (TextView) itemView.findViewById(R.id.message);
            isLongActivated = false;
        }

        @Override
        void bind(final Message pMessage, final int position, final ChatRVAdapter.OnItemClickListener pListener, final ChatRVAdapter.OnItemLongClickListener pLongListener) {
            super.bind(pMessage, position, pListener, pLongListener);
            messageTV.setText(pMessage.body);
            // Own messages (my == 1) that are still new get light grey text, and all others get
            // black. The link colour is the same in every branch, and it is set on every bind
            // because a holder can be reused for another message.
            if (pMessage.my == 1) {
                if (pMessage.isNew) {
                    messageTV.setTextColor(Color.LTGRAY);
                    messageTV.setLinkTextColor(0xff2244aa);
                } else {
                    messageTV.setTextColor(Color.BLACK);
                    messageTV.setLinkTextColor(0xff2244aa);
                }
            } else {
                messageTV.setTextColor(Color.BLACK);
                messageTV.setLinkTextColor(0xff2244aa);
            }
        }
    }

    /**
     * Holds the views that text and image rows share and draws the common parts; a view id missing
     * from a layout leaves its field null, which is why avatar is checked before use.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        SimpleDraweeView avatar;
        TextView time;
        TextView dateSeparator;
        View parentView;
        RelativeLayout rlDateSeparator;

        View message_box;
        RelativeLayout message_container;

        BaseViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            parentView  = itemView.findViewById(R.id.parentView);
            time = (TextView) itemView.findViewById(R.id.time);
            dateSeparator = (TextView) itemView.findViewById(R.id.dateSeparatorTV);
            rlDateSeparator = (RelativeLayout) itemView.findViewById(R.id.rlDateSeparator);
            message_container =  (RelativeLayout) itemView.findViewById(R.id.message_container);
            message_box = itemView.findViewById(R.id.message_box);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.leftMessageAvatar);
        }

        @SuppressLint("SetTextI18n")
        void bind(final Message pMessage, final int position, final ChatRVAdapter.OnItemClickListener pListener, final ChatRVAdapter.OnItemLongClickListener pLongListener) {
            // Only own messages (my == 1) get their bubble and time colour set here: a grey bubble
            // with light grey time while new, then the normal sent bubble with dark grey time.
            if (pMessage.my == 1) {
                if (pMessage.isNew) {
                    message_box.setBackgroundResource(R.drawable.message_bubble_sent_gray);
                    time.setTextColor(Color.LTGRAY);
                } else {
                    message_box.setBackgroundResource(R.drawable.message_bubble_sent);
                    time.setTextColor(0xff666666);
                }
            }
            // Both branches set the colour so that a reused holder does not keep another row's
            // highlight.
            if (pMessage.selected) {
                message_container.setBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
            } else {
                message_container.setBackgroundColor(Color.TRANSPARENT);
            }

            // The sender's name is shown only on other people's messages.
            if (pMessage.phone != myPhone) {
                name.setVisibility(View.VISIBLE);
                name.setText(pMessage.name);
            } else {
                name.setVisibility(View.GONE);
            }
            // Shows a day header above the first row and above any row whose created day differs
            // from the row before it; rows created at 23:50 and at 00:10 the next day give the
            // second row a header.
            if (position == 0 || !isMessageInSameDate(pMessage, data.get(Math.max(0, position - 1)))) {
                rlDateSeparator.setVisibility(View.VISIBLE);
                dateSeparator.setText(pMessage.getTimeDateSeparator());
            } else {
                rlDateSeparator.setVisibility(View.GONE);
            }

            // Other people's messages get their dist value after the time, separated by a space.
            time.setText(pMessage.getTimeInfoCreated() + (pMessage.phone == myPhone ? "" : " " + pMessage.dist));

            String phone;
            // Messages with phone 0, or whose name starts with "<Fennevik", get the "_1" avatar
            // key. Any other phone uses its absolute value, so a negative phone shares an avatar
            // with its positive form.
            if (pMessage.phone == 0 || pMessage.name.startsWith("<Fennevik")) {
                phone = "_1";
            } else {
                phone = "" + Math.abs(pMessage.phone);
            }
            if (avatar != null) {
                avatar.setImageURI(Uri.parse(URLS.server("https://www.chatapp.example/get_avatar.php?p=" + phone)));
            }

            // Listeners are set again on every bind so the message matches the current row. Both
            // take the row's position when pressed, since removals move rows without binding them
            // again.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("6666crva", "onClick inside adapter");
                    listener.onItemClick(pMessage,getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.e("6666crva", "onClick inside adapter");
                    longListener.onItemLongClick(pMessage,getAdapterPosition());
                    return true;
                }
            });
        }
    }


    // Caches year and day of year on both messages when not yet computed
    private boolean isMessageInSameDate(Message message1, Message message2) {
        // A yearOfCreated of -1 marks a message whose day has not been worked out yet. If either
        // message is in that state, both are computed from created with the default calendar and
        // time zone and stored, so later comparisons skip Calendar. The year is compared as well,
        // since a day-of-year number recurs every year.
        if (message1.yearOfCreated == -1 || message2.yearOfCreated == -1) {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTimeInMillis(message1.created);
            cal2.setTimeInMillis(message2.created);
            boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
            message1.dayOfYearCreated = cal1.get(Calendar.DAY_OF_YEAR);
            message1.yearOfCreated = cal1.get(Calendar.YEAR);
            message2.dayOfYearCreated = cal2.get(Calendar.DAY_OF_YEAR);
            message2.yearOfCreated = cal2.get(Calendar.YEAR);
            return sameDay;
        }
        return message1.yearOfCreated == message2.yearOfCreated && message1.dayOfYearCreated == message2.dayOfYearCreated;
    }
}
