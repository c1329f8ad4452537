package mobi.evvato.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.R;
import mobi.evvato.model.ChatUser;
import mobi.evvato.tool.Tool;

/**
 * The check list of AcContactsMulti: a tap checks or unchecks a user. The checked user ids live in
 * the list given to setIdS (the caller's own list, changed in place), with a name filter and an
 * optional message shown when the list is empty.
 */
public class MultiContactsListAdapter extends BaseAdapter {

    private Activity act;
    private List<ChatUser> allUsers = new ArrayList<>();
    private List<ChatUser> users = new ArrayList<>();
    private ArrayList<String> selIds = new ArrayList<>();
    private String filterText = "";
    private String message;

    public MultiContactsListAdapter(Activity act) {
        this.act = act;
    }

    public void setIdS(ArrayList<String> ids) {
        if (ids != null) {
            selIds = ids;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setChatUsers(List<ChatUser> chatUsers) {
        final List<ChatUser> all = chatUsers != null ? new ArrayList<>(chatUsers) : new ArrayList<ChatUser>();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                allUsers = all;
                users = filtered(all, filterText);
                notifyDataSetChanged();
            }
        });
    }

    public void setMessage(final String message) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiContactsListAdapter.this.message = message;
                notifyDataSetChanged();
            }
        });
    }

    public void filter(String part) {
        filterText = part;
        users = filtered(allUsers, part);
        notifyDataSetChanged();
    }

    private List<ChatUser> filtered(List<ChatUser> from, String part) {
        if (part == null || part.isEmpty()) {
            return from;
        }
        List<ChatUser> res = new ArrayList<>();
        for (ChatUser cu : from) {
            if (cu.getName() != null && cu.getName().toUpperCase().contains(part.toUpperCase())) {
                res.add(cu);
            }
        }
        return res;
    }

    public List<ChatUser> getSelectedUsersList() {
        List<ChatUser> res = new ArrayList<>();
        for (ChatUser cu : allUsers) {
            if (selIds.contains(cu.getUserId())) {
                res.add(cu);
            }
        }
        return res;
    }

    public void unblockChatUser(ChatUser cu) {
        selIds.remove(cu.getUserId());
        allUsers.remove(cu);
        if (users != allUsers) {
            users.remove(cu);
        }
        notifyDataSetChanged();
    }

    public void resetSelectedUsersList() {
        selIds.clear();
        notifyDataSetChanged();
    }

    private boolean showsMessage() {
        return users.isEmpty() && message != null;
    }

    @Override
    public int getCount() {
        return showsMessage() ? 1 : users.size();
    }

    @Override
    public ChatUser getItem(int position) {
        return showsMessage() ? null : users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return showsMessage() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (showsMessage()) {
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.adapter_item_header, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.adapter_item_header_text)).setText(message);
            return convertView;
        }
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(act).inflate(R.layout.lv_group_add_item, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ChatUser cu = users.get(position);
        holder.tvName.setText(cu.getName());
        holder.cbSelect.setChecked(selIds.contains(cu.getUserId()));
        String name = cu.getName() != null && !cu.getName().startsWith("+") ? cu.getName() : null;
        Tool.loadImage(act, cu.getIconUrl(), name, holder.ivAvatar, 40, R.drawable.contact_placeholder);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selIds.contains(cu.getUserId())) {
                    selIds.remove(cu.getUserId());
                } else {
                    selIds.add(cu.getUserId());
                }
                holder.cbSelect.setChecked(selIds.contains(cu.getUserId()));
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        ImageView ivAvatar;
        CheckBox cbSelect;

        ViewHolder(View v) {
            tvName = (TextView) v.findViewById(R.id.tvFirstName);
            ivAvatar = (ImageView) v.findViewById(R.id.ivImage);
            cbSelect = (CheckBox) v.findViewById(R.id.cbSelectGroupUser);
            // the row takes the taps, the box only shows the state
            cbSelect.setClickable(false);
            cbSelect.setFocusable(false);
            v.setTag(this);
        }
    }
}
