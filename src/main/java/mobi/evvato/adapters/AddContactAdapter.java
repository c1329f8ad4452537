/*
 * Backs a list of chat users with one checkbox row each, used to pick contacts. getView inflates
 * or reuses a row, binds the name and avatar through the private ViewHolder, and ties the checkbox
 * to each user's own flag. The checked state therefore lives in the shared ChatUser list, which
 * getChatUsers hands back to callers.
 */
package mobi.evvato.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.evvato.R;
import mobi.evvato.model.ChatUser;
import mobi.evvato.tool.Tool;

public class AddContactAdapter extends BaseAdapter {

    /**
     * Shared with the caller: checkbox changes are written into these ChatUser objects. May be
     * null, which getCount treats as an empty list.
     */
    private List<ChatUser> chatUsers;

    private Activity act;

    public AddContactAdapter(List<ChatUser> chatUsers, Activity act) {
        this.chatUsers = chatUsers;
        this.act = act;
    }

    @Override
    public int getCount() {
        return chatUsers != null ? chatUsers.size() : 0;
    }

    @Override
    public ChatUser getItem(int position) {
        // Returns the user at position only when the list is non-null and position is below its
        // size; otherwise returns null.
        return (chatUsers == null || position < chatUsers.size()) && chatUsers != null ? chatUsers.get(position) : null;
    }

    /**
     * Returns the same list the adapter mutates, so callers read each user's own flag to see which
     * users were ticked.
     */
    public List<ChatUser> getChatUsers() {
        return chatUsers;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        // When getItem finds no user, no row is built and getView returns null.
        final ChatUser cu = getItem(position);
        if (cu != null) {
            final ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder as a tag, so only fresh rows are
            // inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.lv_group_add_item, null);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.setView(cu);

            // The old listener is removed first because a recycled row still holds the listener
            // for its previous user; calling setChecked with it attached would write this user's
            // state into that other ChatUser.
            viewHolder.cbSelectUser.setOnCheckedChangeListener(null);
            viewHolder.cbSelectUser.setChecked(cu.isOwn());
            viewHolder.cbSelectUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes through position into the shared list, then redraws so every row
                    // reflects the change.
                    chatUsers.get(position).setOwn(isChecked);
                    notifyDataSetChanged();
                }
            });
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box fires the checkbox listener above, so a tap anywhere on the
                    // row also updates the user's flag.
                    viewHolder.cbSelectUser.setChecked(!viewHolder.cbSelectUser.isChecked());
                }
            });
            view = convertView;
        }
        return view;
    }

    private class ViewHolder {

        TextView tvUserName;

        ImageView ivAvatar;

        CheckBox cbSelectUser;

        View root;

        /**
         * Looks up the child views once and stores itself as the row's tag, which getView reads
         * back when the row is reused.
         */
        public ViewHolder(View convertView) {
            root = convertView;
            tvUserName = (TextView) convertView.findViewById(R.id.tvFirstName);
            ivAvatar = (ImageView) convertView.findViewById(R.id.ivImage);
            cbSelectUser = (CheckBox) convertView.findViewById(R.id.cbSelectGroupUser);
            convertView.setTag(this);
        }

        public void setView(ChatUser cu) {
            tvUserName.setText(cu.getName());
            // Names beginning with '+' are passed to the loader as null; the icon URL argument is
            // always null here, and the size 40 and placeholder drawable are fixed.
            Tool.loadImage(act, null, cu.getName().startsWith("+") ? null : cu.getName(), ivAvatar
                    , 40.0F, R.drawable.contact_placeholder);
        }
    }
}
