/*
 * Shows a chat's members as rows with a name, an avatar and a delete icon, and turns taps into
 * calls on an ItemOperListener supplied by the owner. getView reuses rows through a tagged
 * ViewHolder, rebinds the text and image, and reattaches click handlers for the row's user. The
 * adapter never changes the list itself and leaves removal to the listener.
 */
package mobi.evvato.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.evvato.R;
import mobi.evvato.model.ChatUser;
import mobi.evvato.tool.Tool;

public class ChatMembersAdapter extends BaseAdapter {

	private List<ChatUser> chatUsers;

	private Activity act;

    private ItemOperListener listener;

	public ChatMembersAdapter(List<ChatUser> chatUsers, Activity act, ItemOperListener listener) {
		this.chatUsers = chatUsers;
		this.act = act;
        this.listener = listener;
	}

	@Override
	public int getCount() {
		return chatUsers != null ? chatUsers.size() : 0;
	}

	@Override
	public ChatUser getItem(int position) {
		// Returns the user at position only when the list is non-null and position is below its
		// size; otherwise returns null.
		return (chatUsers == null || position < chatUsers.size()) && chatUsers != null ? chatUsers
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// No row is built for a missing user, and getView returns null.
		final ChatUser cu = getItem(position);
		if (cu != null) {
			ViewHolder viewHolder;
			if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.lv_group_users_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
                viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.setView(cu);
            // Handlers are set on every call, not only for new rows, because a reused row would
            // otherwise report the previous user's id.
            viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemove(cu.getUserId(), cu.getName());
                }
            });
            // The name and the avatar both lead to onShow with the same user id.
            viewHolder.tvUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShow(cu.getUserId());
                }
            });
            viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShow(cu.getUserId());
                }
            });
			view = convertView;
		}
		return view;
	}

    /**
     * onRemove receives both the user id and the display name; onShow receives only the id.
     */
    public interface ItemOperListener{
        void onRemove(String userId, String name);
        void onShow(String userId);
    }


    private class ViewHolder {

		View root;

		TextView tvUserName;

        ImageView ivDel;

		ImageView ivAvatar;

		public ViewHolder(View convertView) {
			root = convertView;
			tvUserName = (TextView) convertView.findViewById(R.id.tvMemberName);
			ivAvatar = (ImageView) convertView.findViewById(R.id.ivMemberAvatar);
			ivDel = (ImageView) convertView.findViewById(R.id.ivDel);
			convertView.setTag(this);
		}

		public void setView(ChatUser cu) {
			tvUserName.setText(cu.getName());
			// Passes the user's icon URL, and passes the name only when it does not begin with
			// '+'.
			Tool.loadImage(act, cu.getIconUrl(), cu.getName().startsWith("+") ? null : cu.getName(), ivAvatar
					, 40.0F, R.drawable.contact_placeholder);
        }
	}
}
